/*
 * Shows one drive, delivery or offer held in the shared Global.currentdrive record and lets the
 * user act on it. onCreate binds views, then init sets up the toolbar and navigation drawer and
 * calls initviews, which finds the widgets and hands off to viewsettings. viewsettings picks which
 * names, prices, item list and action buttons to show from the record's apirequesttype and type
 * strings. Taps reach onClick, which either opens another screen or builds a parameter map for
 * sendApiRequest. Server replies come back on the main thread to apiResponse, which branches on
 * the reply's type field; pending requests live in a CompositeDisposable that onDestroy clears.
 */
package dk.elvotia;

import static dk.elvotia.helper.Global.SERVER_IMAGE_URL;
import static dk.elvotia.helper.Global.goToClass;
import static dk.elvotia.helper.Global.goToClassWithData;
import static dk.elvotia.helper.Global.loader;
import static dk.elvotia.helper.Global.parseCommError;
import static dk.elvotia.helper.Global.customFont;

import android.content.Context;
import android.content.DialogInterface;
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

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import dk.elvotia.Adapters.ItemsSummaryAdapter;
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

/**
 * Acts as its own click listener for the detail buttons and its own drawer listener, so one
 * onClick switch and onNavigationItemSelected handle every tap wired up in initviews and init.
 */
public class DriverOfferSingleActivity extends AppCompatActivity implements View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener {


