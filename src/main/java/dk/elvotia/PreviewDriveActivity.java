/*
 * Shows a summary of the drive held in Global.currentdrive (route, items, totals, notes) and, when
 * the action button is pressed, builds a JSON request whose shape depends on the drive's api
 * request type. Driver searches and ordered deliveries go through paymentalert, which compares the
 * user's stored balance with the total. It then either saves the drive at once or stores the JSON
 * in preferences and opens PayInActivity. Delivery requests and drive offers go straight to the
 * API after a verification check. sendApiRequest posts the params through ApiClient and hands each
 * reply to apiResponse, which dispatches on the reply's "type" to update the balance and Firebase
 * entries and open the next screen. When opened from a payment notification, onCreate resends the
 * stored drive JSON as a savedrive request and clears it.
 */
package dk.elvotia;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.squareup.picasso.Picasso;

import dk.elvotia.Adapters.ItemsSummaryAdapter;
import dk.elvotia.classes.ItemsSummary;
import dk.elvotia.helper.Global;
import dk.elvotia.rest.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acts as its own click listener for paybtn and its own drawer item listener, so both the button
 * and the side menu are handled by methods of this activity.
 */
public class PreviewDriveActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
    TextView summarytitle, viapoints,servicefee;

    Toolbar toolbar;
    TextView title, summary_total_price, summarypackageprice, summaryuserdata, summary_comment, paybtn;
    TextView map;
    RecyclerView recyclerView;
    ItemsSummaryAdapter itemsSummaryAdapter;
    ArrayList<ItemsSummary> itemsSummary = new ArrayList<>();
    AlertDialog dialog;
    private GoogleMap mMap;
    private ImageView person_photo;
    LinearLayout servicefeelayout;
    JSONObject data;
    /**
     * Amount shown in the payment dialog and sent as "depositedtotal": the full total when the
     * balance covers it, otherwise the shortfall, never below 1 in that case.
     */
    private double depositotal = 0;
    LinearLayout typetotals;
    /**
     * Injected by ButterKnife.bind in onCreate and used as the anchor view for communication error
     * messages in sendApiRequest.
     */
    @BindView(R.id.rootView)
    LinearLayout rootView;
    /**
     * Collects every subscription started by sendApiRequest, including the follow-up notify
     * request sent from apiResponse.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override

    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        Timber.v("current Page " + this.getLocalClassName());

        setContentView(R.layout.post_driven_summary);
        // Must run after setContentView so the rootView lookup finds the inflated layout.
        ButterKnife.bind(this);
        TextView title = findViewById(R.id.title);

        // Drive offers get their own title text here; init overwrites the title only for other
        // types, so this text survives.
        if (Global.currentdrive.getType().contentEquals("driveoffer")) {
            title.setText(getResources().getString(R.string.driveroffertxt));
        }

        // Return from a payment flow: the drive JSON that paymentalert saved under "drivedata" is
        // now submitted as savedrive, together with the current drive's order id.
        if (Global.from != null && Global.from.equals("paymentnotification")) {

            HashMap<String, String> apiparams = new HashMap<>();
            apiparams.put("type", "savedrive");
            apiparams.put("orderid", Global.currentdrive.getOrderId());
            apiparams.put("data", Global.getFromPreferences(this, "drivedata", "drivedata"));

            sendApiRequest(apiparams);

            // Clearing the marker and the stored JSON means the save is sent only once; a later
            // onCreate would otherwise send it again.
            Global.from = "";
            Global.saveToPreference(this, "drivedata", "", "drivedata");
        }

        // init wires the toolbar and drawer, then initviews and viewsettings fill the summary from
        // Global.currentdrive.
        init();
    }

    //init activity
    private void init() {

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView title = toolbar.findViewById(R.id.title);

        TextView preview = title.findViewById(R.id.title);
        // A drive offer keeps the title onCreate gave it.
        if (!Global.currentdrive.getType().contentEquals("driveoffer")) preview.setText(getResources().getString(R.string.previewtxt));
        // getSupportActionBar is set by the call just above; the up arrow it shows is handled in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        NavigationView navigationView = findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        TextView username = headerView.findViewById(R.id.drawer_username);
        ImageView settings = headerView.findViewById(R.id.settings_icon);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Global.goToClass(PreviewDriveActivity.this, SettingsActivity.class);
            }
        });

        // The stored name goes through Html.fromHtml so HTML entities in it display as characters.
        username.setText(Html.fromHtml(Global.getCurrentUserData(this, "whole_name", false)));
        person_photo = headerView.findViewById(R.id.person_photo);
        // The photo URL is the server image base plus "profile/", the user id and ".jpg"; a failed
        // load shows the default profile drawable.
        Picasso.get().load(Global.SERVER_IMAGE_URL + "profile/" + Global.getCurrentUserData(this, "id", false) + ".jpg").error(getResources().getDrawable(R.drawable.profile)).into(person_photo);

        //apply the bold font span
        Menu menu = navigationView.getMenu();
        // Global.CheckMenus adjusts the menu first, so the bold span below is applied to the items
        // it leaves in place.
        Global.CheckMenus(menu, this);
        for (int i = 0; i < menu.size(); i++) {
            SubMenu subMenu = menu.getItem(i).getSubMenu();

            // Only items inside submenus get the bold font; top-level items keep the default look.
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    SpannableString spanString = new SpannableString(subMenuItem.getTitle());
                    spanString.setSpan(Global.fontSpan(Global.customFont(getBaseContext(), "open_bold")), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    subMenuItem.setTitle(spanString);
                }
            }
        }

        navigationView.setNavigationItemSelectedListener(this);

        initviews();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on each resume so a photo changed in settings shows when the user comes back.
        Picasso.get().load(Global.SERVER_IMAGE_URL + "profile/" + Global.getCurrentUserData(this, "id", false) + ".jpg").error(getResources().getDrawable(R.drawable.profile)).into(person_photo);

    }

    private void initviews() {

        summarytitle = findViewById(R.id.summarytitle);
        summary_total_price = findViewById(R.id.summary_total_price);
        summarypackageprice = findViewById(R.id.summarypackageprice);
        summaryuserdata = findViewById(R.id.summaryuserdata);
        summary_comment = findViewById(R.id.summary_comment);
        viapoints = findViewById(R.id.viapoints);
        servicefee = findViewById(R.id.servicefee);
        servicefeelayout = findViewById(R.id.servicefeelayout);
        typetotals = findViewById(R.id.typetotals);

        // Drive offers hide the service fee row with INVISIBLE, which keeps its space, so the rows
        // below do not shift.
        if(Global.currentdrive.getApirequesttype().contentEquals("driveoffer")){
            servicefeelayout.setVisibility(View.INVISIBLE);
        }

        servicefee.setText(Global.currentdrive.getservicefee());

        recyclerView = findViewById(R.id.itemsordered);
        paybtn = findViewById(R.id.paybtn);
        // The activity itself receives the click; onClick checks for the paybtn id.
        paybtn.setOnClickListener(this);

        viewsettings();
    }

    /*fill the summary views for the current request type*/
    private void viewsettings() {
        summarytitle.setTypeface(Global.customFont(this, "open_bold"));
        summaryuserdata.setTypeface(Global.customFont(this, "open_regular"));
        summary_total_price.setTypeface(Global.customFont(this, "open_bold"));
        summary_comment.setTypeface(Global.customFont(this, "open_bold"));

        Timber.v(Global.currentdrive.getApirequesttype());

        map = findViewById(R.id.map);

        // Opens directions from the drive's start to its end, using the Google Maps URL with api=1
        // and origin and destination as "lat,lng" pairs.
        map.setOnClickListener(view -> {
            String originLocation = Global.currentdrive.getFromLatitude() + "," + Global.currentdrive.getFromLongitude();
            String destinationLocation = Global.currentdrive.getToLatitude() + "," + Global.currentdrive.getToLongitude();
            String googleMapsFormatedAddress = "https://www.google.com/maps/dir/?api=1&origin=" + originLocation + "&destination=" + destinationLocation + "&driving=driving";
            Uri mapsIntentUri = Uri.parse(googleMapsFormatedAddress);
            Intent googleMapsIntent = new Intent(Intent.ACTION_VIEW, mapsIntentUri);
            googleMapsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            googleMapsIntent.setPackage("com.google.android.apps.maps");

            // The first try is limited to the Maps app package; if it is missing, a second intent
            // without the package lets any app that handles the URL open it, and only if that also
            // fails a toast asks for installation.
            try {
                startActivity(googleMapsIntent);
            } catch (ActivityNotFoundException ex) {
                try {
                    Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, mapsIntentUri);
                    startActivity(unrestrictedIntent);
                } catch (ActivityNotFoundException innerEx) {
                    Toast.makeText(this, "Please install a google maps application", Toast.LENGTH_LONG).show();
                }
            }


        });


        recyclerView.setLayoutManager(new LinearLayoutManager(this));


        // Default subtitle is the current user's name and the drive time; delivery searches
        // replace it with the drive owner's name.
        summaryuserdata.setText(Html.fromHtml(Global.getCurrentUserData(this, "whole_name", false)) + " | " + Global.currentdrive.getTime());

        //setup search driver
        if (Global.currentdrive.getApirequesttype().contentEquals("searchdriver")) {
            // Every branch builds the adapter from the same item summary; they differ in the total
            // shown and in which parts of the screen are hidden.
            itemsSummaryAdapter = new ItemsSummaryAdapter(Global.currentdrive.getItemSummary(), this);
            summary_total_price.setText(Global.currentdrive.getItemsTotal());
        }
        //booked driver offer
        else if (Global.currentdrive.getApirequesttype().contentEquals("searchdeliveries")) {

            // For searchdeliveries the current user is the one offering to drive, so the fee is
            // hidden and the button reads as a drive request.
            servicefeelayout.setVisibility(View.INVISIBLE);
            paybtn.setText(getResources().getString(R.string.requestdrivetxt));
            itemsSummaryAdapter = new ItemsSummaryAdapter(Global.currentdrive.getItemSummary(), this);
            summary_total_price.setText(Global.currentdrive.getBookedTotal().concat(" kr"));

            summaryuserdata.setText(Html.fromHtml(Global.currentdrive.getDriveownerusername()) + " | " + Global.currentdrive.getTime());

        } else if (Global.currentdrive.getApirequesttype().contentEquals("driveoffer") || Global.currentdrive.getApirequesttype().contentEquals("orderddelivery")) {

            itemsSummaryAdapter = new ItemsSummaryAdapter(Global.currentdrive.getItemSummary(), this);
            summary_total_price.setText(Global.currentdrive.getItemsTotal());
        }

        // If the request type matches none of the branches above, the adapter is still null and
        // the list stays empty.
        recyclerView.setAdapter(itemsSummaryAdapter);

        // Builds a line in the form "<from> A <to>: B" from the localized from and to strings.
        summarytitle.setText(getResources().getString(R.string.from_txt) + " " + Global.currentdrive.getFrom() + " " + getResources().getString(R.string.totxt) + ": " + Global.currentdrive.getTo());
        viapoints.setText(getResources().getString(R.string.via_text) + " " + Global.currentdrive.getViapoints());

        // Via points are shown for every type except driver searches.
        if (Global.currentdrive.getApirequesttype().contentEquals("searchdriver")) {
            viapoints.setVisibility(View.GONE);
        }


        Timber.v(Global.currentdrive.getApirequesttype());
        Timber.v(Global.currentdrive.toJson());

        // setTextSize with a bare number is in scaled pixels.
        summary_comment.setTextSize(12);
        summary_comment.setText(Global.currentdrive.getNotes());

        // Drive offers hide the type totals block and relabel the button as a go action.
        if (Global.currentdrive.getApirequesttype().contentEquals("driveoffer")) {

            typetotals.setVisibility(View.INVISIBLE);
            paybtn.setText(getResources().getString(R.string.gotxt));
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        int id = menuitem.getItemId();

        // The toolbar up arrow closes this screen; every id, including home, is still passed to
        // the superclass.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(menuitem);
    }


    @Override
    public void onClick(View v) {


        if (v.getId() == R.id.paybtn) {
            try {

                // Fields shared by every request type; the decimal comma in the service fee
                // becomes a point, e.g. "12,50" becomes "12.50", so it parses as a number.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("from_town", Global.currentdrive.getFromstring());
                jsonObject.put("to_town", Global.currentdrive.getTostring());
                jsonObject.put("drive_date", Global.currentdrive.getDatestring());
                jsonObject.put("servicefee", Global.currentdrive.getservicefee().replace(',','.'));


                if (Global.currentdrive.getApirequesttype().contentEquals("searchdriver")) {

                    // Driver searches replace the from, to and date fields with the values held in
                    // Global instead of those on the drive.
                    jsonObject.put("from_town", Global.getFromString());
                    jsonObject.put("to_town", Global.getTostring());
                    jsonObject.put("drive_date", Global.getDatestring());

                    jsonObject.put("drive_owner", Global.getCurrentUserData(this, "id", false));
                    jsonObject.put("booked_items", Global.currentdrive.getItemsJson());
                    jsonObject.put("booked_items_total", Global.currentdrive.getItemsTotal().replace(',','.'));
                    jsonObject.put("total", Global.currentdrive.getItemsTotal().replace(',','.'));
                    jsonObject.put("note", Global.currentdrive.getNotes());
                    // type starts as orderoffer; the branch below keeps it when a drive offer was
                    // chosen (non-empty driver id) and replaces it with orderddelivery for an open
                    // request.
                    jsonObject.put("type", "orderoffer");
                    //if drive offer was selected
                    if (!Global.currentdrive.getDriverid().equals("")) {


                        jsonObject.put("type", "orderoffer");
                        jsonObject.put("driver_id", Global.currentdrive.getDriverid());
                        jsonObject.put("offerid", Global.currentdrive.getOfferId());
                        jsonObject.put("request_type", "requestdriveoffer");
                        jsonObject.put("drivestatus", "requested");
                        jsonObject.put("offerstatus", "requested");
                    } else {

                        jsonObject.put("type", "orderddelivery");
                        jsonObject.put("request_type", "drive");
                        jsonObject.put("drivestatus", "non");
                        jsonObject.put("offerstatus", "non");
                    }
                    Timber.v("jsonObject "+jsonObject.toString());

                    // Driver searches cost money, so they pass through the balance check in
                    // paymentalert instead of going straight to the API.
                    paymentalert(jsonObject);
                }
                //booked driver offer
                else if (Global.currentdrive.getApirequesttype().contentEquals("searchdeliveries")) {


                    // if verified in nemid then continue
                    if (!Global.getCurrentUserData(this, "nemid_verified", false).equals("1")) {
                        // An unverified user is sent to VerificationActivity with Global.from set
                        // to "previewdrive", and this call builds and sends nothing.
                        Global.from = "previewdrive";
                        Global.goToClass(this, VerificationActivity.class);
                        return;
                    }

                    // The drive's owner stays drive_owner while the current user becomes
                    // driver_id; booked_items uses the detailed booked items JSON.
                    jsonObject.put("drive_owner", Global.currentdrive.getOwnerid());
                    jsonObject.put("drive_id", Global.currentdrive.getId());
                    jsonObject.put("driver_id", Global.getCurrentUserData(this, "id", false));
                    jsonObject.put("request_type", "requesttodrive");
                    jsonObject.put("booked_items", Global.currentdrive.getBookedItemsJson());//detail booked
                    jsonObject.put("booked_items_total", Global.currentdrive.getItemsTotal().replace(',','.'));

                    //send drive request
                    HashMap<String, String> apiparams = new HashMap<>();
                    apiparams.put("type", "requesttodrive");
                    apiparams.put("data", jsonObject.toString());

                    // No payment step here: the request goes straight to the API, and the reply is
                    // handled in apiResponse under type requesttodrive.
                    sendApiRequest(apiparams);


                }


                //order drive offer
                else {

                    // The remaining types share items, note and total, and the JSON type is the
                    // api request type itself.
                    jsonObject.put("items", Global.currentdrive.getItemsJson());
                    jsonObject.put("note", Global.currentdrive.getNotes());

                    jsonObject.put("type", Global.currentdrive.getApirequesttype());
                    jsonObject.put("total", Global.currentdrive.getItemsTotal().replace(',','.'));

                    //order offer
                    if (Global.currentdrive.getApirequesttype().contentEquals("orderddelivery")) {

                        jsonObject.put("drive_owner", Global.currentdrive.getOwnerid());
                        jsonObject.put("drivestatus", "non");
                        jsonObject.put("request_type", "drive");


                        // Ordered deliveries are paid like driver searches, so they also go
                        // through the balance dialog.
                        paymentalert(jsonObject);

                    }
                    //send offer request
                    else if (Global.currentdrive.getApirequesttype().contentEquals("driveoffer")) {

                        // if verified in nemid then continue
                        if (!Global.getCurrentUserData(this, "nemid_verified", false).equals("1")) {
                            Global.from = "previewdrive";
                            Global.goToClass(this, VerificationActivity.class);
                            return;
                        }

                        // Drive offers carry the chosen driver and the offer status, and are sent
                        // without a payment step once the user is verified.
                        jsonObject.put("request_type", "driveoffer");

                        jsonObject.put("driver_id", Global.currentdrive.getDriverid());
                        jsonObject.put("offerstatus", Global.currentdrive.getOfferStatus());

                        HashMap<String, String> apiparams = new HashMap<>();
                        apiparams.put("type", "driveoffer");
                        apiparams.put("data", jsonObject.toString());

                        sendApiRequest(apiparams);


                    }
                }

            } catch (JSONException e) {
                // A JSON failure only logs; the exception leaves the method before any request or
                // dialog for that click.
                e.printStackTrace();
                Timber.v("eeee " + e.getMessage());
            }
        }
    }

    /**
     * Builds the pay popup for an order JSON whose "total" drives the choice between saving at
     * once and paying in the shortfall first. The stored balance must parse as a number (a decimal
     * comma is allowed), or Double.valueOf throws before any dialog is built.
     */
    private void paymentalert(JSONObject jsonObject) {
        Timber.v("balance " + Global.getCurrentUserData(this, "balance", false));
        Double balance = Double.valueOf(Global.getCurrentUserData(this, "balance", false).replace(',','.'));


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View customLayout = getLayoutInflater().inflate(R.layout.activity_paypopup, null);
        builder.setView(customLayout);
        dialog = builder.create();
        TextView acceptbtn = customLayout.findViewById(R.id.acceptbtn);
        TextView deposit_amount = customLayout.findViewById(R.id.current_saldo_txt);

        try {

            /*
            If the balance covers the order total the order can be saved directly.
            Otherwise the user has to pay in the missing amount (order total - balance), at least 1.
            * */

            depositotal = Double.parseDouble(jsonObject.getString("total").replace(',','.'));
            // The deposit extra starts as the full total; the shortfall branch below replaces it.
            Global.currentdrive.setdepositExtra(Double.parseDouble(jsonObject.getString("total").replace(',','.')));
            // Example: balance 150 and total 100 take this branch, so the dialog shows "100.0"
            // with the paying text and accept saves at once.
            if (balance >= Double.parseDouble(jsonObject.getString("total").replace(',','.'))) {


                deposit_amount.setText(String.valueOf(depositotal).concat(" ").concat(getResources().getString(R.string.payingtxt)));
            } else {

            Timber.v("depositotal1 "+depositotal);

                    // Example: total 100 and balance 70 give a shortfall of 30; balance 99.5 gives
                    // 0.5, which is raised to the minimum of 1 below.
                    depositotal = depositotal - Double.parseDouble(Global.getCurrentUserData(this, "balance", false).replace(',','.'));
            Timber.v("depositotal "+depositotal);
            Timber.v("depositotal "+jsonObject.getString("total").replace(',','.') + "+" + jsonObject.getString("servicefee").replace(',','.') + "-" + Global.getCurrentUserData(this, "balance", false).replace(',','.'));

            Global.currentdrive.setdepositExtra(depositotal<1?1:depositotal);




                // depositotal is read back from the drive so the "depositedtotal" sent on accept
                // matches the clamped amount shown.
                depositotal = Global.currentdrive.getDepositExtra();
                deposit_amount.setText(getString(R.string.deposit_amount_desc).concat(" ").concat(String.valueOf(!(depositotal < 1) ? depositotal : 1)).concat(" kr"));
            }

        } catch (JSONException e) {
            // A missing total ends this block early; the dialog is still shown, with depositotal
            // left at its earlier value.
            Timber.e("e9090 " + e.getMessage());
        }


        // Accept saves the order, with depositedtotal, under "drivedata" before either path, so
        // onCreate can resend it after a payment notification.
        acceptbtn.setOnClickListener(view -> {

            try {
                jsonObject.put("depositedtotal", "" + depositotal);
                Global.saveToPreference(this, "drivedata", jsonObject.toString(), "drivedata");


                // Uses the balance captured when the dialog was built, so it repeats the choice
                // the dialog text showed.
                if (balance >= Double.parseDouble(jsonObject.getString("total").replace(',','.'))) {

                    HashMap<String, String> apiparams = new HashMap<>();
                    apiparams.put("type", "savedrive");
                    apiparams.put("data", Global.getFromPreferences(this, "drivedata", "drivedata"));
                    sendApiRequest(apiparams);
                } else {


                    // Not enough balance: the user pays in first, and the stored JSON is submitted
                    // later when this activity opens with the payment marker.
                    Global.goToClass(this, PayInActivity.class);
                }

                dialog.dismiss();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        dialog.show();
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        Global.MenusView(id, this);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Converts the params to a Gson JSON tree, calls ApiClient's normalapi on the io scheduler and
     * handles the result on the main thread. The loader appears on subscribe and stops on
     * completion; errors go to Global.parseCommError with rootView. apiResponse may call this
     * again for a notify request.
     */
    void sendApiRequest(Map<String, String> apiparams) {

        Disposable disposable = ApiClient.getApi().normalapi(new Gson().toJsonTree(apiparams))


                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> Global.loader(this, getString(R.string.loading)))
                .doOnComplete(() -> Global.stoploader())
                .subscribe(response -> {
                    this.apiResponse(response);
                }, throwable -> {
                    Global.parseCommError(this, throwable, rootView);
                });

        mCompositeDisposable.add(disposable);
    }


    /**
     * Dispatches on the reply's "type"; a reply that lacks a field read in its branch throws
     * JSONException, which is only logged.
     */
    private void apiResponse(JsonElement response) {
        try {
            final JSONObject jsonobject = new JSONObject(response.toString());
            String from_id = Global.getCurrentUserData(this, "id", false);
            // The notify params are prepared for every reply but sent only from the savedrive
            // branch.
            HashMap<String, String> apiparams = new HashMap<>();
            apiparams.put("type", "notify");
            apiparams.put("from_id", from_id);

            if (jsonobject.getString("type").contentEquals("savedrive")) {
                // The balance is updated from the reply before "response" is checked, so a failed
                // save also refreshes it.
                Global.UpdateCurrentUserData(this, "balance", jsonobject.getString("balance"));


                if (jsonobject.getString("response").contentEquals("fail")) {

                    Global.AlertDialog(getString(R.string.alert), jsonobject.getString("msg"), this);

                    return;
                } else {

                    // After a save that did not fail, the order id is reset to "0" and the new
                    // drive id is registered in the "drives" folder.
                    Global.currentdrive.setOrderId("0");

                    Global.saveItemGeofire(jsonobject.get("drive_id").toString(), "drives");

                    // A driver is notified only for a driver search whose reply carries a non-null
                    // driver_id, meaning a drive offer was chosen.
                    if (Global.currentdrive.getApirequesttype().contentEquals("searchdriver") && !jsonobject.isNull("driver_id")) {
                        apiparams.put("title", "Congratulations");
                        apiparams.put("to_id", jsonobject.getString("driver_id"));
                        apiparams.put("push_type", "getnotificationdata");
                        apiparams.put("drivetype", jsonobject.getString("drivetype"));
                        apiparams.put("driveid", jsonobject.getString("drive_id"));
                        apiparams.put("message", "Your drive offer has been requested, click here for more details");
                        sendApiRequest(apiparams);
                    }


                    // A response other than fail or success shows as a toast, and the activity
                    // stays open.
                    if (jsonobject.getString("response").contentEquals("success")) {

                        Global.goToClassWithData(this, ThankYouActivity.class, jsonobject);

                        finish();

                    } else {

                        Toast.makeText(this, jsonobject.getString("response"), Toast.LENGTH_LONG).show();

                    }

                }
            }
            //requesttodrive
            else if (jsonobject.getString("type").contentEquals("requesttodrive")) {

                if (jsonobject.getString("response").contentEquals("success")) {
                    // On success the drive's Firebase entries are removed, using the drive's
                    // to-string as the roads JSON; this branch does not finish the activity.
                    removeItemGeofire(Global.currentdrive.getId(), "drives", Global.currentdrive.getTostring());

                    Global.goToClassWithData(this, ThankYouActivity.class, jsonobject);

                } else {
                    Global.AlertDialog(getString(R.string.alert), jsonobject.getString("response"), this);
                }

            } else if (jsonobject.getString("type").contentEquals("orderddelivery")) {

                if (jsonobject.getString("response").contentEquals("success")) {
                    Global.goToClassWithData(this, ConfirmationActivity.class,jsonobject);
                    // The balance is updated after the confirmation screen starts, and only on
                    // success.
                    Global.UpdateCurrentUserData(this,"balance",jsonobject.getString("balance"));
                    finish();
                } else {
                    Toast.makeText(this, jsonobject.getString("response"), Toast.LENGTH_LONG).show();
                }
            } else if (jsonobject.getString("type").contentEquals("driveoffer")) {

                // driveoffer replies do not check "response": the offer id is registered and the
                // thank-you screen opens.
                Global.saveItemGeofire(jsonobject.get("offer_id").toString(), "driveOffer");

                Global.goToClassWithData(this, ThankYouActivity.class,jsonobject);

                finish();


            }else if (jsonobject.getString("type").contentEquals("save_request")) {

                if (jsonobject.getString("response").contentEquals("success")) {

                    Global.goToClassWithData(this, ThankYouActivity.class,jsonobject);
                    Global.UpdateCurrentUserData(this,"balance",jsonobject.getString("balance"));
                    finish();
                } else {
                    Toast.makeText(this, jsonobject.getString("response"), Toast.LENGTH_LONG).show();
                }

            } else {
                // Any other type shows its response text as a toast.
                Toast.makeText(this, jsonobject.getString("response"), Toast.LENGTH_LONG).show();
            }


        } catch (JSONException e) {
            Timber.e(e.getMessage());
        }
    }

    /**
     * Removes the drive's Firebase children "<id>_non_1", plus one more per key of the roads JSON
     * object, numbered from 2. Example: id 42 with a two-key roads object removes drives/42_non_1,
     * drives/42_non_2 and drives/42_non_3.
     */
    private void removeItemGeofire(String id, String folder, String roads) {

        DatabaseReference fDbRef = Global.fDbRef;
        try {
            fDbRef.child(folder + "/" + id + "_non_1").removeValue();
            Timber.v("removing path " + folder + "/" + id + "_non_1");

            // roads must be a JSON object; if parsing throws, the first removal has already been
            // issued and the others are skipped without any log.
            JSONObject jsonobject = new JSONObject(roads);
            for (int i = 0; i < jsonobject.length(); i++) {
                String geokey = String.valueOf(i + 2);

                Timber.v("removing path " + folder + "/" + id + "_non_" + geokey);
                fDbRef.child(folder + "/" + id + "_non_" + geokey).removeValue();
            }


        } catch (Exception e) {

        }
    }


}
