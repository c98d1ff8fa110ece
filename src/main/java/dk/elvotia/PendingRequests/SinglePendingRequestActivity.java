/*
 * Shows one pending drive request or offer held in Global.currentdrive and lets the user accept,
 * reject, cancel, chat about it or redeem a delivery code. onCreate builds the drawer and content
 * views and renders the shared drive once. When Global.from marks a notification origin, it then
 * fetches a fresh copy. Every server call goes through sendApiRequest, whose replies reach
 * apiResponse on the main thread. apiResponse dispatches on the reply's type, rewrites
 * Global.currentdrive and button visibility, and for updatedrives replies may chain a notify
 * request. Reject and cancel replies also write the drive's route points to GeoFire, and pending
 * subscriptions are disposed in onDestroy.
 */
package dk.elvotia.PendingRequests;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import dk.elvotia.Adapters.ItemsSummaryAdapter;
import dk.elvotia.ChatActivity;
import dk.elvotia.R;
import dk.elvotia.RateBookerActivity;
import dk.elvotia.SettingsActivity;
import dk.elvotia.helper.Global;
import dk.elvotia.profile.ProfileViewActivity;
import dk.elvotia.rest.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acts as its own click listener for every view wired in initviews and as the drawer's item
 * listener. The map button handler and the bound fields below work only after ButterKnife.bind has
 * run in onCreate.
 */
