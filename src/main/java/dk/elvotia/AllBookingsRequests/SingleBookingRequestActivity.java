/*
 * Shows one booking request held in the shared Global.currentdrive, alongside a navigation drawer
 * for the signed-in user. onCreate binds the annotated views, then init builds the toolbar and
 * drawer, initviews looks up and wires the remaining views, and viewsettings fills them from
 * currentdrive. Which labels, prices and ratings appear depends on the drive type string. A
 * redeem-code field toggles the redeem and cancel buttons as text is typed. Server requests go
 * through sendApiRequest, whose subscriptions are collected in one CompositeDisposable.
 */
package dk.elvotia.AllBookingsRequests;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import dk.elvotia.R;
import dk.elvotia.SettingsActivity;
import dk.elvotia.helper.Global;
import dk.elvotia.profile.ProfileViewActivity;
import dk.elvotia.rest.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

import timber.log.Timber;

public class SingleBookingRequestActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
    CircleImageView single_post_driven_profile_img;
    TextView summary_total_price, servicefee;
    TextView post_driven_single_username, post_driven_single_from_to, post_driven_single_date, post_driven_note;
    Button cancel, choose_btn, accept, rejected, reject, accepted;
    TextView redeem_code, enter_code, redeem_action, message;
    RatingBar post_driven_single_ratings;
    /**
     * Latest trimmed text typed into enter_code; it is empty until something is typed and keeps
     * its last value when the field is cleared.
     */
    String code = "";
    LinearLayout noteslayout, servicefeelayout;
    ItemsSummaryAdapter itemsSummaryAdapter;
    RecyclerView recyclerView;
    @BindView(R.id.rootView)
    LinearLayout rootView;
    @BindView(R.id.btnViewInMap)
    Button btnViewInMap;
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        // The layout must be set before binding and before any findViewById below, or the lookups
        // find nothing.
        setContentView(R.layout.single_post_driven);
        // Binding runs before init so that rootView is filled by the time sendApiRequest may pass
        // it to the error handler.
        ButterKnife.bind(this );
        init();

    }
    @OnClick(R.id.btnViewInMap)
    public void gotoMap(){
        // The map address comes from the shared drive, so a drive must already be set in
        // Global.currentdrive before this screen opens.
        Timber.v( "  btnViewInMap  " + Global.currentdrive.getMapUrl() );
        // ACTION_VIEW lets whatever installed app handles the URL open it; if no app matches,
        // startActivity throws ActivityNotFoundException.
        Intent i = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse( Global.currentdrive.getMapUrl() ) );
        startActivity( i );

    }
        private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        NavigationView navigationView = findViewById(R.id.nav_view);
        TextView drawer_username = navigationView.getHeaderView(0).findViewById(R.id.drawer_username);
        ImageView settings_icon = navigationView.getHeaderView(0).findViewById(R.id.settings_icon);
        settings_icon.setOnClickListener( v -> Global.goToClass(  this, SettingsActivity.class) );
        ImageView person_photo = navigationView.getHeaderView(0).findViewById(R.id.person_photo);
        // The URL is SERVER_IMAGE_URL + "profile/" + the current user's id + ".jpg", so id 42
        // gives ".../profile/42.jpg"; on a failed load the bundled profile drawable is shown
        // instead.
        Picasso.get().load(Global.SERVER_IMAGE_URL + "profile/" + Global.getCurrentUserData(this, "id", false) + ".jpg")
                .error(this.getResources().getDrawable(R.drawable.profile)).into(person_photo);
        // The stored name is parsed as HTML, so entities such as &amp; show as the character.
        drawer_username.setText(Html.fromHtml(Global.getCurrentUserData(this, "whole_name", false)));
        Menu m = navigationView.getMenu();
        Global.CheckMenus(m, this);
        // Only sub-menu entries get the open_bold span; top-level items keep their default font.
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);
            //for applying a font to subMenu ...
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    SpannableString mNewTitle = new SpannableString(subMenuItem.getTitle());
                    // The span covers the whole title, from 0 to its length.
                    mNewTitle.setSpan(Global.fontSpan(Global.customFont(getBaseContext(), "open_bold")), 0, mNewTitle.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    subMenuItem.setTitle(mNewTitle);
                }
            }
        }
        navigationView.setNavigationItemSelectedListener(this);
        initviews();

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        // The toolbar's up arrow closes this screen; the item is still passed to super afterwards.
        if (android.R.id.home == menuItem.getItemId()) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void initviews() {
        single_post_driven_profile_img = findViewById(R.id.single_post_driven_profile_img);
        single_post_driven_profile_img.setOnClickListener(this);
        post_driven_single_username = findViewById(R.id.post_driven_single_username);
        post_driven_single_username.setOnClickListener( this);
        post_driven_single_from_to = findViewById(R.id.post_driven_single_from_to);
        post_driven_single_date = findViewById(R.id.post_driven_single_date);
        summary_total_price = findViewById(R.id.summary_total_price);
        servicefee = findViewById(R.id.servicefee);
        servicefeelayout = findViewById(R.id.servicefeelayout);
        noteslayout = findViewById(R.id.noteslayout);
        redeem_code = findViewById(R.id.redeem_code);
        enter_code = findViewById(R.id.enter_code);
        redeem_action = findViewById(R.id.redeem_action);
        message = findViewById(R.id.message);
        cancel = findViewById(R.id.cancel);
        rejected = findViewById(R.id.rejected);
        reject = findViewById(R.id.reject);
        accepted = findViewById(R.id.accepted);
        accept = findViewById(R.id.accept);
        choose_btn = findViewById(R.id.choose_btn);
        cancel.setOnClickListener(this);
        choose_btn.setOnClickListener(this);
        accept.setOnClickListener(this);
        rejected.setOnClickListener(this);
        redeem_action.setOnClickListener(this);
        message.setOnClickListener(this);
        // The watcher fires on every edit, so the redeem and cancel buttons switch as soon as the
        // field turns empty or non-empty.
        enter_code.addTextChangedListener(new InputValidator());
        reject.setOnClickListener(this);
        post_driven_single_ratings = findViewById(R.id.post_driven_single_ratings);
        post_driven_note = findViewById(R.id.post_driven_note);
        recyclerView = findViewById(R.id.itemsordered);
        // Runs only after every view above has been looked up, since it writes into all of them.
        viewsettings();

    }

    private void viewsettings() {
        post_driven_single_username.setTypeface(Global.customFont(this, "open_bold"));
        post_driven_single_from_to.setTypeface(Global.customFont(this, "open_bold"));
        post_driven_single_date.setTypeface(Global.customFont(this, "open_regular"));
        post_driven_single_from_to.setText(getResources().getString(R.string.fromtxt) + " " + Global.currentdrive.getFrom() + " " + getResources().getString(R.string.totxt) + ": " + Global.currentdrive.getTo());
        post_driven_single_date.setText(getResources().getString(R.string.datetxt) + ": " + Global.currentdrive.getTime());
        // An empty note only hides its layout; the text is still set on the next line.
        if (Global.currentdrive.getNotes().contentEquals("")) {
            noteslayout.setVisibility(View.GONE);
        }

        post_driven_note.setText( Global.currentdrive.getNotes() );
        // Exactly one branch applies per type string; for any other type, the price, service fee
        // and ratings keep their layout defaults.
        if (Global.currentdrive.getType().contentEquals("orderddelivery")) {
            summary_total_price.setText(Global.currentdrive.getItemsTotal() + " kr");
            post_driven_single_username.setText(getResources().getString(R.string.ownertxt) + ": " + Html.fromHtml(Global.currentdrive.getDriveownerusername()));
            Global.currentdrive.setProfileType("owner");
            // The role and user id shown are written back onto Global.currentdrive. The profile
            // click passes no extras, so this shared object is the only per-drive data set here
            // before that screen opens.
            Global.currentdrive.setProfileOwnerID(  Global.currentdrive.getOwnerid() );
            servicefee.setText(  Global.currentdrive.getservicefee() );
            // Float.parseFloat throws on a null or non-numeric rating string, so the rating must
            // arrive as text such as "4.5".
            post_driven_single_ratings.setRating(Float.parseFloat(Global.currentdrive.getSenderRatings()));
        }

        if (Global.currentdrive.getType().contentEquals("driveoffer")) {
            summary_total_price.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the fee row's space in the layout.
            servicefeelayout.setVisibility(View.INVISIBLE);
            post_driven_single_username.setText(getResources().getString(R.string.drivertxt) + " : " + Html.fromHtml(Global.currentdrive.getDriverusername()));
            Global.currentdrive.setProfileType("driver");
            Global.currentdrive.setProfileOwnerID(  Global.currentdrive.getDriverid() );
            post_driven_single_ratings.setRating( Float.parseFloat(Global.currentdrive.getDriverRatings()));
        }
        if (Global.currentdrive.getType().contentEquals("orderoffer")){
            servicefeelayout.setVisibility(View.VISIBLE);
            summary_total_price.setVisibility(View.VISIBLE);
            servicefee.setText(   Global.currentdrive.getservicefee() );
            // Unlike the "orderddelivery" branch, no " kr" suffix is added here.
            summary_total_price.setText(  (Global.currentdrive.getItemsTotal())+"" );
            post_driven_single_username.setText(getResources().getString(R.string.ownertxt) + " : " + Html.fromHtml(Global.currentdrive.getDriveownerusername()));
            Global.currentdrive. setProfileType("owner");
            Global.currentdrive.setProfileOwnerID( Global.currentdrive.getOwnerid() );

        }
        // The same current-user image URL as in the drawer header is loaded into the request's
        // profile image.
        Picasso.get().load(Global.SERVER_IMAGE_URL + "profile/" + Global.getCurrentUserData(this, "id", false) + ".jpg")
                .error(this.getResources().getDrawable(R.drawable.profile)).into(single_post_driven_profile_img);

        // The item summary list is read once here; later changes to currentdrive do not refresh
        // the adapter.
        itemsSummaryAdapter = new ItemsSummaryAdapter(Global.currentdrive.getItemSummary(), this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(itemsSummaryAdapter);


    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the profile image and the username open the profile screen. Clicks on the buttons
        // and text views registered in initviews arrive here as well, but they match neither id
        // and do nothing.
        if (id == R.id.single_post_driven_profile_img || id == R.id.post_driven_single_username) {
            Global.goToClass(  this, ProfileViewActivity.class);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Global.MenusView acts on the chosen item id, and the drawer is closed whatever was
        // picked.
        Global.MenusView(  item.getItemId(), this );
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the item as handled and shows it as selected.
        return true;
    }

    /**
     * Watches enter_code. Any non-empty text, even spaces only, shows redeem_action and hides
     * cancel; empty text does the reverse.
     */
    private class InputValidator implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.toString().length() > 0) {
                redeem_action.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.GONE);
                // The length test uses the untrimmed text, so "  AB12 " stores "AB12" and "   "
                // shows the redeem button while storing "".
                code = s.toString().trim();

            } else {
                redeem_action.setVisibility(View.GONE);
                cancel.setVisibility(View.VISIBLE);

            }
        }

        @Override
        public void afterTextChanged(Editable s) {


        }
    }

    /**
     * The map is turned into a JSON tree by Gson and sent to the normalapi endpoint. The call runs
     * on the io scheduler, and results come back on the main thread so views can be touched.
     */
    void sendApiRequest(Map requestData) {
        Disposable dis = ApiClient.getApi().normalapi(new Gson().toJsonTree(requestData))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> Global.loader(this, getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(response -> apiResponse(response),
                        throwable -> Global.parseCommError(this, throwable, rootView));

        // Keeping the subscription in the composite lets all pending requests be disposed
        // together.
        mCompositeDisposable.add(dis);
    }

    private void apiResponse(JsonElement response) {
     }

}