    @BindView(R.id.btnViewInMap)
    Button btnViewInMap;
    @BindView(R.id.rootView)
    LinearLayout rootView;
    CircleImageView single_post_driven_profile_img;
    TextView post_driven_single_username, post_driven_note, redeem_action, post_driven_single_from_to, post_driven_single_date, summary_total_price;
    RatingBar post_driven_single_ratings;
    Button choose_btn, reject, cancel, accept, rejected, accepted;
    TextView redeem_code;
    TextView enter_code;
    LinearLayout noteslayout;
    RecyclerView recyclerView;
    TextView message;
    ItemsSummaryAdapter itemsSummaryAdapter;
    String activity_data;
    private String drive_owner = "0";
    private String drive_id = "0";
    /**
     * Trimmed text typed into enter_code, kept up to date by InputValidator and sent as the redeem
     * code when redeem_action is tapped; stays empty until the user types.
     */
    String code = "";
    JSONObject jsonObject1 = new JSONObject();
    /**
     * Collects every request subscription made by sendApiRequest so that onDestroy can dispose
     * them together.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.single_post_driven);
        // Must follow setContentView, since the binding looks up rootView and btnViewInMap in the
        // layout that was just inflated.
        ButterKnife.bind(this);
        init();
    }

    @OnClick(R.id.btnViewInMap)
    public void gotoMap() {
        Timber.v("  btnViewInMap");
        // Hands the record's map URL to any app that handles ACTION_VIEW for it, such as a browser
        // or maps app.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Global.currentdrive.getMapUrl())));
    }


    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        NavigationView navigationView = findViewById(R.id.nav_view);
        TextView drawer_username;

        // The drawer has a single header layout at index 0, which holds the username, settings
        // icon and photo.
        View headerview = navigationView.getHeaderView(0);
        drawer_username = headerview.findViewById(R.id.drawer_username);
        (headerview.findViewById(R.id.settings_icon)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.goToClass(DriverOfferSingleActivity.this, SettingsActivity.class);
            }
        });

        ImageView profile_photo = headerview.findViewById(R.id.person_photo);
        // The photo URL is SERVER_IMAGE_URL + "profile/" + the logged-in user's id + ".jpg"; if
        // the load fails, the bundled profile drawable is shown instead.
        Picasso.get().load(SERVER_IMAGE_URL + "profile/" + Global.getCurrentUserData(DriverOfferSingleActivity.this, "id", false) + ".jpg").
                error(getResources().getDrawable(R.drawable.profile)).
                into(profile_photo);
        drawer_username.setText(Html.fromHtml(Global.getCurrentUserData(this, "whole_name", false)));
        Menu m = navigationView.getMenu();
        // Global.CheckMenus gets the menu before the font loop runs, so the loop styles whatever
        // items remain after that call.
        Global.CheckMenus(m, this);
        // Only items inside submenus get restyled; top-level items without a submenu keep their
        // plain titles.
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    SpannableString s = new SpannableString(subMenuItem.getTitle());
                    // The span runs from 0 to the title length, so the bold font covers the whole
                    // title.
                    s.setSpan(Global.fontSpan(Global.customFont(getBaseContext(), "open_bold")), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subMenuItem.setTitle(s);
                }
            }
        }

        navigationView.setNavigationItemSelectedListener(this);
        // initviews must run after the toolbar and drawer setup, because it goes on to fill the
        // views from Global.currentdrive.
        initviews();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen rather than navigating to a parent activity.
        if (item.getItemId() == android.R.id.home)
            this.finish();
        return super.onOptionsItemSelected(item);
    }

    private void initviews() {
        single_post_driven_profile_img = findViewById(R.id.single_post_driven_profile_img);
        single_post_driven_profile_img.setOnClickListener(this);
        post_driven_single_username = findViewById(R.id.post_driven_single_username);
        post_driven_single_from_to = findViewById(R.id.post_driven_single_from_to);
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
        // Listeners are attached to cancel, choose_btn, accept, rejected, redeem_action, message
        // and reject; accepted gets none here.
        cancel.setOnClickListener(this);
        choose_btn.setOnClickListener(this);
        accept.setOnClickListener(this);
        rejected.setOnClickListener(this);
        redeem_action.setOnClickListener(this);
        message.setOnClickListener(this);
        // Typing a code swaps the cancel button for redeem_action; see InputValidator.
        enter_code.addTextChangedListener(new InputValidator());
        reject.setOnClickListener(this);
        post_driven_single_ratings = findViewById(R.id.post_driven_single_ratings);
        post_driven_note = findViewById(R.id.post_driven_note);
        recyclerView = findViewById(R.id.itemsordered);
        // viewsettings reads the widget fields assigned above, so it has to come last.
        viewsettings();
    }


    private void viewsettings() {
        post_driven_single_username.setTypeface(customFont(this, "open_bold"));
        post_driven_single_from_to.setTypeface(customFont(this, "open_bold"));
        post_driven_single_date.setTypeface(customFont(this, "open_regular"));
        post_driven_single_from_to.setText(getResources().getString(R.string.from_txt) + " " + Global.currentdrive.getFrom() + " to " + Global.currentdrive.getTo());
        post_driven_single_date.setText("Date: " + Global.currentdrive.getTime());
        // The note text is still set below, but an empty note hides its whole container.
        if (Global.currentdrive.getNotes().contentEquals("")) noteslayout.setVisibility(View.GONE);
        post_driven_note.setText(Global.currentdrive.getNotes());
        // This first photo is the record's current item user; the allbookings and bookingshistory
        // branches load another photo into the same view afterwards.
        Picasso.get().load(SERVER_IMAGE_URL + "profile/" + Global.currentdrive.getCurrentItemUserId() + ".jpg").
                error(getResources().getDrawable(R.drawable.profile)).
                into(single_post_driven_profile_img);

        // The screen's mode comes from apirequesttype. For example, "searchdeliveries" shows the
        // owner's name, the choose button and the items total, such as 120 kr.
        if (Global.currentdrive.getApirequesttype().contentEquals("searchdeliveries")) {
            post_driven_single_username.setText("Owner: " + Html.fromHtml(Global.currentdrive.getDriveownerusername()));
            choose_btn.setVisibility(View.VISIBLE);
            summary_total_price.setText(Global.currentdrive.getItemsTotal() + " kr");
        } else if (Global.currentdrive.getApirequesttype().contentEquals("searchdriver")) {
            // A driver search has no item prices, so the total is hidden and only the driver and
            // choose button are shown.
            summary_total_price.setVisibility(View.GONE);
            choose_btn.setVisibility(View.VISIBLE);
            post_driven_single_username.setText("Driver: " + Html.fromHtml(Global.currentdrive.getCurrentItemUsername()));
        } else if (Global.currentdrive.getApirequesttype().contentEquals("allbookings")) {
            // For allbookings, the logged-in user is shown as owner, with their own name and
            // photo.
            String driver_owner_name = Global.getCurrentUserData(DriverOfferSingleActivity.this, "whole_name", false);
            post_driven_single_username.setText("Owner: " + Html.fromHtml(driver_owner_name));
            Picasso.get().load(SERVER_IMAGE_URL + "profile/" + Global.getCurrentUserData(DriverOfferSingleActivity.this, "id", false) + ".jpg").
                    error(getResources().getDrawable(R.drawable.profile)).
                    into(single_post_driven_profile_img);
            // The adapter is only created in the allbookings, mydrives/awaitingacceptance and
            // bookingshistory branches; otherwise it stays null and the list below shows nothing.
            itemsSummaryAdapter = new ItemsSummaryAdapter(Global.currentdrive.getItemSummary(), this);
            if (Global.currentdrive.getType().contentEquals("orderddelivery")) {
                summary_total_price.setText(Global.currentdrive.getItemsTotal() + " kr");
            } else {
                summary_total_price.setVisibility(View.GONE);

            }

        } else if (Global.currentdrive.getApirequesttype().contentEquals("mydrives") || Global.currentdrive.getApirequesttype().contentEquals("awaitingacceptance")) {
            // For an ordered delivery, only the user whose id equals the record's owner id gets
            // the accept, reject and message buttons.
            if (Global.currentdrive.getType().contentEquals("orderddelivery")) {
                if (Global.getCurrentUserData(this, "id", false).contentEquals(Global.currentdrive.getOwnerid())) {
                    accept.setVisibility(View.VISIBLE);
                    reject.setVisibility(View.VISIBLE);
                    message.setVisibility(View.VISIBLE);
                    post_driven_single_username.setText("Driver: " + Html.fromHtml(Global.currentdrive.getDriverusername()));
                }
            }
            // The driver's name is shown for every ordered delivery, whether or not the current
            // user is the owner.
            if (Global.currentdrive.getType().contentEquals("orderddelivery")) {
                post_driven_single_username.setText("Driver: " + Html.fromHtml(Global.currentdrive.getDriverusername()));
            }
            // These modes list the booked items and booked total rather than the full item set.
            itemsSummaryAdapter = new ItemsSummaryAdapter(Global.currentdrive.getBookedSummary(), this);
            summary_total_price.setText(Global.currentdrive.getBookedTotal() + " kr");
            // drive offers never show the choose button
            if (Global.currentdrive.getType().contentEquals("driveoffer")) {
                // A drive offer already rejected shows the rejected marker; accept and reject are
                // only added in the mydrives mode.
                if (Global.currentdrive.getOfferStatus().contentEquals("rejected")) {
                    rejected.setVisibility(View.VISIBLE);
                }
                if (Global.currentdrive.getApirequesttype().contentEquals("mydrives")) {
                    accept.setVisibility(View.VISIBLE);
                    reject.setVisibility(View.VISIBLE);
                    message.setVisibility(View.VISIBLE);
                }

                choose_btn.setVisibility(View.GONE);

            } else if (Global.currentdrive.getType().contentEquals("orderoffer")) {

                // An order offer can only be accepted or rejected while its drive status is still
                // "requested", but messaging stays available in every status.
                if (Global.currentdrive.getDrivestatus().contentEquals("requested")) {
                    accept.setVisibility(View.VISIBLE);
                    reject.setVisibility(View.VISIBLE);
                }
                message.setVisibility(View.VISIBLE);
            }
        } else if (Global.currentdrive.getApirequesttype().contentEquals("bookingshistory")) {
            // Only the owner of an ordered delivery sees its delivery id in redeem_code.
            if (Global.currentdrive.getType().contentEquals("orderddelivery")) {
                if (Global.getCurrentUserData(this, "id", false).contentEquals(Global.currentdrive.getOwnerid())) {
                    redeem_code.setVisibility(View.VISIBLE);
                    redeem_code.setText(Global.currentdrive.getDeliveryId());
                }
            }
            if (Global.currentdrive.getType().contentEquals("orderddelivery")) {
                message.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.VISIBLE);
            }
            // History always shows the driver's name and photo, which overrides the photo loaded
            // at the top of this method.
            post_driven_single_username.setText("Driver: " + Html.fromHtml(Global.currentdrive.getDriverusername()));
            Picasso.get().load(SERVER_IMAGE_URL + "profile/" + Global.currentdrive.getDriverid() + ".jpg").
                    error(getResources().getDrawable(R.drawable.profile)).
                    into(single_post_driven_profile_img);
            itemsSummaryAdapter = new ItemsSummaryAdapter(Global.currentdrive.getBookedSummary(), this);
            summary_total_price.setText(Global.currentdrive.getBookedTotal() + " kr");

            if (Global.currentdrive.getType().contentEquals("driveoffer")) {
                // Offers in history can be cancelled or messaged only once accepted; drive offers
                // check getOfferStatus, while order offers check getDrivestatus.
                if (Global.currentdrive.getOfferStatus().contentEquals("accepted")) {
                    cancel.setVisibility(View.VISIBLE);
                    message.setVisibility(View.VISIBLE);
                }
            }
            if (Global.currentdrive.getType().contentEquals("orderoffer")) {
                if (Global.currentdrive.getDrivestatus().contentEquals("accepted")) {
                    cancel.setVisibility(View.VISIBLE);
                    message.setVisibility(View.VISIBLE);
                }
            }
        }


        // setAdapter receives whichever adapter the branch created, or null.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(itemsSummaryAdapter);

    }

    @Override
    public void onClick(View v) {
        // The checks are separate ifs rather than else-ifs; since each view has one id, at most
        // one branch runs per tap.
        int id = v.getId();
        if (id == R.id.single_post_driven_profile_img) {
            goToClass(this, ProfileViewActivity.class);
        }

        if (id == R.id.choose_btn) {
            // For a driver search, the server is first asked whether this user already sent an
            // offer for the drive; the reply is handled in the checkoffer branch of apiResponse.
            if (Global.currentdrive.getApirequesttype().contentEquals("searchdriver") || Global.currentdrive.getType().contentEquals("driveroffer")) {
                HashMap<String, String> params = new HashMap<>();
                params.put("type", "checkoffer");
                params.put("sender_id", Global.getCurrentUserData(this, "id", false));
                params.put("drive_id", Global.currentdrive.getId());
                sendApiRequest(params);
            } else if (Global.currentdrive.getApirequesttype().contentEquals("searchdeliveries")) {
                // Changes the shared Global.currentdrive in place: the items total and item JSON
                // are copied into the booked fields, request type is set to "drive", and the
                // current user becomes the driver before PreviewDriveActivity opens.
                Global.currentdrive.setBookedTotal(Global.currentdrive.getItemsTotal());
                Global.currentdrive.setRequest_type("drive");
                Global.currentdrive.setDriverid(Global.getCurrentUserData(this, "id", false));
                Global.currentdrive.setBookedItemsJson(Global.currentdrive.getItemsJson());
                goToClass(this, PreviewDriveActivity.class);
            }

        }

        if (id == R.id.accept) {
            // Accept sends getDriveid() as drive_id, whereas reject below sends getId().
            HashMap<String, String> params = new HashMap<>();
            params.put("type", "updatedrives");
            params.put("action", "accepted");
            params.put("userid", Global.getCurrentUserData(this, "id", false));
            params.put("drive_id", Global.currentdrive.getDriveid());
            // Offer records are identified by offerid; ordered deliveries send driver_id instead.
            if (Global.currentdrive.getType().contentEquals("orderoffer") || Global.currentdrive.getType().contentEquals("driveoffer")) {
                params.put("offerid", Global.currentdrive.getOfferId());
            } else if (Global.currentdrive.getType().contentEquals("orderoffer") || Global.currentdrive.getType().contentEquals("orderddelivery")) {
                params.put("driver_id", Global.currentdrive.getDriverid());
            }

            sendApiRequest(params);
        }

        if (id == R.id.reject) {
            HashMap<String, String> params = new HashMap<>();
            params.put("type", "updatedrives");
            params.put("action", "reject");
            params.put("userid", Global.getCurrentUserData(this, "id", false));
            params.put("drive_id", Global.currentdrive.getId());
            // Reject sends offerid for "offer" and "driveoffer" records and driver_id for "drive"
            // records; any other type sends only the common fields.
            if (Global.currentdrive.getType().contentEquals("offer") || Global.currentdrive.getType().contentEquals("driveoffer")) {
                params.put("offerid", Global.currentdrive.getOfferId());
            } else if (Global.currentdrive.getType().contentEquals("drive")) {
                params.put("driver_id", Global.currentdrive.getDriverid());
            }

            sendApiRequest(params);
        }
        if (id == R.id.cancel) {
            // Only shows the warning dialog built by CancelAlert.
            CancelAlert("Warning", "If you cancel this drive, you will be deducted 5 kr", this);
        }

        if (id == R.id.message) {

            JSONObject chatData = new JSONObject();
            try {
                // The chat partner is the other party. When the current user owns the record, they
                // chat with the driver; otherwise, with the owner.
                if (Global.currentdrive.getOwnerid().contentEquals(Global.getCurrentUserData(DriverOfferSingleActivity.this, "id", false))) {
                    chatData.put("chatwithid", Global.currentdrive.getDriverid());
                    chatData.put("chatwithusername", Global.currentdrive.getDriverusername());
                } else {
                    chatData.put("chatwithid", Global.currentdrive.getOwnerid());
                    chatData.put("chatwithusername", Global.currentdrive.getDriveownerusername());
                }
                goToClassWithData(this, ChatActivity.class, chatData);
            } catch (JSONException e) {
                // JSONObject.put only throws for invalid values such as NaN; here the exception is
                // just printed and no chat opens.
                e.printStackTrace();
            }
        }


        if (id == R.id.redeem_action) {
            HashMap<String, String> params = new HashMap<>();
            params.put("type", "redeemcode");
            // Sends the driver id, the code typed into enter_code, the record id and, for drive
            // offers, the offer id.
            params.put("id", Global.currentdrive.getDriverid());
            params.put("code", code);
            params.put("drive_id", Global.currentdrive.getId());
            if (Global.currentdrive.getType().contentEquals("driveoffer"))
                params.put("offerid", Global.currentdrive.getOfferId());
            sendApiRequest(params);
        }


    }

    /**
     * Builds a cancelable dialog from the given context whose negative button, labelled with
     * cancel_txt, only dismisses it.
     */
    public void CancelAlert(String title, String message, Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.setNegativeButton(getString(R.string.cancel_txt),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        dialog.create().show();

    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Global.MenusView acts on the chosen item id, then the drawer is closed; returning true
        // marks the item as handled.
        Global.MenusView(id, this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;

    }

    /**
     * Keeps the code field in step with enter_code and chooses between redeem_action and cancel
     * from whether the field is empty.
     */
    private class InputValidator implements TextWatcher {
        public void onTextChanged(CharSequence cs, int start, int before, int count) {

            // The length check is on the raw text, so "  " counts as non-empty and shows
            // redeem_action while code becomes "". Typing " 1234 " stores "1234".
            if (cs.toString().length() > 0) {
                redeem_action.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.GONE);
                code = cs.toString().trim();
            } else {
                redeem_action.setVisibility(View.GONE);
                cancel.setVisibility(View.VISIBLE);
            }
        }

        public void afterTextChanged(Editable ed) {
        }

        public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
        }
    }