public class SinglePendingRequestActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
    CircleImageView single_post_driven_profile_img;
    /**
     * Views looked up by id in initviews. Their visibility is switched by viewsettings, by
     * apiResponse and by InputValidator, so a single reply can toggle the same view more than
     * once.
     */
    TextView post_driven_single_username, post_driven_single_from_to, post_driven_single_date, summary_total_price,
             servicefee, post_driven_note, redeem_action, message, redeem_code;
    /**
     * accept and reject hide once apiResponse records an answer, while accepted or rejected show
     * the result. cancel also serves as a disabled "Cancelled" label after a cancel succeeds.
     */
    Button cancel, accepted, accept, reject,rejected,choose_btn;
    EditText enter_code;
     RecyclerView recyclerView;
     ItemsSummaryAdapter itemsSummaryAdapter;
     LinearLayout noteslayout, servicefeelayout;
     RatingBar post_driven_single_ratings;
    /**
     * Holds the trimmed text from enter_code. InputValidator updates it on each non-empty change
     * and the redeem request sends it. Clearing the field leaves the last value in place, but
     * redeem_action is hidden then.
     */
    String code ="";

     /**
      * Passed to Global.parseCommError with every failed request.
      */
     @BindView(R.id.rootView) LinearLayout rootView;
    @BindView(R.id.btnViewInMap)
    Button btnViewInMap;

    /**
     * Collects every request subscription so that onDestroy can dispose them. After disposal, a
     * late reply is no longer delivered to apiResponse.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + this.getLocalClassName());
        // The layout has to be set before ButterKnife.bind and init, since both look up views in
        // it.
        setContentView(R.layout.single_post_driven);
        ButterKnife.bind(this);

        // init ends in viewsettings, which reads Global.currentdrive. The shared drive must
        // therefore already be set when this screen opens, with non-null notes, type and owner id,
        // because contentEquals is called on them.
        init();

        // Only a notification origin makes the screen fetch the drive again. Any other
        // value leaves the screen showing Global.currentdrive as it was when the screen opened.
        // apiResponse resets Global.from to "" once the data is applied.
        if (Global.from != null) {
            Timber.v("vv " + Global.from);
            if (Global.from.equals("getnotificationdata") || Global.from.equals("offeraccepted")) {
                // A raw map that sendApiRequest serializes to JSON. The reply has type
                // singlependingrequests and is handled by the matching branch of apiResponse,
                // which overwrites the first render.
                Map data = new HashMap();
                data.put("type", "singlependingrequests");
                data.put("drivetype", Global.drivetype);
                data.put("driveid", Global.driveid);
                data.put("userid", Global.getCurrentUserData(this, "id", false));
                sendApiRequest(data);
            }
        }
    }

    /**
     * Hands the drive's map URL to whichever app handles ACTION_VIEW for it. ButterKnife binds
     * this handler, so it is not part of onClick.
     */
    @OnClick(R.id.btnViewInMap)
    public void gotoMap(){
        Timber.v("  btnViewInMap");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Global.currentdrive.getMapUrl()));
        startActivity(intent);
    }

    /**
     * Sets up the toolbar with an up arrow and fills the drawer header with the user's name and
     * photo. It then wires the content views, so it needs setContentView to have run first.
     */
    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        NavigationView navigationView = findViewById(R.id.nav_view);
        View header = navigationView.getHeaderView(0);
        TextView headertext = header.findViewById(R.id.drawer_username);
        ImageView imageView = header.findViewById(R.id.settings_icon);
        imageView.setOnClickListener(v -> Global.goToClass(SinglePendingRequestActivity.this, SettingsActivity.class));
        ImageView person_photo = header.findViewById(R.id.person_photo);
        // The photo URL joins the server image base, the profile folder and the user id plus .jpg.
        // If the load fails, Picasso shows the bundled profile drawable instead.
        Picasso.get().load("" + Global.SERVER_IMAGE_URL + "profile/" + Global.getCurrentUserData(this, "id", false) + ".jpg")
                .error(this.getResources().getDrawable(R.drawable.profile))
                .into(person_photo);

        // The name goes through Html.fromHtml, so HTML entities stored in it show as their
        // characters.
        headertext.setText(Html.fromHtml(Global.getCurrentUserData(this, "whole_name", false)));
        Menu m = navigationView.getMenu();
        Global.CheckMenus(m, this);
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);

            // apply a font to the subMenu items
            SubMenu subMenu = mi.getSubMenu();
            // Only items that own a non-empty submenu are touched, so top-level item titles keep
            // their default font.
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    SpannableString s = new SpannableString(subMenuItem.getTitle());
                    // The span covers the whole title, from index 0 to its length, and the spanned
                    // string replaces the old title.
                    s.setSpan(Global.fontSpan(Global.customFont(getBaseContext(), "open_bold")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subMenuItem.setTitle(s);
                }
            }
        }

        navigationView.setNavigationItemSelectedListener(this);

        initviews();
    }


    /**
     * The toolbar up arrow closes this screen. Every item, home included, is still passed on to
     * the superclass afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();

                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Looks up the content views by id and routes clicks from the action buttons and the profile
     * image to onClick, which tells them apart by view id.
     */
    private void initviews() {

        single_post_driven_profile_img = findViewById(R.id.single_post_driven_profile_img);
        single_post_driven_profile_img.setOnClickListener(this);
        post_driven_single_username = findViewById(R.id.post_driven_single_username);
        post_driven_single_from_to = findViewById(R.id.post_driven_single_from_to);
        servicefee = findViewById(R.id.servicefee);
        servicefeelayout = findViewById(R.id.servicefeelayout);
        post_driven_single_date = findViewById(R.id.post_driven_single_date);
        summary_total_price = findViewById(R.id.summary_total_price);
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
        // Typing in enter_code swaps redeem_action in for cancel, as InputValidator handles it.
        enter_code.addTextChangedListener(new InputValidator());
        reject.setOnClickListener(this);


        post_driven_single_ratings = findViewById(R.id.post_driven_single_ratings);
        post_driven_note = findViewById(R.id.post_driven_note);
        recyclerView = findViewById(R.id.itemsordered);
        // The first render needs every lookup above to be done.
        viewsettings();
    }

    /**
     * Renders the first view from Global.currentdrive alone, before any server data arrives. Types
     * are compared as exact strings. A type other than orderoffer, driveoffer or orderddelivery
     * therefore leaves the profile image and price as the layout has them.
     */
    private void viewsettings() {
        post_driven_single_username.setTypeface(Global.customFont(this, "open_bold"));
        post_driven_single_from_to.setTypeface(Global.customFont(this, "open_bold"));
        post_driven_single_date.setTypeface(Global.customFont(this, "open_regular"));
        post_driven_single_from_to.setText(this.getResources().getString(R.string.fromtxt) + ": " + Global.currentdrive.getFrom() + " "
                + this.getResources().getString(R.string.totxt) + ": " + Global.currentdrive.getTo());
        post_driven_single_date.setText(this.getResources().getString(R.string.datetxt) + ": " + Global.currentdrive.getTime());

        // Empty notes hide the whole notes row, although the text is still set below.
        if (Global.currentdrive.getNotes().contentEquals("")) {
            noteslayout.setVisibility(View.GONE);
        }
        post_driven_note.setText(Global.currentdrive.getNotes());
        // Every first render starts in the open-request state: accept, reject and message shown,
        // cancel hidden. A later fetch in apiResponse can change all of these.
        accept.setVisibility(View.VISIBLE);
        reject.setVisibility(View.VISIBLE);
        message.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.GONE);
        // Ownership is string equality between the stored user id and the drive's owner id. The
        // profile type and id recorded on the shared drive say which party the header shows. For
        // example, an owner viewing sees the driver, with profile type driver.
        if (Global.getCurrentUserData(this, "id", false).contentEquals(Global.currentdrive.getOwnerid())) {
            post_driven_single_username.setText(this.getResources().getString(R.string.drivertxt) + ": "
                    + Html.fromHtml(Global.currentdrive.getDriverusername()));
            Global.currentdrive.setProfileType("driver");
            Global.currentdrive.setProfileOwnerID(Global.currentdrive.getDriverid());
            servicefee.setText(Global.currentdrive.getservicefee());
        } else {
            post_driven_single_username.setText(this.getResources().getString(R.string.ownertxt) + ": "
                    + Html.fromHtml(Global.currentdrive.getDriveownerusername()));
            Global.currentdrive.setProfileType("owner");
            Global.currentdrive.setProfileOwnerID(Global.currentdrive.getOwnerid());
        }

        if (Global.currentdrive.getType().contentEquals("orderoffer") || Global.currentdrive.getType().contentEquals("driveoffer")) {
            Picasso.get().load("" + Global.SERVER_IMAGE_URL + "profile/" + Global.currentdrive.getDriverid() + ".jpg")
                    .error(this.getResources().getDrawable(R.drawable.profile))
                    .into(single_post_driven_profile_img);
            // For both offer types the price is the booked total. For orderddelivery below, it is
            // the items total instead.
            summary_total_price.setText(Global.currentdrive.getBookedTotal() + " kr");

        }

        if (Global.currentdrive.getType().contentEquals("driveoffer")) {
            // A driveoffer hides the fee row even for an owner, whose fee text was set above.
            servicefeelayout.setVisibility(View.GONE);
        }
        if (Global.currentdrive.getType().contentEquals("orderddelivery")) {
            Picasso.get().load("" + Global.SERVER_IMAGE_URL + "profile/" + Global.currentdrive.getOwnerid() + ".jpg")
                    .error(this.getResources().getDrawable(R.drawable.profile))
                    .into(single_post_driven_profile_img);

            summary_total_price.setText(Global.currentdrive.getItemsTotal() + " kr");
            servicefeelayout.setVisibility(View.VISIBLE);
            servicefee.setText(Global.currentdrive.getservicefee());
        }
        // The items list comes from the shared drive's booked summary. A fresh adapter and layout
        // manager replace any earlier ones.
        itemsSummaryAdapter = new ItemsSummaryAdapter(Global.currentdrive.getBookedSummary(), this);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(itemsSummaryAdapter);
    }

    /**
     * Independent if blocks compare the clicked view's id, and each view has its own id. Accept,
     * reject, redeem and cancel only send requests; every screen change after them waits for
     * apiResponse.
     */
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.single_post_driven_profile_img){
            Global.goToClass(this,ProfileViewActivity.class);
        }

        if (v.getId() == R.id.accept) {
            // Accept identifies the answer by offerid for the two offer types and by driver_id for
            // orderddelivery. Any other type sends neither key.
            Map data = new HashMap();
            data.put("type", "updatedrives");
            data.put("action", "accepted");
            data.put("userid", Global.getCurrentUserData(this, "id", false));
            data.put("drive_id", Global.currentdrive.getDriveid());
            if (Global.currentdrive.getType().equals("orderoffer") || Global.currentdrive.getType().equals("driveoffer")) {
                data.put("offerid", Global.currentdrive.getOfferId());
            } else if (Global.currentdrive.getType().equals("orderddelivery")) {
                data.put("driver_id", Global.currentdrive.getDriverid());
            }

            sendApiRequest(data);
        }
        if (v.getId() == R.id.reject) {
            // Mirrors accept key for key except for the action value reject. apiResponse matches
            // the reply's response field against these same action strings.
            Map data = new HashMap();
            data.put("type", "updatedrives");
            data.put("action", "reject");
            data.put("userid", Global.getCurrentUserData(this, "id", false));
            data.put("drive_id", Global.currentdrive.getDriveid());

            if (Global.currentdrive.getType().contentEquals("orderoffer") || Global.currentdrive.getType().contentEquals("driveoffer")) {
                data.put("offerid", Global.currentdrive.getOfferId());
            } else if (Global.currentdrive.getType().contentEquals("orderddelivery")) {
                data.put("driver_id", Global.currentdrive.getDriverid());
            }
            sendApiRequest(data);
        }

        if (v.getId() == R.id.message) {
            // The chat partner is whichever party the viewer is not: an owner chats with the
            // driver, anyone else with the owner. If building the JSON throws, no chat opens and
            // the error is logged.
            JSONObject jo = new JSONObject();
            Timber.v(" ff " + Global.currentdrive.getDriverid());
            try {
                if(Global.currentdrive.getOwnerid().contentEquals(Global.getCurrentUserData(this, "id", false))){
                    jo.put("chatwithid", Global.currentdrive.getDriverid());
                    jo.put("chatwithusername", Global.currentdrive.getDriverusername());
                }else {
                    jo.put("chatwithid", Global.currentdrive.getOwnerid());
                    jo.put("chatwithusername", Global.currentdrive.getDriveownerusername());
                }


                Global.goToClassWithData(this, ChatActivity.class, jo);
            } catch (JSONException e) {
                e.printStackTrace();
                Timber.v(e.getMessage()+" ");
            }

        }

        if (v.getId() == R.id.redeem_action) {
            // Redeems the code typed into enter_code for this drive, sending the driver's id as
            // id. offerid is added only for driveoffer.
            Map data = new HashMap();
            data.put("type", "redeemcode");
            data.put("id", Global.currentdrive.getDriverid());
            data.put("code", code);
            data.put("drive_id", Global.currentdrive.getDriveid());
            if (Global.currentdrive.getType().contentEquals("driveoffer")) {
                data.put("offerid", Global.currentdrive.getOfferId());
            }
            sendApiRequest(data);
        }
        if (v.getId() == R.id.cancel) {
            // total is the fee rate times the booked total for orderoffer and orderddelivery. For
            // example, a fee string of 0.05 and a booked total of 200 give 10.0. A driveoffer
            // keeps 0 and an empty offer id. A fetched booked total is stored with a dot by
            // apiResponse, which Float.parseFloat accepts; a comma decimal would throw
            // NumberFormatException here.
            double total = 0;
            String orderOfferId="";
            if (Global.currentdrive.getType().contentEquals("orderoffer")) {
                orderOfferId = Global.currentdrive.getOfferId();
                float feeto = Float.parseFloat(Global.getFee());
                float amt = Float.parseFloat(Global.currentdrive.getBookedTotal());
                total = feeto * amt;
            } else if (Global.currentdrive.getType().contentEquals("orderddelivery")) {
                float feeto = Float.parseFloat(Global.getFee());
                float amt = Float.parseFloat(Global.currentdrive.getBookedTotal());
                total = feeto* amt;
            }
            // The three shares are passed to cancel_desc as its first, second and third format
            // arguments. For example, a booked total of 200 gives 100.0, 80.0 and 20.0.
            Double tenpercent = (Double.parseDouble(Global.currentdrive.getBookedTotal()) * 0.1);
            Double fortypercent = (Double.parseDouble(Global.currentdrive.getBookedTotal()) * 0.4);
            Double fiftypercent = (Double.parseDouble(Global.currentdrive.getBookedTotal()) * 0.5);
            String message = String.format(getString(R.string.cancel_desc), fiftypercent, fortypercent, tenpercent);
            // The confirmation dialog opens when the current user id equals the drive owner id.
            if (!Global.currentdrive.getOwnerid().equals(Global.getCurrentUserData(this,
                    "id", false))) {

            }
            else {
                CancelAlert(this.getResources().getString(R.string.warningtxt), message, this,
                        total, orderOfferId);
            }

        }
    }

    /**
     * Asks for confirmation before cancelling. Only the positive button sends the updatedrives
     * cancel request with the given amount and offer id. The negative button or a back press
     * dismisses the dialog with nothing sent.
     */
    public void CancelAlert(String title, String Message, Context context, double amount, String offerid) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Set the alert dialog title
        builder.setTitle(title);
        // Display a message on alert dialog
        builder.setMessage(Message);

        builder.setCancelable(true);

        // Set a positive button and its click listener on alert dialog
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Map data = new HashMap();
                data.put("type", "updatedrives");
                data.put("action", "cancel");
                // amount is a double, so Gson writes it as a JSON number rather than a string.
                data.put("amount", amount);
                data.put("drive_id", Global.currentdrive.getDriveid());
                // offerid is the empty string for orderddelivery and driveoffer, as onClick passes
                // it.
                data.put("offerid", offerid);
                data.put("userid", Global.getCurrentUserData(SinglePendingRequestActivity.this, "id", false));
                sendApiRequest(data);
            }
        });


        // Display a negative button on alert dialog
        builder.setNegativeButton(getString(R.string.cancel_txt), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Finally, make the alert dialog using builder
        AlertDialog dialog = builder.create();

        // Display the alert dialog on app interface
        dialog.show();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Navigation is delegated to Global.MenusView, and the drawer is then closed. Returning
        // true marks the item as handled.
        Global.MenusView(item.getItemId(), this);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Writes one point to GeoFire under the shared Firebase reference. The key joins the table, a
     * slash, the id, _non_ and the point number. The write is asynchronous and a failure is only
     * logged, so callers carry on without waiting for it.
     */
    public void geofireSave(String table, String id, String sno, double latitude, double longitude) {
        //save to geofire
        DatabaseReference driversRef = Global.fDbRef;
        GeoFire geoFire = new GeoFire(driversRef);
        driversRef.keepSynced(false);
        geoFire.setLocation(table + "/" + id + "_non_" + sno, new GeoLocation(latitude, longitude),
                new GeoFire.CompletionListener() {
                    @Override
                    public void onComplete(String key, DatabaseError error) {
                        if (error != null) {
                            Timber.v("onComplete " + error.getMessage());
                        }
                    }
                });
    }

    /**
     * The source JSON holds one point under key "1". The destination keys must continue at "2":
     * three destinations are read as "2", "3" and "4". A missing or malformed key throws (the
     * failure is logged), and every point after it is skipped. Points already written stay written.
     */
    private void saveItemGeofire(String id, String table, String src, String dest) {
        try {
            JSONObject srcJson = new JSONObject(src);

            // The value under each key is turned into text and parsed again, which reads a nested
            // object and a JSON string alike.
            String latitude = new JSONObject(srcJson.get("1").toString()).get("latitude").toString();
            String longitude = new JSONObject(srcJson.get("1").toString()).get("longitude").toString();

            // The source point is always stored as number 1, matching the key it was read from.
            geofireSave(table + "/", id, "1", Double.parseDouble(latitude), Double.parseDouble(longitude));

            JSONObject destJson = new JSONObject(dest);
            for (int i = 0; i < destJson.length(); i++) {
                String key = (i + 2) + "";
                latitude = new JSONObject(destJson.get(key).toString()).get("latitude").toString();
                longitude = new JSONObject(destJson.get(key).toString()).get("longitude").toString();
                geofireSave(table + "/", id, key, Double.parseDouble(latitude), Double.parseDouble(longitude));
            }
        } catch (Exception e) {
            Timber.e("saveItemGeofire " + e);
        }
    }

    /**
     * Sends the map as a JSON tree through ApiClient's normalapi on an IO thread. Each reply goes
     * to apiResponse on the main thread. The loader opens on subscribe and closes on completion,
     * and errors go to Global.parseCommError.
     */
    void sendApiRequest(Map data) {
        Disposable disposable = ApiClient.getApi()
                .normalapi(new Gson().toJsonTree(data))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> Global.loader(this, getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(jsonElement ->
                                apiResponse(jsonElement)
                        , throwable ->
                                Global.parseCommError(this,throwable,rootView));

        mCompositeDisposable.add(disposable);
    }

    /**
     * Dispatches on the reply's type: updatedrives, singlependingrequests or redeemcode; other
     * types match no branch. A missing key throws JSONException, which is logged and stops
     * handling partway, so view changes made before it remain.
     */
    private void apiResponse(JsonElement model) {
        try {
            JSONObject res = new JSONObject(model.toString());
            if (res.getString("type").contentEquals("updatedrives")) {
                // data starts as a notify request, and each outcome below fills in the recipient,
                // token and text. It is sent only if some branch set to_id.
                Map data = new HashMap();
                data.put("type", "notify");
                Timber.v("reject drive type " + Global.currentdrive.getType());
                if (res.getString("response").contentEquals("accepted")) {

                    accepted.setVisibility(View.VISIBLE);
                    accept.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                    data.put("type", "notify");
                    data.put("push_type", "getnotificationdata");
                    data.put("driveid", Global.currentdrive.getDriveid());
                    data.put("drivetype", "orderddelivery");

                    // Offer types notify the owner from the driver, with the sender's phone id as
                    // the token. orderddelivery notifies the driver from the owner and shows the
                    // reply's DeliveryId in the alert.
                    if (Global.currentdrive.getType().contentEquals("orderoffer") || Global.currentdrive.getType().contentEquals("driveoffer")) {
                        Global.Requestsalert("Accepted",this.getResources().getString(R.string.offertxt)+" "+this.getResources().getString(R.string.acceptedtxt),this);
                        data.put("title", "Drive Request Accepted");
                        data.put("token", Global.currentdrive.getSenderPhoneId());
                        data.put("to_id", Global.currentdrive.getOwnerid());
                        data.put("from_id", Global.currentdrive.getDriverid());
                        data.put("message", Global.currentdrive.getDriverusername() + " has accepted your drive");
                    } else if (Global.currentdrive.getType().contentEquals("orderddelivery")) {
                        Global.Requestsalert("Accepted",this.getResources().getString(R.string.acceptedtxt2)+" "+res.getString("DeliveryId"),this);
                        data.put("title", "Drive Accepted");
                        data.put("to_id", Global.currentdrive.getDriverid());
                        data.put("from_id", Global.currentdrive.getOwnerid());
                        data.put("message", Global.currentdrive.getDriveownerusername() + " has accepted your drive request");
                    }

                } else if (res.getString("response").contentEquals("reject")) {
                    rejected.setVisibility(View.VISIBLE);
                    accept.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                   Global.Requestsalert(getString(R.string.alert), getString(R.string.drive_reject), this);
                    data.put("push_type", "getnotificationdata");
                    data.put("driveid", Global.currentdrive.getDriveid());
                    data.put("drivetype", "orderddelivery");

                    // Reject replies carry drive_from_town and drive_to_town, which
                    // saveItemGeofire writes back to GeoFire for both types.
                    if (Global.currentdrive.getType().contentEquals("orderoffer") || Global.currentdrive.getType().contentEquals("driveoffer")) {
                        data.put("title", "Offer Rejected");
                        data.put("token", Global.currentdrive.getSenderPhoneId());
                        data.put("message", "The Drive Offer you booked has been rejected by the driver");
                        saveItemGeofire(Global.currentdrive.getDriveid(), "drives", res.getString("drive_from_town"), res.getString("drive_to_town"));
                    } else if (Global.currentdrive.getType().contentEquals("orderddelivery")) {
                        data.put("title", "Drive Rejected");
                        data.put("token", Global.currentdrive.getDriverPhoneId());
                        data.put("message", "Drive you requested has been rejected by the sender");
                        saveItemGeofire(Global.currentdrive.getDriveid(), "drives", res.getString("drive_from_town"), res.getString("drive_to_town"));
                    }

                    // Map.put replaces earlier values, so the title, token and message chosen here
                    // override the type-specific ones above. Which party gets the notice depends
                    // only on whether the viewer owns the drive.
                    if (Global.getCurrentUserData(this, "id", false).contentEquals(Global.currentdrive.getOwnerid())) {
                        data.put("title", "Drive Offer Rejected");
                        data.put("to_id", Global.currentdrive.getDriverid());
                        data.put("token", Global.currentdrive.getDriverPhoneId());
                        data.put("message", Global.getCurrentUserData(this, "username", false) + " has rejected your drive offer");

                    } else {
                        data.put("to_id", Global.currentdrive.getOwnerid());
                        data.put("title", "Drive Rejected");
                        data.put("token", Global.currentdrive.getProfileOwnerID());
                        data.put("message", Global.getCurrentUserData(this, "username", false) + " has rejected your drive");

                    }
                    data.put("from_id", Global.getCurrentUserData(this, "id", false));

                } else if (res.getString("response").contentEquals("cancel")) {
                    // The cancel button becomes a disabled label only when msg is success. The
                    // other controls are hidden and the alert is shown on any cancel reply.
                    if (res.getString("msg").contentEquals("success")) {
                        cancel.setText("Cancelled");
                        cancel.setEnabled(false);
                    }

                    message.setVisibility(View.GONE);
                    enter_code.setVisibility(View.GONE);
                    accept.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);

                    Global.Requestsalert("cancelled","you have cancelled this item",this);

                    data.put("driveid", Global.currentdrive.getDriveid());
                    data.put("from_id", Global.getCurrentUserData(this, "id", false));

                    // Only the offer types set to_id. An orderddelivery cancel therefore writes
                    // the route points but sends no notify request.
                    if (Global.currentdrive.getType().contentEquals("orderoffer") || Global.currentdrive.getType().contentEquals("driveoffer")) {
                        if(Global.currentdrive.getOwnerid().equals(Global.getCurrentUserData(this,
                                "id", false))) {
                            data.put("title", "Drive Offer Cancelled");
                            data.put("message", "Owner " + Global.currentdrive.getDriverusername() + " has cancelled the drive offer");
                            data.put("to_id", Global.currentdrive.getDriverid());
                        }else{
                            data.put("title", "Drive offer Cancelled");
                            data.put("message", "Driver " + Global.currentdrive.getDriverusername() + " has cancelled the drive offer");
                            data.put("to_id", Global.currentdrive.getOwnerid());
                        }
                        data.put("push_type", "getnotificationdata");
                        data.put("drivetype", "orderoffer");
                        saveItemGeofire(Global.currentdrive.getDriveid(), "drives", res.getString("drive_from_town"), res.getString("drive_to_town"));
                    } else if (Global.currentdrive.getType().contentEquals("orderddelivery")) {
                        saveItemGeofire(Global.currentdrive.getDriveid(), "drives", res.getString("drive_from_town"), res.getString("drive_to_town"));
                    }

                }
                if (data.containsKey("to_id")) sendApiRequest(data);

            } else if (res.getString("type").equals("singlependingrequests")) {
                // Each element of the data array overwrites Global.currentdrive and the views, so
                // with several elements the last one remains. An empty array changes nothing and
                // leaves Global.from as it was, since the reset sits inside the loop.
                JSONArray data = new JSONArray(res.getString("data"));
                for (int i = 0; i < data.length(); i++) {
                    JSONObject jo = new JSONObject(data.get(i).toString());
                    Global.currentdrive.setOwnerid(jo.getString("drive_owner"));
                    Global.currentdrive.setDriverid(jo.getString("driver_id"));
                    Global.currentdrive.setDriveid(jo.getString("drive_id"));
                    Global.currentdrive.setDriveownerusername(jo.getString("driveownerusername"));
                    Global.currentdrive.setDriverusername(jo.getString("driverusername"));
                    // Commas in the booked total become dots before storing, so 149,50 is stored
                    // as 149.50 and the cancel flow can parse it.
                    Global.currentdrive.setBookedTotal(jo.getString("booked_items_total").replace(',','.'));
                    Global.currentdrive.setType(jo.getString("type"));
                    // offerid is read only for the offer types. For orderddelivery, the shared
                    // drive keeps whatever offer id it had before.
                    if (jo.getString("type").equals("orderoffer") || jo.getString("type").equals("driveoffer")) {
                        Global.currentdrive.setOfferId(jo.getString("offerid"));
                    }

                    if (jo.getString("type").equals("orderddelivery")) {
                        // In an orderddelivery, a viewing driver sees the owner and a state from
                        // status or drivestatus. Any other viewer sees the driver, the fee and the
                        // total.
                        if (jo.getString("driver_id").equals(Global.getCurrentUserData(this, "id", false))) {
                            servicefeelayout.setVisibility(View.GONE);
                            post_driven_single_username.setText(this.getResources().getString(R.string.ownertxt) + ": "
                                    + Html.fromHtml(jo.getString("driveownerusername")));
                            Global.currentdrive.setProfileType("owner");
                            Global.currentdrive.setProfileOwnerID(jo.getString("drive_owner"));
                            Picasso.get().load("" + Global.SERVER_IMAGE_URL + "profile/" + jo.getString("drive_owner") + ".jpg")
                                    .error(this.getResources().getDrawable(R.drawable.profile))
                                    .into(single_post_driven_profile_img);
                            summary_total_price.setText(jo.getString("booked_items_total") + " kr");
                            // When the viewer is not also the drive owner, the comma form just set
                            // is replaced by the dot form.
                            if (!jo.getString("drive_owner").equals(Global.getCurrentUserData(this, "id", false))) {
                                summary_total_price.setText(jo.getString("booked_items_total")
                                        .replace(',', '.') + " kr");
                            }
                            // status rejected is checked first, then drivestatus cancelled, then
                            // delivered. Anything else leaves the code field and the cancel button
                            // available.
                            if (jo.getString("status").equals("rejected")) {
                                cancel.setVisibility(View.GONE);
                                message.setVisibility(View.GONE);
                                enter_code.setVisibility(View.GONE);
                                rejected.setVisibility(View.VISIBLE);
                                accept.setVisibility(View.GONE);
                                reject.setVisibility(View.GONE);

                                rejected.setText(this.getResources().getString(R.string.rejected_texted));
                            } else if (jo.getString("drivestatus").equals("cancelled")) {
                                rejected.setVisibility(View.GONE);
                                message.setVisibility(View.GONE);
                                enter_code.setVisibility(View.GONE);
                                cancel.setVisibility(View.VISIBLE);
                                cancel.setEnabled(false);
                                accept.setVisibility(View.GONE);
                                reject.setVisibility(View.GONE);
                                cancel.setText(this.getResources().getString(R.string.cancelledtxt));
                            } else if (jo.getString("drivestatus").equals("delivered")) {
                                rejected.setVisibility(View.GONE);
                                message.setVisibility(View.GONE);
                                enter_code.setVisibility(View.GONE);
                                redeem_code.setVisibility(View.VISIBLE);
                                cancel.setVisibility(View.GONE);
                                redeem_code.setEnabled(false);
                                accept.setVisibility(View.GONE);
                                reject.setVisibility(View.GONE);
                                redeem_code.setText(this.getResources().getString(R.string.deliveredtxt));
                            } else {
                                enter_code.setVisibility(View.VISIBLE);
                                accept.setVisibility(View.GONE);
                                reject.setVisibility(View.GONE);
                                cancel.setVisibility(View.VISIBLE);
                            }
                        } else {
                            post_driven_single_username.setText(this.getResources().getString(R.string.drivertxt) + ": "
                                    + Html.fromHtml(jo.getString("driverusername")));
                            Global.currentdrive.setProfileType("driver");
                            Global.currentdrive.setProfileOwnerID(jo.getString("driver_id"));
                            Picasso.get().load("" + Global.SERVER_IMAGE_URL + "profile/" + jo.getString("driver_id") + ".jpg")
                                    .error(this.getResources().getDrawable(R.drawable.profile))
                                    .into(single_post_driven_profile_img);
                            summary_total_price.setText(jo.getString("total") + " kr");
                            servicefee.setText(jo.getString("servicefee"));

                            // A viewer who is not the drive owner sees the booked total minus the
                            // fee. For example, 150,50 and 12,00 show as 138.5 kr, as
                            // Double.toString prints it.
                            if (!jo.getString("drive_owner").equals(Global.getCurrentUserData(this, "id", false))) {
                                double bookedTotal =Double.parseDouble(jo.getString("booked_items_total").replace(',','.'));
                                double fee = Double.parseDouble(jo.getString("servicefee").replace(',','.'));
                                double netTotal = bookedTotal - fee;
                                summary_total_price.setText(netTotal + " kr");
                            }
                        }
                    }else{
                        Timber.v("vv "+jo);
                        servicefeelayout.setVisibility(View.GONE);
                        // The drive owner sees the driver, anyone else sees the owner.
                        boolean owner = jo.getString("drive_owner").equals(Global.getCurrentUserData(this, "id", false));
                        post_driven_single_username.setText(this.getResources().getString(owner ? R.string.drivertxt : R.string.ownertxt) + ": "
                                + Html.fromHtml(jo.getString(owner ? "driverusername" : "driveownerusername")));
                        Global.currentdrive.setProfileType(owner ? "driver" : "owner");
                        Global.currentdrive.setProfileOwnerID(jo.getString(owner ? "driver_id" : "drive_owner"));
                        Picasso.get().load("" + Global.SERVER_IMAGE_URL + "profile/" + jo.getString(owner ? "driver_id" : "drive_owner") + ".jpg")
                                .error(this.getResources().getDrawable(R.drawable.profile))
                                .into(single_post_driven_profile_img);
                        // Here the booked total is shown with a dot. The drive owner also sees the
                        // fee row, while anyone else sees the booked total minus the fee instead.
                        summary_total_price.setText(jo.getString("booked_items_total") .replace(',','.')+ " kr");
                        if (jo.getString("drive_owner").equals(Global.getCurrentUserData(this, "id", false))) {
                            servicefeelayout.setVisibility(View.VISIBLE);
                            servicefee.setText(jo.getString("servicefee").replace(',','.'));
                            Timber.v("vv "+jo);
                        }else{
                            double bookedTotal =  Double.parseDouble(jo.getString("booked_items_total").replace(',','.'));
                            double fee = Double.parseDouble(jo.getString("servicefee").replace(',','.'));
                            double netTotal = bookedTotal - fee;
                            summary_total_price.setText(netTotal + " kr");
                        }
                    }
                    Global.currentdrive.setFrom(jo.getString("from_town"));
                    Global.currentdrive.setTo(jo.getString("to_town"));
                    post_driven_single_from_to.setText(this.getResources().getString(R.string.fromtxt) + ": " + Global.currentdrive.getFrom() + " "
                            + this.getResources().getString(R.string.totxt) + ": " + Global.currentdrive.getTo());
                    // drive_date holds a JSON array, which is joined with commas and no spaces.
                    // For example, the entries d1 and d2 show as d1,d2.
                    JSONArray dates = new JSONArray(jo.getString("drive_date"));
                    String alldates = "";
                    for (int di = 0; di < dates.length(); di++) {
                        if (di > 0) {
                            alldates = alldates.concat(",");
                        }
                        alldates = alldates.concat(dates.get(di).toString());
                    }
                    post_driven_single_date.setText(this.getResources().getString(R.string.datetxt) + ": " + alldates);
                    // The booked items JSON is stored first because the adapter is built from the
                    // shared drive's booked summary.
                    Global.currentdrive.setBookedItemsJson(jo.getString("booked_items"));
                    itemsSummaryAdapter = new ItemsSummaryAdapter(Global.currentdrive.getBookedSummary(), this);

                    RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
                    recyclerView.setLayoutManager(mLayoutManager);
                    recyclerView.setAdapter(itemsSummaryAdapter);


                    // This status block runs after the type-specific one for every type, so for
                    // any view both of them set, its setting is what remains. For example, an
                    // orderddelivery with drivestatus delivered and status accepted ends with
                    // cancel and message visible again.
                    if (jo.getString("status").equals("cancelled")) {
                        rejected.setVisibility(View.GONE);
                        message.setVisibility(View.GONE);
                        enter_code.setVisibility(View.GONE);
                        cancel.setVisibility(View.VISIBLE);
                        cancel.setEnabled(false);
                        accept.setVisibility(View.GONE);
                        reject.setVisibility(View.GONE);
                        cancel.setText(this.getResources().getString(R.string.cancelledtxt));
                    } else if (jo.getString("status").equals("accepted")){
                        cancel.setVisibility(View.VISIBLE );
                        message.setVisibility(View.VISIBLE);
                        enter_code.setVisibility(View.GONE);
                        redeem_code.setVisibility(View.GONE);

                        // The drive owner is shown the DeliveryId in redeem_code. Anyone else gets
                        // enter_code to type it in, which InputValidator then watches.
                        if(jo.getString("drive_owner").contentEquals(Global.getCurrentUserData(this, "id", false))) {
                            redeem_code.setVisibility(View.VISIBLE);
                            redeem_code.setText(jo.getString("DeliveryId"));
                        }else {
                            enter_code.setVisibility(View.VISIBLE);
                        }

                        rejected.setVisibility(View.VISIBLE);
                        accept.setVisibility(View.GONE);
                        reject.setVisibility(View.GONE);
                        rejected.setVisibility(View.GONE);
                    } else if(jo.getString("status").equals("rejected")){
                        cancel.setVisibility(View.GONE);
                        message.setVisibility(View.GONE);
                        enter_code.setVisibility(View.GONE);
                        rejected.setVisibility(View.VISIBLE);
                        accept.setVisibility(View.GONE);
                        reject.setVisibility(View.GONE);

                        rejected.setText(this.getResources().getString(R.string.rejected_texted));
                    }
                    else {
                        // Any other status counts as still open and brings back accept and reject.
                        redeem_code.setVisibility(View.GONE);
                        accept.setVisibility(View.VISIBLE);
                        reject.setVisibility(View.VISIBLE);
                        cancel.setVisibility(View.GONE);

                    }
                    Global.from = "";
                }

            }else if(res.getString("type").contentEquals("redeemcode")){

                // response is compared against the string true. On success the new balance is
                // stored, the rating screen opens and this screen finishes; otherwise the server's
                // message is shown.
                if(res.getString("response").contentEquals("true")){
                    Global.UpdateCurrentUserData(this,"balance",res.getString("balance"));
                    Global.goToClass(this, RateBookerActivity.class);
                    finish();
                }else{
                    Global.AlertDialog("Oops!",res.getString("message"),this);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            Timber.v(e.getMessage());
        }
    }

    /**
     * Shows redeem_action instead of cancel while enter_code has text, and copies the trimmed text
     * into code. Only onTextChanged does any work. Whitespace-only input counts as text, so three
     * spaces make redeem_action visible while code becomes the empty string.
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

    @Override
    protected void onDestroy() {
        // Disposing before super.onDestroy keeps pending replies from reaching the views of a
        // destroyed activity.
        mCompositeDisposable.clear();
        super.onDestroy();
    }
}
