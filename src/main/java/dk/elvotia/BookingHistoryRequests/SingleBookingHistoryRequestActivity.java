/*
 * Shows one booking from the booking history, held in Global.currentdrive, and lets the signed-in
 * user open the map, chat, view a profile, copy or redeem a delivery code, or cancel the booking.
 * Setup runs in a chain: onCreate calls init for the toolbar and drawer, init calls initviews to
 * find views and attach listeners, and initviews calls viewsettings to fill them in and set what
 * is visible. Each user action builds a request map and hands it to sendApiRequest, which posts it
 * through ApiClient and passes the reply to apiResponse; that method updates the views and balance
 * and can send a follow-up notify request the same way. Global.currentdrive must be set before
 * this screen starts. The code field is written by InputValidator and read when the redeem request
 * is built.
 */
package dk.elvotia.BookingHistoryRequests;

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

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acts as the click listener for most of its own views and as the drawer's item listener, so
 * onClick and onNavigationItemSelected receive those events.
 */
public class SingleBookingHistoryRequestActivity extends AppCompatActivity implements  View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
    CircleImageView single_post_driven_profile_img;
    TextView post_driven_single_date,post_driven_single_username,post_driven_single_from_to,post_driven_note,redeem_code,servicefee,enter_code,redeem_action,message;
    Button rejected,accepted,reject,accept,cancel,choose_btn;
    /**
     * Holds the trimmed text typed into enter_code and is sent as "code" in the redeem request. It
     * changes only while the field is non-empty, so clearing the field keeps the last typed value;
     * it stays empty until the user types.
     */
    String code = "";
    LinearLayout noteslayout,servicefeelayout;
    @BindView(R.id.btnViewInMap) Button btnViewInMap;
    /**
     * Opens the booking's map URL with ACTION_VIEW, so any installed app that handles that URI
     * shows it. The button and this handler are wired by the ButterKnife.bind call in onCreate.
     */
    @OnClick(R.id.btnViewInMap) public  void gotoMap() {
        Intent mapIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(Global.currentdrive.getMapUrl()));

        startActivity(mapIntent);
    }
    /**
     * Used as the anchor view passed to Global.parseCommError when a request fails.
     */
    @BindView(R.id.rootView) LinearLayout rootView;
    TextView summary_total_price;

    /**
     * Created in viewsettings during onCreate, which runs before onResume, so it is set by the
     * time onResume calls it.
     */
    ItemsSummaryAdapter itemsSummaryAdapter;
    RecyclerView recyclerView;
    RatingBar post_driven_single_ratings;
    /**
     * Every subscription made in sendApiRequest is added here so that onDestroy can dispose of any
     * that are still running.
     */
    final private CompositeDisposable mCompositeDisposable = new CompositeDisposable();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page "+this.getLocalClassName());
        // The layout must be inflated before ButterKnife.bind and the findViewById calls, because
        // both look up views in it.
        setContentView(R.layout.single_post_driven);
        ButterKnife.bind(this);
        init();

    }
    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // getSupportActionBar returns the toolbar only after it has been set as the action bar
        // here.
        setSupportActionBar(toolbar);

        // Enabling Up / Back navigation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Header index 0 holds the drawer's username, settings icon and photo.
        View hView =  navigationView.getHeaderView(0);


        TextView nav_user = hView.findViewById(R.id.drawer_username);
        ImageView settings_icon = hView.findViewById(R.id.settings_icon);
        settings_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Global.goToClass(SingleBookingHistoryRequestActivity.this,SettingsActivity.class);
            }
        });
        ImageView profile = hView.findViewById(R.id.person_photo);
        // The photo URL is the server image base, then "profile/", the user's id and ".jpg". If
        // loading fails, the default profile drawable is shown.
        Picasso.get().load(Global.SERVER_IMAGE_URL+"profile/"+Global.getCurrentUserData(this,"id",false)+".jpg")
                .error(getResources().getDrawable(R.drawable.profile))
                .into(profile);
        String wholeName =Global.getCurrentUserData(this,"whole_name",false);
        // Parsed as HTML so that names stored with HTML entities show as plain text.
        nav_user.setText(Html.fromHtml(wholeName));

        Menu menu = navigationView.getMenu();
        Global.CheckMenus(menu,this);
        // After Global.CheckMenus runs, only items that have a non-empty submenu are visited. Each
        // submenu title gets a bold font span over its whole length, from 0 to length.
        for (int h = 0; h < menu.size(); h++) {
            SubMenu sMenu = menu.getItem(h).getSubMenu();
            if (sMenu != null && sMenu.size() > 0) {
                for (int j = 0; j < sMenu.size(); j++) {
                    MenuItem mi = sMenu.getItem(j);
                    SpannableString mNewTitle = new SpannableString(mi.getTitle());
                    mNewTitle.setSpan( Global.fontSpan(Global.customFont(getBaseContext(), "open_bold")), 0 , mNewTitle.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mi.setTitle(mNewTitle);
                }
            }
        }

        navigationView.setNavigationItemSelectedListener(this);

        // Runs after the drawer is set up; it also triggers viewsettings at its end.
        initviews();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes this screen
        if (item.getItemId() == android.R.id.home) {
            // finish closes the screen, and the call still falls through to the superclass
            // handler.
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
    private void initviews() {
        single_post_driven_profile_img = findViewById(R.id.single_post_driven_profile_img);
        single_post_driven_profile_img.setOnClickListener(this);
        post_driven_single_username = findViewById(R.id.post_driven_single_username);
        post_driven_single_username.setOnClickListener(this);
        post_driven_single_from_to = findViewById(R.id.post_driven_single_from_to);
        servicefee = findViewById(R.id.servicefee);
        // The service fee is filled in for every user; viewsettings later hides its section when
        // the viewer is not the owner.
        servicefee.setText(Global.currentdrive.getservicefee());

        post_driven_single_date = findViewById(R.id.post_driven_single_date);
        summary_total_price = findViewById(R.id.summary_total_price);
        noteslayout = findViewById(R.id.noteslayout);
        redeem_code = findViewById(R.id.redeem_code);
        redeem_code.setOnClickListener(this);
        enter_code = findViewById(R.id.enter_code);
        redeem_action = findViewById(R.id.redeem_action);
        message = findViewById(R.id.message);
        cancel = findViewById(R.id.cancel);

        servicefeelayout = findViewById(R.id.servicefeelayout);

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
        // InputValidator swaps the redeem and cancel buttons as the user types a code.
        enter_code.addTextChangedListener(new InputValidator());
        reject.setOnClickListener(this);

        post_driven_single_ratings = findViewById(R.id.post_driven_single_ratings);
        post_driven_note = findViewById(R.id.post_driven_note);
        recyclerView = findViewById(R.id.itemsordered);

        // Needs every view found above, because it reads or hides all of them.
        viewsettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the item list each time the screen comes back to the front, for example after
        // returning from chat or a profile.
        itemsSummaryAdapter.notifyDataSetChanged();
    }
    /**
     * Fills the views in layers, and each later block overwrites what earlier ones set. The
     * booking type sets the rating and photo first. The viewer's role then sets the name, price
     * and photo again. The orderoffer rating comes next. The status checks run last, so a
     * delivered, cancelled or rejected booking hides its actions whatever the role.
     */
    private void viewsettings() {
        post_driven_single_username.setTypeface(Global.customFont(this,"open_bold"));
        post_driven_single_from_to.setTypeface(Global.customFont(this,"open_bold"));
        post_driven_single_date.setTypeface(Global.customFont(this,"open_regular"));
        post_driven_single_from_to.setText(getResources().getString(R.string.fromtxt)+" "+Global.currentdrive.getFrom() + " "+getResources().getString(R.string.totxt)+" "+Global.currentdrive.getTo() );
        post_driven_single_date.setText(getResources().getString(R.string.datetxt)+": "+Global.currentdrive.getTime());

        // With empty notes, the notes section is hidden, but the text is still set just below.
        if(Global.currentdrive.getNotes().contentEquals("")) {
            noteslayout.setVisibility(View.GONE);
        }


        post_driven_note.setText(Global.currentdrive.getNotes());
        Timber.v(Global.currentdrive.getType()+" "+Global.currentdrive.getBookedTotal());
        if(Global.currentdrive.getType().contentEquals("orderoffer")){}

        if(Global.currentdrive.getType().contentEquals("driveoffer"))
         {  if(!Global.currentdrive.getSenderRatings().contentEquals("")){
                // The rating string is parsed only when it is non-empty. A non-numeric value makes
                // Float.parseFloat throw.
                post_driven_single_ratings.setRating(Float.parseFloat(Global.currentdrive.getSenderRatings()));
             }
            Picasso.get().load(Global.SERVER_IMAGE_URL+"profile/"+Global.currentdrive.getOwnerid()+".jpg").error(getResources().getDrawable(R.drawable.profile)).into(single_post_driven_profile_img);
         }
        if(Global.currentdrive.getType().contentEquals("orderddelivery")) {
            if(!Global.currentdrive.getDriverRatings().contentEquals("")){
                post_driven_single_ratings.setRating(Float.parseFloat(Global.currentdrive.getDriverRatings()));
            }

            // For an orderddelivery booking, the owner sees the driver's photo and everyone else
            // sees the owner's.
            if(Global.getCurrentUserData(this,"id",false).contentEquals(Global.currentdrive.getOwnerid())){
                Picasso.get().load(Global.SERVER_IMAGE_URL+"profile/"+Global.currentdrive.getDriverid()+".jpg").error(getResources().getDrawable(R.drawable.profile)).into(single_post_driven_profile_img);

            }else{
                Picasso.get().load(Global.SERVER_IMAGE_URL+"profile/"+Global.currentdrive.getOwnerid()+".jpg").error(getResources().getDrawable(R.drawable.profile)).into(single_post_driven_profile_img);

            }
        }

        // The list shows the booked summary of the current booking.
        itemsSummaryAdapter = new ItemsSummaryAdapter( Global.currentdrive.getBookedSummary(), this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(itemsSummaryAdapter);

        if (Global.currentdrive.getDriverid().contentEquals(Global.getCurrentUserData(this,"id",false))) {


        }
        // If the signed-in user's id equals the owner id, the counterpart is the driver.
        // profileType and profileOwnerID are written to the shared Global.currentdrive here,
        // before onClick can open the profile screen. The owner sees the delivery id as a tappable
        // code and the items total. Anyone else sees the code entry box and the booked total, and
        // no service fee.
        if(Global.getCurrentUserData(this,"id",false).contentEquals(Global.currentdrive.getOwnerid())){
            post_driven_single_username.setText(getResources().getString(R.string.drivertxt)+": "+Html.fromHtml(Global.currentdrive.getDriverusername()));
            Global.currentdrive.setProfileType("driver");
            Global.currentdrive.setProfileOwnerID(Global.currentdrive.getDriverid());

            redeem_code.setVisibility(View.VISIBLE);
            redeem_code.setText(Global.currentdrive.getDeliveryId());
            // For example, an items total of "150" shows as "150 kr".
            summary_total_price.setText(Global.currentdrive.getItemsTotal()+" kr");

            Picasso.get().load(Global.SERVER_IMAGE_URL+"profile/"+Global.currentdrive.getDriverid()+".jpg").error(getResources().getDrawable(R.drawable.profile)).into(single_post_driven_profile_img);

        }else{
            post_driven_single_username.setText(getResources().getString(R.string.ownertxt)+": "+Html.fromHtml(Global.currentdrive.getDriveownerusername()));
            Global.currentdrive.setProfileType("owner");
            Global.currentdrive.setProfileOwnerID(Global.currentdrive.getOwnerid());
            servicefeelayout.setVisibility(View.GONE);
            enter_code.setVisibility(View.VISIBLE);
            redeem_code.setVisibility(View.GONE);
            summary_total_price.setText(Global.currentdrive.getBookedTotal()+" kr");

            Picasso.get().load(Global.SERVER_IMAGE_URL+"profile/"+Global.currentdrive.getOwnerid()+".jpg").error(getResources().getDrawable(R.drawable.profile)).into(single_post_driven_profile_img);
        }

        // For an orderoffer booking with a non-empty driver rating, a viewer who is not the driver
        // also gets the booked total written to the price again.
        if(Global.currentdrive.getType().contentEquals("orderoffer")){
            if(!Global.currentdrive.getDriverRatings().equals("")){
                if(Global.getCurrentUserData(this,"id",false).contentEquals(Global.currentdrive.getDriverid())){
                    if(!Global.currentdrive.getSenderRatings().contentEquals("")){
                        post_driven_single_ratings.setRating(Float.parseFloat(Global.currentdrive.getDriverRatings()));
                    }
                }else{
                    summary_total_price.setText(Global.currentdrive.getBookedTotal()+" kr");
                    if(!Global.currentdrive.getDriverRatings().contentEquals("")){
                        post_driven_single_ratings.setRating(Float.parseFloat(Global.currentdrive.getDriverRatings()));
                    }
                }
            }

 		  }

        // Cancel and message are shown by default; the status checks below may hide them again.
        cancel.setVisibility(View.VISIBLE);
        message.setVisibility(View.VISIBLE);


        // When delivered, redeem_code is reused as a label showing the delivered text. Its click
        // listener stays, so tapping it still copies the delivery id.
        if(Global.currentdrive.getDrivestatus().contentEquals("delivered") || Global.currentdrive.getOfferStatus().contentEquals("delivered")){
            redeem_code.setVisibility(View.VISIBLE);
            enter_code.setVisibility(View.GONE);
            redeem_code.setText(getResources().getString(R.string.deliveredtxt));

            cancel.setVisibility(View.GONE);
            message.setVisibility(View.GONE);

        }

        // When cancelled, the cancel button becomes a label that cannot be clicked.
        if(Global.currentdrive.getDrivestatus().contentEquals("cancelled") || Global.currentdrive.getOfferStatus().contentEquals("cancelled")){
            redeem_code.setVisibility(View.GONE);
            enter_code.setVisibility(View.GONE);
            redeem_code.setVisibility(View.GONE);
            cancel.setText(getResources().getString(R.string.cancelledtxt));
            cancel.setClickable(false);
            cancel.setVisibility(View.VISIBLE);
            message.setVisibility(View.GONE);
        }

        // The general status field is checked apart from the drive and offer statuses, so a
        // rejected booking is caught even if those two say otherwise.
        if(Global.currentdrive.getStatus().contentEquals("rejected")){
            redeem_code.setVisibility(View.GONE);
            enter_code.setVisibility(View.GONE);
            redeem_code.setVisibility(View.GONE);
            cancel.setText(getResources().getString(R.string.rejected_texted));
            cancel.setClickable(false);
            cancel.setVisibility(View.VISIBLE);
            message.setVisibility(View.GONE);
        }
        // The second setText in this block replaces the rejected text, so the label ends up
        // reading cancelled.
        if(Global.currentdrive.getStatus().contentEquals("cancelled")){
            redeem_code.setVisibility(View.GONE);
            enter_code.setVisibility(View.GONE);
            redeem_code.setVisibility(View.GONE);
            cancel.setText(getResources().getString(R.string.rejected_texted));
            cancel.setClickable(false);
            cancel.setVisibility(View.VISIBLE);
            message.setVisibility(View.GONE);
            cancel.setText(getResources().getString(R.string.cancelledtxt));

        }
    }

    @Override
    public void onClick( View view) {
        // The checks below are separate ifs on the clicked view's id, and each id matches at most
        // one of them.
        int id = view.getId();
        if (id == R.id.redeem_code) {

            // Copies the delivery id to the clipboard so the owner can pass it on.
            Global.setClipboard(this,Global.currentdrive.getDeliveryId());
        }
        if (id == R.id.single_post_driven_profile_img || id == R.id.post_driven_single_username) {

            // The profile shown depends on the profileType and profileOwnerID that viewsettings
            // stored.
            Global.goToClass(this,ProfileViewActivity.class);
        }
        if (id == R.id.message) {
            // Builds the chat target from the counterpart: the owner chats with the driver, and
            // anyone else chats with the owner. The JSON is handed to ChatActivity through
            // Global.goToClassWithData.
            JSONObject json = new JSONObject();
            try {
                if(Global.currentdrive.getOwnerid().contentEquals(Global.getCurrentUserData(this,"id",false))){
                    json.put("chatwithid", Global.currentdrive.getDriverid());
                    json.put("chatwithusername", Global.currentdrive.getDriverusername());

                }else{
                    json.put("chatwithid", Global.currentdrive.getOwnerid());
                    json.put("chatwithusername", Global.currentdrive.getDriveownerusername());

                }
                Global.goToClassWithData(this, ChatActivity.class,json);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (id == R.id.redeem_action) {
            // The redeem request carries the driver id, the typed code and the drive id.
            // driveoffer and orderoffer bookings also send the offer id. The reply is handled by
            // the redeemcode branch of apiResponse.
            Map<String, String> bodyData = new HashMap<>();
            bodyData.put("type", "redeemcode");
            bodyData.put("id", Global.currentdrive.getDriverid());
            bodyData.put("code", code);
            bodyData.put("drive_id", Global.currentdrive.getDriveid());

            if(Global.currentdrive.getType().contentEquals("driveoffer") || Global.currentdrive.getType().contentEquals("orderoffer")){
                bodyData.put("offerid", Global.currentdrive.getOfferId());

            }

            sendApiRequest(bodyData);
        }


        if (id == R.id.cancel) {
            // Stays "0" for booking types other than orderoffer and orderddelivery.
            String total="0";

            if( Global.currentdrive.getType().contentEquals("orderoffer")){
                total =Global.currentdrive.getBookedTotal();
            }
            if(Global.currentdrive.getType().contentEquals("orderddelivery")) {
                total =Global.currentdrive.getItemsTotal();
            }

            // The fee rate times the total, parsed as floats and widened to double. For example, a
            // fee of "0.1" and a total of "200" give 20.0. This value is sent as "amount" if the
            // user confirms the cancellation. A non-numeric string makes the parse throw.
            double percentFee =Float.parseFloat(Global.getFee())*Float.parseFloat(total);
            // The three shares split the booked total 10/40/50. For example, 200 gives feeShare
            // 20.0, refundShare 80.0 and otherPartyShare 100.0. They are passed to cancel_desc in
            // the order otherPartyShare, refundShare, feeShare.
            Double feeShare = Double.parseDouble(Global.currentdrive.getBookedTotal())*.1;
            Double refundShare = Double.parseDouble(Global.currentdrive.getBookedTotal())*.4;
            Double otherPartyShare = Double.parseDouble(Global.currentdrive.getBookedTotal())*.5;



            // Fills the placeholders of cancel_desc in order with the three shares computed above.
            String warnings_ =String.format(getString(R.string.cancel_desc), otherPartyShare, refundShare, feeShare );


            if(Global.currentdrive.getOwnerid().equals(Global.getCurrentUserData(this,"id",false))){
                CancelAlert(getResources().getString(R.string.warningtxt),warnings_,this,percentFee);
            }else{
                CancelAlert(getResources().getString(R.string.warningtxt),warnings_,this,percentFee);
            }
        }
    }

    /**
     * Shows a confirmation dialog. Only the OK button sends the cancellation, an updatedrives
     * request with action "cancel", the given amount, the drive id and the user id. Its reply is
     * handled by the cancel branch of apiResponse. Because the dialog is cancelable, back or an
     * outside tap closes it without sending anything.
     */
    public void CancelAlert(final String title, String alertMessage, Context context, double percentFees){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(alertMessage);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(this.getString(R.string.ok), (di,i) -> {

            Map<String, Object> bodyData = new HashMap<>();
            bodyData.put("type", "updatedrives");
            bodyData.put("action", "cancel");
            bodyData.put("amount", percentFees);
            bodyData.put("drive_id", Global.currentdrive.getDriveid());
            // The user id is read through the activity itself, not the context parameter, which is
            // used only to build the dialog.
            bodyData.put("userid", Global.getCurrentUserData(this,"id",false));
            sendApiRequest(bodyData);

        });
        alertDialogBuilder.setNegativeButton(this.getString(R.string.cancel_txt),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The negative button only closes the dialog; no request is sent.
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        Global.MenusView(item.getItemId(),this);

        DrawerLayout drawer =  findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Only onTextChanged does any work; the other two callbacks are empty.
     */
    private class InputValidator implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any text at all shows the redeem button, hides cancel and stores the trimmed text.
            // For example, " 1234 " is stored as "1234", and whitespace alone is stored as "". An
            // empty field swaps the buttons back and leaves code unchanged.
            if(s.toString().length()>0){

                redeem_action.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.GONE);

                code = s.toString().trim();
            }else{
                redeem_action.setVisibility(View.GONE);
                cancel.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Writes one point through GeoFire at Global.fDbRef under the key category/id_non_position.
     * Errors reported by the completion listener are only logged.
     */
    public void geofireSave(String category,String id,String postion,double lat,double lng){
        DatabaseReference ref = Global.fDbRef;
        GeoFire geoFire = new GeoFire(ref);
        ref.keepSynced(false);
        // For example, category "drives", id "55" and position "2" give the key "drives/55_non_2".
        String place = category+"/"+id+"_non_"+postion;
        geoFire.setLocation(place, new GeoLocation(lat,lng), new GeoFire.CompletionListener() {
            @Override
            public void onComplete(String key, DatabaseError error) {
                if (error != null) {
                    Timber.v("onComplete "+error.getMessage());
                }
            }
        });
    }

    /**
     * froms is a JSON object whose key "1" holds latitude and longitude; tos holds destinations
     * keyed from "2". Each point is saved with geofireSave. Any exception, such as bad JSON, a
     * missing key or a non-numeric coordinate, is swallowed and stops the remaining points. Points
     * already saved stay saved.
     */
    private void saveItemGeofire(String post_id, String category, String froms, String tos)  {
        try{
            JSONObject fromPoints = new JSONObject(froms);
            String from_lat= new JSONObject(fromPoints.get("1").toString()).get("latitude").toString();
            String from_lng=new JSONObject(fromPoints.get("1").toString()).get("longitude").toString();
            geofireSave(category+"/",post_id,"1",Double.parseDouble(from_lat),Double.parseDouble(from_lng)); // 1 for from

            // destinations are keyed from 2 upwards
            JSONObject toPoints = new JSONObject(tos);
            // Runs once per entry, reading keys i+2, so three destinations are read as "2", "3"
            // and "4". The keys must run on with no gaps.
            for (int i = 0; i < toPoints.length(); i++) {
                String t_lat= new JSONObject(toPoints.get((i+2)+"").toString()).get("latitude").toString();
                String t_lng=new JSONObject(toPoints.get((i+2)+"").toString()).get("longitude").toString();

                geofireSave(category+"/",post_id,(i+2)+"",Double.parseDouble(t_lat),Double.parseDouble(t_lng));



            }
        }catch (Exception ex){

        }
    }

    /**
     * Gson turns the raw map into a JSON tree, which is posted with normalapi on the io scheduler;
     * results come back on the main thread. The loader shows on subscribe and stops on complete.
     * Replies go to apiResponse and errors go to Global.parseCommError with rootView as the
     * anchor.
     */
    void sendApiRequest(Map body){
        mCompositeDisposable.add(ApiClient.getApi().normalapi(new Gson().toJsonTree(body))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> Global.loader(this, getString(R.string.loading)))
                .doOnComplete(() -> Global.stoploader())
                .subscribe(json -> apiResponse(json),
                        error -> {
                            Global.parseCommError(this, error, rootView);
                        }));
    }

    @Override
    protected void onDestroy() {
        // Disposes pending requests so that their callbacks do not update views after the screen
        // is gone. This happens before super.onDestroy.
        mCompositeDisposable.clear();
        super.onDestroy();
    }

    /**
     * Routes the reply by its "type" field: updatedrives or redeemcode. Other types are ignored.
     * Any exception, including a key missing for getString, is logged and swallowed, so the views
     * stay as they were.
     */
    private void apiResponse(JsonElement json) {
        try {
            JSONObject object = new JSONObject(json.toString());

            // Prepared up front but sent only after a successful cancellation.
            Map<String, String> bodyData = new HashMap<>();
            bodyData.put("type", "notify");

            if (object.getString("type").contentEquals("updatedrives")) {

                if (object.getString("response").contentEquals("accepted")) {
                    accepted.setVisibility(View.VISIBLE);
                    accept.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                }else if (object.getString("response").contentEquals("reject")) {
                    rejected.setVisibility(View.VISIBLE);
                    accept.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                } else if (object.getString("response").contentEquals("cancel")) {
                    // Only a "success" msg updates the balance, saves the drive's from and to
                    // points under "drives", shows the alert and notifies the counterpart. Every
                    // cancel reply still hides message, enter_code, accept and reject.
                    if(object.getString("msg").contentEquals("success")){
                        cancel.setText(getResources().getString(R.string.cancelledtxt));
                        cancel.setEnabled(false);

                        Global.UpdateCurrentUserData(this,"balance", (object.getString("balance")));
                        
                        saveItemGeofire(Global.currentdrive.getDriveid(),"drives",object.getString("drive_from_town"),object.getString("drive_to_town"));
                        Global.Requestsalert("cancelled", getResources().getString(R.string.cancelalerttxt), this);
                        boolean owner = Global.currentdrive.getOwnerid().equals(Global.getCurrentUserData(this, "id", false));
                        // The notification goes to the counterpart, using the same owner test as
                        // viewsettings and onClick.
                        bodyData.put("to_id", owner ? Global.currentdrive.getDriverid() : Global.currentdrive.getOwnerid());
                        bodyData.put("from_id", Global.getCurrentUserData(this, "id", false));
                        bodyData.put("title", "Drive Cancelled");
                        bodyData.put("message", Global.getCurrentUserData(this, "username", false) + " has cancelled the drive");
                        bodyData.put("push_type", "getnotificationdata");
                        bodyData.put("drivetype", Global.currentdrive.getType());
                        bodyData.put("driveid", Global.currentdrive.getDriveid());
                        // The notify request goes through sendApiRequest again, so its reply also
                        // passes through this method.
                        sendApiRequest(bodyData);

                    }
                    message.setVisibility(View.GONE);
                    enter_code.setVisibility(View.GONE);
                    accept.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                }
            }else if (object.getString("type").contentEquals("redeemcode")) {
                // The response is compared as the string "true". On success the balance is
                // updated, the rating screen opens and this screen finishes, so back does not
                // return here. Otherwise the server's message is shown in an alert.
                if (object.getString("response").contentEquals("true")) {
                    Global.UpdateCurrentUserData(this,"balance", (object.getString("balance")));
                    Global.goToClass(this,RateBookerActivity.class);
                    finish();
                }else{
                    Global.AlertDialog("Oops!", object.getString("message"), this);
                }
            }

        } catch (Exception ex) {
            Timber.v("ff " + ex.getMessage());

        }
    }
}