    //All Api request Calls
    void sendApiRequest(Map<String, String> params) {
        // Gson turns the map into a JSON object tree, the request runs on the io scheduler, and
        // results come back on the main thread. The loader appears on subscribe and is stopped on
        // completion; errors go to parseCommError with rootView.
        Disposable mDisposable = ApiClient.getApi().normalapi(new Gson().toJsonTree(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> loader(this, getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(
                        result -> apiResponse(result),
                        e -> parseCommError(this, e, rootView)
                );
        // Adding the subscription here is what lets onDestroy dispose an in-flight request.
        mCompositeDisposable.add(mDisposable);
    }


    private void apiResponse(JsonElement result) {
        try {
            // The Gson element is turned into an org.json object by serializing it to a string and
            // parsing it again. Any missing key throws JSONException, which the catch below only
            // logs.
            JSONObject json = new JSONObject(result.toString());
            if (json.getString("type").contentEquals("redeemcode")) {
                if (json.getString("response").contentEquals("true")) {
                    // The new balance is saved into the stored user data before the thank-you
                    // screen opens with the full reply.
                    Global.UpdateCurrentUserData(this, "balance", json.getString("balance"));
                    Global.goToClassWithData(this, ThankYouActivity.class, json);
                } else {
                    Global.AlertDialog("Oops!", json.getString("message"), this);
                }
            } else if (json.getString("type").contentEquals("updatedrives")) {
                if (json.getString("response").contentEquals("accepted")) {
                    // Each updatedrives reply swaps the accept and reject buttons for the matching
                    // status marker, then the screen closes whatever the response was.
                    accepted.setVisibility(View.VISIBLE);
                    accept.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                } else if (json.getString("response").contentEquals("reject")) {
                    rejected.setVisibility(View.VISIBLE);
                    accept.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                } else if (json.getString("response").contentEquals("cancel")) {
                    // The cancel button is only relabelled and disabled when msg is "success"; the
                    // other buttons are hidden in either case.
                    if (json.getString("msg").contentEquals("success")) {
                        cancel.setText("Cancelled");
                        cancel.setEnabled(false);
                    }

                    message.setVisibility(View.GONE);
                    enter_code.setVisibility(View.GONE);
                    accept.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                }
                this.finish();
                itemsSummaryAdapter.notifyDataSetChanged();

            } else if (json.getString("type").contentEquals("checkoffer")) {
                // A "true" reply means this user already has a pending request on the drive; any
                // other reply lets them go on to PostTypeActivity.
                if (json.getString("response").contentEquals("true")) {
                    Global.AlertDialog("", "You have already sent a request to this driver to drive your package, Please wait for the response", this);
                } else {
                    goToClass(this, PostTypeActivity.class);
                }
            } else {

                // For any other reply type, "success" opens the thank-you screen and "exists"
                // warns that a request is already pending; other responses do nothing.
                if (json.getString("response").contentEquals("success")) {
                    Global.goToClassWithData(this, ThankYouActivity.class, json);

                } else if (json.getString("response").contentEquals("exists")) {
                    Global.AlertDialog("Waiting Approval", "You have already requested to drive this package, kindly wait for the drive owner approval", this);
                }

            }

        } catch (Exception e) {
            Timber.e(e.toString());
        }

    }

    @Override
    protected void onDestroy() {
        // Disposing pending requests stops their callbacks from touching views after the activity
        // is destroyed.
        mCompositeDisposable.clear();
        super.onDestroy();
    }
}
