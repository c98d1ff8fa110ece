/*
 * Shows the details of the drive held in Global.currentdrive and lets the user act on it. onCreate
 * binds the rootView and map-button fields, then init sets up the toolbar and drawer. initviews
 * looks up the detail views, and viewsettings fills them, choosing an owner layout for
 * "searchdeliveries" results and a driver layout for "searchdriver" results. The choose button
 * either goes straight to PreviewDriveActivity after staging booking fields on the shared drive,
 * or first asks the server through sendApiRequest whether an offer already exists, with
 * apiResponse deciding the next screen. Pending requests are disposed in onDestroy.
 */
package dk.elvotia.Searches;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import dk.elvotia.Adapters.ItemsSummaryAdapter;
import dk.elvotia.PreviewDriveActivity;
import dk.elvotia.R;
import dk.elvotia.SettingsActivity;
import dk.elvotia.ThankYouActivity;
import dk.elvotia.helper.Global;
import dk.elvotia.profile.ProfileViewActivity;
import dk.elvotia.rest.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SingleSearchDriveActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
    TextView post_driven_single_username;
    TextView post_driven_single_from_to;
    TextView post_driven_single_date;
    TextView summary_total_price;
    TextView post_driven_note;
    Button choose_btn;
    /**
     * Bound by ButterKnife.bind in onCreate, and also passed to Global.parseCommError when a
     * request fails.
     */
    @BindView(R.id.rootView)
    LinearLayout rootView;
    TextView viapoints;
    @BindView(R.id.btnViewInMap)
    Button btnViewInMap;
    RatingBar post_driven_single_ratings;
    CircleImageView single_post_driven_profile_img;
    RecyclerView recyclerView;
    ItemsSummaryAdapter itemsSummaryAdapter;
    LinearLayout noteslayout, servicefeelayout;
    Button accept, reject, rejected, cancel, accepted;
    String code = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page "+this.getLocalClassName());
        setContentView(R.layout.single_post_driven);
        // Binds rootView, btnViewInMap and the gotoMap click handler, so it must run after
        // setContentView.
        ButterKnife.bind(this);
        init();
    }

    /**
     * Opens the drive's map URL with ACTION_VIEW, so any app that handles that URI can show it.
     */
    @OnClick(R.id.btnViewInMap)
    public void gotoMap() {
        Timber.v("  btnViewInMap");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Global.currentdrive.getMapUrl())));
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        NavigationView navigationView = findViewById(R.id.nav_view);
        View v = navigationView.getHeaderView(0);
        TextView drawer_username = v.findViewById(R.id.drawer_username);
        ////////////// setting icon ////////////////////////////////
        ImageView settings_icon = v.findViewById(R.id.settings_icon);
        settings_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Global.goToClass(SingleSearchDriveActivity.this, SettingsActivity.class);
            }
        });
        ///////////////// set person image ///////////////////////////
        ImageView person_image = v.findViewById(R.id.person_photo);
        // The drawer header picture comes from SERVER_IMAGE_URL + "profile/<user id>.jpg", with
        // the bundled profile drawable shown when loading fails.
        Picasso.get().load(Global.SERVER_IMAGE_URL + "profile/" + Global.getCurrentUserData(this, "id", false) + ".jpg").error(getResources().getDrawable(R.drawable.profile)).into(person_image);
        /////////////////////// load current username again ////////////////////
        drawer_username.setText(Html.fromHtml(Global.getCurrentUserData(this, "whole_name", false)));
        /////////// Check menus /////////////////
        Menu menu = navigationView.getMenu();
        Global.CheckMenus(menu, this);
        ////////// set custom fonts ////////////
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    SpannableString spannableString = new SpannableString(subMenuItem.getTitle());
                    spannableString.setSpan(Global.fontSpan(Global.customFont(getBaseContext(), "open_bold")), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subMenuItem.setTitle(spannableString);
                }
            }
        }
        navigationView.setNavigationItemSelectedListener(this);

        initviews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow (android.R.id.home) finishes this activity.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Caches the detail views and registers this activity as the click listener for the profile
     * image and the choose button; onClick tells them apart by view id.
     */
    private void initviews() {
        single_post_driven_profile_img = findViewById(R.id.single_post_driven_profile_img);
        single_post_driven_profile_img.setOnClickListener(SingleSearchDriveActivity.this);
        post_driven_single_username = findViewById(R.id.post_driven_single_username);
        post_driven_single_from_to = findViewById(R.id.post_driven_single_from_to);
        post_driven_single_date = findViewById(R.id.post_driven_single_date);
        servicefeelayout = findViewById(R.id.servicefeelayout);


        viapoints = findViewById(R.id.viapoints);
        summary_total_price = findViewById(R.id.summary_total_price);
        noteslayout = findViewById(R.id.noteslayout);
        choose_btn = findViewById(R.id.choose_btn);
        choose_btn.setOnClickListener(SingleSearchDriveActivity.this);
        post_driven_single_ratings = findViewById(R.id.post_driven_single_ratings);
        post_driven_note = findViewById(R.id.post_driven_note);
        recyclerView = findViewById(R.id.itemsordered);

        viewsettings();


    }


    /**
     * Collects every request subscription so onDestroy can dispose them all together.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * Fills the views from Global.currentdrive and writes profile fields back onto it, so it must
     * run after initviews and while Global.currentdrive is set.
     */
    private void viewsettings() {
        post_driven_single_username.setTypeface(Global.customFont(SingleSearchDriveActivity.this, "open_bold"));
        post_driven_single_from_to.setTypeface(Global.customFont(SingleSearchDriveActivity.this, "open_bold"));
        post_driven_single_date.setTypeface(Global.customFont(SingleSearchDriveActivity.this, "open_regular"));

        post_driven_single_from_to.setText(getResources().getString(R.string.from_txt) + " " + Global.currentdrive.getFrom() + " " + getResources().getString(R.string.totxt) + " " + Global.currentdrive.getTo());
        post_driven_single_date.setText(getResources().getString(R.string.datetxt) + ": " + Global.currentdrive.getTime());
        // Empty notes hide the notes section, though the text view is still filled.
        if (Global.currentdrive.getNotes().contentEquals("")) {
            noteslayout.setVisibility(View.GONE);
        }
        post_driven_note.setText(Global.currentdrive.getNotes());

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(itemsSummaryAdapter);

        // Delivery search results show the package owner: ratings, owner name, total price in kr
        // and the owner's picture, while the service fee row is hidden.
        if (Global.currentdrive.getApirequesttype().contentEquals("searchdeliveries")) {
            // An empty ratings string leaves the bar at its layout value; otherwise the string is
            // parsed as a float, so "4.5" sets a rating of 4.5.
            if (!Global.currentdrive.getSenderRatings().contentEquals("")) {
                post_driven_single_ratings.setRating(Float.parseFloat(Global.currentdrive.getSenderRatings()));
            }
            // Stores the owner's id and the type "owner" as the drive's profile fields before the
            // profile image can be tapped.
            Global.currentdrive.setProfileOwnerID(Global.currentdrive.getOwnerid());
            Global.currentdrive.setProfileType("owner");
            post_driven_single_username.setText(getResources().getString(R.string.ownertxt) + ": " + Html.fromHtml(Global.currentdrive.getDriveownerusername()));
            choose_btn.setVisibility(View.VISIBLE);

            summary_total_price.setText(Global.currentdrive.getItemsTotal() + " kr");
            servicefeelayout.setVisibility(View.GONE);
            Picasso.get().load(Global.SERVER_IMAGE_URL + "profile/" + Global.currentdrive.getOwnerid() + ".jpg").error(getResources().getDrawable(R.drawable.profile)).into(single_post_driven_profile_img);

        } else if (Global.currentdrive.getApirequesttype().contentEquals("searchdriver")) {
            // Driver search results show the via points, driver ratings, name and picture, and
            // hide both the price and the service fee; the profile fields point at the driver.
            viapoints.setVisibility(View.VISIBLE);
            viapoints.setText(getResources().getText(R.string.via_text) + " " + Global.currentdrive.getViapoints());

            Global.currentdrive.setProfileOwnerID(Global.currentdrive.getDriverid());
            Global.currentdrive.setProfileType("driver");
            if (!Global.currentdrive.getDriverRatings().contentEquals("")) {
                post_driven_single_ratings.setRating(Float.parseFloat(Global.currentdrive.getDriverRatings()));
            }
            servicefeelayout.setVisibility(View.GONE);
            summary_total_price.setVisibility(View.GONE);
            choose_btn.setVisibility(View.VISIBLE);
            post_driven_single_username.setText(getResources().getString(R.string.drivertxt) + ": " + Html.fromHtml(Global.currentdrive.getCurrentItemUsername()));
            Picasso.get().load(Global.SERVER_IMAGE_URL + "profile/" + Global.currentdrive.getDriverid() + ".jpg").error(getResources().getDrawable(R.drawable.profile)).into(single_post_driven_profile_img);
        }
        // The items adapter is built from the drive's item summary and attached with a fresh
        // layout manager, replacing the earlier adapter assignment.
        itemsSummaryAdapter = new ItemsSummaryAdapter(Global.currentdrive.getItemSummary(), this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(itemsSummaryAdapter);
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Both checks run on every click; the two ids differ, so at most one matches.
        int id = view.getId();
        if (id == R.id.single_post_driven_profile_img) {
            Global.goToClass(this, ProfileViewActivity.class);
        }
        if (id == R.id.choose_btn) {

            // Driver results, or drives of type "driveroffer", first ask the server with a
            // "checkoffer" request carrying the drive id and the signed-in user as sender;
            // apiResponse then picks the next screen.
            if (Global.currentdrive.getApirequesttype().contentEquals("searchdriver") || Global.currentdrive.getType().contentEquals("driveroffer")) {

                HashMap<String, String> map = new HashMap<>();

                map.put("type", "checkoffer");
                map.put("drive_id", Global.currentdrive.getId());
                map.put("sender_id", Global.getCurrentUserData(this, "id", false));
                sendApiRequest(map);

            }
            else if (Global.currentdrive.getApirequesttype().contentEquals("searchdeliveries")) {
                // Delivery results need no server check. The booked total and items JSON are
                // copied from the drive's current items, the request type becomes "drive", and the
                // signed-in user becomes the driver before the preview opens.
                Global.currentdrive.setBookedTotal(Global.currentdrive.getItemsTotal());

                Global.currentdrive.setRequest_type("drive");
                Global.currentdrive.setDriverid(Global.getCurrentUserData(this, "id", false));
                Global.currentdrive.setBookedItemsJson(Global.currentdrive.getItemsJson());
                Global.goToClass(SingleSearchDriveActivity.this, PreviewDriveActivity.class);
            }

        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        int id = item.getItemId();
        // Drawer navigation goes through Global.MenusView, then the drawer closes from its start
        // edge; returning true marks the item selected.
        Global.MenusView(id, this);
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Sends the map as a JSON tree to the API's normalapi call on an IO thread and handles the
     * reply on the main thread. The loader shows on subscribe and stops on completion. A failure
     * goes to Global.parseCommError with rootView, and a success goes to apiResponse.
     */
    void sendApiRequest(Map map) {
        Disposable disposable = ApiClient.getApi()
                .normalapi(new Gson().toJsonTree(map))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> Global.loader(SingleSearchDriveActivity.this, getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(
                        response -> apiResponse(response),
                        throwable -> Global.parseCommError(SingleSearchDriveActivity.this, throwable, rootView));
        // Kept so that onDestroy can dispose the request and no reply reaches a destroyed
        // activity.
        mCompositeDisposable.add(disposable);

    }

    @Override
    protected void onDestroy() {
        // clear disposes every pending request but leaves the container usable.
        mCompositeDisposable.clear();
        super.onDestroy();
    }

    /**
     * Dispatches on the reply's "type": "checkoffer" and "redeemcode" each have their own
     * handling, and every other type is judged by a "response" of "success" or "exists". A missing
     * key or malformed JSON throws JSONException, which is only logged, and a response value that
     * matches none of the cases does nothing.
     */
    private void apiResponse(JsonElement response) {
        try {
            JSONObject result_object = new JSONObject(response.toString());
            if (result_object.getString("type").contentEquals("checkoffer")) {
                // A "true" response means an offer from this user already exists, so an alert is
                // shown in place of the preview; any other value opens PreviewDriveActivity.
                if (result_object.getString("response").contentEquals("true")) {
                    Global.AlertDialog("", "You have already sent a request to this driver to drive your package, Please wait for the response", SingleSearchDriveActivity.this);
                } else {
                    Global.goToClass(SingleSearchDriveActivity.this, PreviewDriveActivity.class);
                }
            }else if (result_object.getString("type").contentEquals("redeemcode")) {
                // On a true response, the stored user balance is updated from the reply before the
                // thank-you screen gets the whole reply object.
                if (result_object.getString("response").contentEquals("true")) {
                    Global.UpdateCurrentUserData(SingleSearchDriveActivity.this, "balance", result_object.getString("balance"));

                    Global.goToClassWithData(SingleSearchDriveActivity.this, ThankYouActivity.class, result_object);

                }else{
                    Global.AlertDialog("Oops!", result_object.getString("message"), SingleSearchDriveActivity.this);

                }
            } else {
                // For any other type, "success" passes the reply to ThankYouActivity and "exists"
                // shows a waiting-approval alert.
                if (result_object.getString("response").contentEquals("success")) {
                    Global.goToClassWithData(SingleSearchDriveActivity.this, ThankYouActivity.class, result_object);

                } else if (result_object.getString("response").contentEquals("exists")) {

                    Global.AlertDialog("Waiting Approval", "You have already requested to drive this package, kindly wait for the drive owner approval", SingleSearchDriveActivity.this);
                }
            }
        } catch (JSONException e) {
            Timber.e( e.getMessage());
        }
    }
}
