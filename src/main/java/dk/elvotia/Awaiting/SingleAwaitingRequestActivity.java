/*
 * Shows one awaiting drive request and lets the user act on it. onCreate inflates the layout and
 * binds rootView and the map button. init then sets up the toolbar and drawer, and initviews finds
 * the remaining views before viewsettings fills them from Global.currentdrive and writes the
 * profile type and profile owner back into it. Clicks build a string map that sendApiRequest posts
 * as JSON off the main thread, and apiResponse handles "updatedrives" replies on the main thread.
 * The typed redeem code passes through the code field, which InputValidator sets and the redeem
 * click reads.
 */
package dk.elvotia.Awaiting;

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
import dk.elvotia.ChatActivity;
import dk.elvotia.R;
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
 * Screen for one awaiting drive request. Every view reads the shared Global.currentdrive, so it
 * must be set before this activity starts. Accept, reject, cancel and redeem post to the server.
 */
public class SingleAwaitingRequestActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,View.OnClickListener{

    /**
     * Only rootView and btnViewInMap are filled by ButterKnife. rootView is handed to
     * Global.parseCommError when a request fails, and every other view field below is looked up by
     * hand in initviews.
     */
    @BindView(R.id.rootView)
    LinearLayout rootView;
    TextView post_driven_single_username,post_driven_single_from_to,post_driven_single_date,
            enter_code,redeem_code,redeem_action,message,servicefee,post_driven_note,summary_total_price;
    Button accept,reject,cancel,choose_btn,rejected,accepted;
    @BindView(R.id.btnViewInMap)
    Button btnViewInMap;
    LinearLayout noteslayout,servicefeelayout;
    RatingBar post_driven_single_ratings;
    CircleImageView single_post_driven_profile_img;
    /**
     * Holds the trimmed redeem code from the last non-empty edit of enter_code, and stays "" until
     * the user types.
     */
    String code = "";
    ItemsSummaryAdapter itemsSummaryAdapter;
    RecyclerView recyclerView;
    /**
     * Holds every in-flight request subscription so onDestroy can cancel them together.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page "+this.getLocalClassName());
        // The layout must be inflated before ButterKnife.bind, which looks up rootView and
        // btnViewInMap in it and throws if either id is missing.
        setContentView(R.layout.single_post_driven);
        ButterKnife.bind(this);
        init();
    }

    @OnClick(R.id.btnViewInMap)
    public void gotoMap() {
        Timber.v("  btnViewInMap");
        // Hands the drive's map URL to whatever app handles ACTION_VIEW for it.
        startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(Global.currentdrive.getMapUrl())));
    }

    private void init(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // The home arrow enabled here is handled in onOptionsItemSelected, where it finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        NavigationView navView =  findViewById(R.id.nav_view);
        View headerView = navView.getHeaderView(0);

        TextView txtusername =  headerView.findViewById(R.id.drawer_username);

        ImageView settings_icon =  headerView.findViewById(R.id.settings_icon);
        settings_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.goToClass(SingleAwaitingRequestActivity.this, SettingsActivity.class);
            }
        });

        ImageView person_photo =  headerView.findViewById(R.id.person_photo);
        // The stored full name is parsed as HTML, so markup or entities in it show as formatted
        // text rather than raw tags.
        txtusername.setText(Html.fromHtml( Global.getCurrentUserData(SingleAwaitingRequestActivity.this,"whole_name",false)));
        Menu m = navView.getMenu();
        Global.CheckMenus(m,this);
        // Only titles of submenu items get the bold span, covering the whole title; top-level item
        // titles are left as they are.
        for (int i=0;i<m.size();i++) {
            MenuItem mi = m.getItem(i);
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu!=null && subMenu.size() >0 ) {
                for (int j=0; j <subMenu.size();j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    SpannableString spanString = new SpannableString(subMenuItem.getTitle());
                    spanString.setSpan(Global.fontSpan(Global.customFont(getBaseContext(), "open_bold")), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subMenuItem.setTitle(spanString);
                }
            }
        }
        navView.setNavigationItemSelectedListener(this);
        initviews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            // finish is followed by the super call, which still gets to see the same item.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initviews(){
        single_post_driven_profile_img = findViewById(R.id.single_post_driven_profile_img);
        single_post_driven_profile_img.setOnClickListener(this);
        post_driven_single_username =  findViewById(R.id.post_driven_single_username);
        post_driven_single_username.setOnClickListener(this);
        post_driven_single_from_to =  findViewById(R.id.post_driven_single_from_to);
        post_driven_single_date =  findViewById(R.id.post_driven_single_date);
        summary_total_price = findViewById(R.id.summary_total_price);

        servicefee = findViewById(R.id.servicefee);
        // The service fee is filled in for every user, but viewsettings later hides its row when
        // the current user is not the drive's owner.
        servicefee.setText(Global.currentdrive.getservicefee());
        noteslayout =  findViewById(R.id.noteslayout);
        redeem_code = findViewById(R.id.redeem_code);
        enter_code =  findViewById(R.id.enter_code);
        redeem_action = findViewById(R.id.redeem_action);
        servicefeelayout =findViewById(R.id.servicefeelayout);
        message = findViewById(R.id.message);
        cancel = findViewById(R.id.cancel);
        rejected = findViewById(R.id.rejected);
        reject =  findViewById(R.id.reject);
        accepted =  findViewById(R.id.accepted);
        accept = findViewById(R.id.accept);
        choose_btn = findViewById(R.id.choose_btn);
        cancel.setOnClickListener(this);
        choose_btn.setOnClickListener(this);
        accept.setOnClickListener(this);
        rejected.setOnClickListener(this);
        redeem_action.setOnClickListener(this);
        message.setOnClickListener(this);
        // Typing in enter_code switches between the redeem and cancel buttons; see InputValidator.
        enter_code.addTextChangedListener(new InputValidator());
        reject.setOnClickListener(this);
        post_driven_single_ratings =  findViewById(R.id.post_driven_single_ratings);
        post_driven_note =  findViewById(R.id.post_driven_note);
        recyclerView =  findViewById(R.id.itemsordered);
        // Must run after every findViewById above, because it writes into those views.
        viewsettings();
    }

    private void viewsettings(){
        post_driven_single_username.setTypeface( Global.customFont(this,"open_bold"));
        post_driven_single_from_to.setTypeface( Global.customFont(this,"open_bold"));
        post_driven_single_date.setTypeface( Global.customFont(this,"open_regular"));
        post_driven_single_from_to.setText(
                getResources().getString(R.string.from_txt)+" "+Global.currentdrive.getFrom()+" "
                        +getResources().getString(R.string.totxt)+" "+Global.currentdrive.getTo());
        post_driven_single_date.setText(getResources().getString(R.string.datetxt)+": "+Global.currentdrive.getTime());
        // An empty notes string hides the notes row. The text is still set, so the row would show
        // the same value if made visible.
        if (Global.currentdrive.getNotes().contentEquals("")){
            noteslayout.setVisibility(View.GONE);
        }
        post_driven_note.setText(Global.currentdrive.getNotes());

        // The role decides whose name and profile are shown. The owner sees the driver, and anyone
        // else sees the owner. The chosen type and id are stored on the shared drive object, so
        // they are set before the name or image click can open ProfileViewActivity.
        if( Global.getCurrentUserData(this,"id",false).contentEquals(Global.currentdrive.getOwnerid())) {
            post_driven_single_username.setText(getResources().getString(R.string.drivertxt)+": "+Html.fromHtml(Global.currentdrive.getDriverusername()));
            Global.currentdrive.setProfileType("driver");
            Global.currentdrive.setProfileOwnerID(Global.currentdrive.getDriverid());
            Timber.v(Global.currentdrive.getType());
        }else{
            post_driven_single_username.setText(getResources().getString(R.string.ownertxt)+": "+Html.fromHtml(Global.currentdrive.getDriveownerusername()));
            Global.currentdrive.setProfileType("owner");
            Global.currentdrive.setProfileOwnerID(Global.currentdrive.getOwnerid());
            servicefeelayout.setVisibility(View.GONE);
        }
        // Only "driveoffer" (driver's photo) and "orderddelivery" (owner's photo) load an image
        // and total price here. Any other type keeps the layout's default image and price text. A
        // failed load falls back to the profile drawable.
        if(Global.currentdrive.getType().contentEquals("driveoffer")) {

            Picasso.get()
                    .load(Global.SERVER_IMAGE_URL+"profile/"+Global.currentdrive.getDriverid()+".jpg")
                    .error(getResources().getDrawable(R.drawable.profile))
                    .into(single_post_driven_profile_img);
            summary_total_price.setText(Global.currentdrive.getBookedTotal()+" kr");
        }
        if(Global.currentdrive.getType().contentEquals("orderddelivery")){

            Picasso.get()
                    .load(Global.SERVER_IMAGE_URL+"profile/"+Global.currentdrive.getOwnerid()+".jpg")
                    .error(getResources().getDrawable(R.drawable.profile))
                    .into(single_post_driven_profile_img);
            summary_total_price.setText(Global.currentdrive.getBookedTotal()+" kr");
        }
        // The booked summary is listed as given, in a vertical list.
        itemsSummaryAdapter =  new ItemsSummaryAdapter(Global.currentdrive.getBookedSummary(),this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(itemsSummaryAdapter);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The photo and the name lead to the same profile screen, whose target was chosen in
        // viewsettings.
        if (id==R.id.single_post_driven_profile_img || id==R.id.post_driven_single_username){
            Global.goToClass(SingleAwaitingRequestActivity.this, ProfileViewActivity.class);
        }
        if (id==R.id.accept){
            Map<String, String> request_data = new HashMap<>();
            request_data.put("type", "updatedrives");
            request_data.put("action", "accepted");
            request_data.put("userid",Global.getCurrentUserData(SingleAwaitingRequestActivity.this,"id",false));
            // Accept and cancel send getDriveid as drive_id, while reject and redeem send getId.
            request_data.put("drive_id", Global.currentdrive.getDriveid());
            // "orderoffer" and "driveoffer" add offerid. Because of the else, only
            // "orderddelivery" reaches the branch that adds driver_id, and other types send
            // neither key.
            if(Global.currentdrive.getType().contentEquals("orderoffer") || Global.currentdrive.getType().contentEquals("driveoffer")){
                request_data.put("offerid", Global.currentdrive.getOfferId());
            }else
            if(Global.currentdrive.getType().contentEquals("orderoffer") || Global.currentdrive.getType().contentEquals("orderddelivery")){
                request_data.put("driver_id", Global.currentdrive.getDriverid());
            }
            sendApiRequest(request_data);
        }
        if (id==R.id.reject){
            Map<String, String> request_data = new HashMap<>();
            request_data.put("type", "updatedrives");
            request_data.put("action", "reject");
            request_data.put("userid",Global.getCurrentUserData(SingleAwaitingRequestActivity.this,"id",false));
            request_data.put("drive_id", Global.currentdrive.getId());
            // Reject checks its own type names: "offer" and "driveoffer" add offerid, and "drive"
            // adds driver_id.
            if(Global.currentdrive.getType().contentEquals("offer")|| Global.currentdrive.getType().contentEquals("driveoffer")){
                request_data.put("offerid", Global.currentdrive.getOfferId());
            }else
            if(Global.currentdrive.getType().contentEquals("drive")){
                request_data.put("driver_id", Global.currentdrive.getDriverid());
            }
            sendApiRequest(request_data);
        }

        if (id==R.id.message){
            JSONObject profiledata = new JSONObject();
            try {
                // The chat partner is always the other party. The owner chats with the driver, and
                // anyone else chats with the owner.
                if (Global.currentdrive.getOwnerid().contentEquals(Global.getCurrentUserData(SingleAwaitingRequestActivity.this,"id",false))){
                    profiledata.put("chatwithid", Global.currentdrive.getDriverid());
                    profiledata.put("chatwithusername", Global.currentdrive.getDriverusername());
                }else{
                    profiledata.put("chatwithid", Global.currentdrive.getOwnerid());
                    profiledata.put("chatwithusername", Global.currentdrive.getDriveownerusername());
                }
                Global.goToClassWithData(SingleAwaitingRequestActivity.this, ChatActivity.class,profiledata);
            } catch (JSONException e) {
                e.printStackTrace();
                Timber.v(e.getMessage()+" ");
            }
        }
        if (id == R.id.redeem_action){
            Map<String, String> request_data = new HashMap<>();
            request_data.put("type","redeemcode");
            // The driver's id is sent under "id", not "userid", together with the code last
            // captured by InputValidator.
            request_data.put("id",Global.currentdrive.getDriverid());
            request_data.put("code",code);
            request_data.put("drive_id", Global.currentdrive.getId());
            // Only "driveoffer" adds offerid to a redeem request.
            if(Global.currentdrive.getType().contentEquals("driveoffer")){
                request_data.put("offerid", Global.currentdrive.getOfferId());
            }
            sendApiRequest(request_data);
        }
        // Withdraws the request: "updatedrives" with action "cancel". offerid is added for the
        // two offer types.
        if (id == R.id.cancel){
            Map<String, String> request_data = new HashMap<>();
            request_data.put("type", "updatedrives");
            request_data.put("action", "cancel");
            request_data.put("userid",Global.getCurrentUserData(SingleAwaitingRequestActivity.this,"id",false));
            request_data.put("drive_id", Global.currentdrive.getDriveid());
            if(Global.currentdrive.getType().contentEquals("orderoffer") || Global.currentdrive.getType().contentEquals("driveoffer")){
                request_data.put("offerid", Global.currentdrive.getOfferId());
            }
            sendApiRequest(request_data);
        }
    }

    /**
     * Watches enter_code so that redeem and cancel are never both offered. A non-empty field shows
     * redeem and hides cancel, and an empty one does the reverse.
     */
    private class InputValidator implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // The length check runs before trimming, so "  " still shows redeem while setting code
            // to "". Typing "AB12 " sets code to "AB12".
            if (s.toString().length() > 0) {
                redeem_action.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.GONE);
                code = s.toString().trim();
                Timber.v(s.toString());
            }else{
                redeem_action.setVisibility(View.GONE);
                cancel.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Navigation for the chosen id is delegated to Global.MenusView. The drawer then closes
        // from the start edge, and returning true marks the item as handled.
        Global.MenusView(item.getItemId(),this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    void sendApiRequest(Map<String, String> request_data) {
        // Gson turns the map into a flat JSON object, for example
        // {"type":"updatedrives","action":"cancel","userid":...,"drive_id":...}. The call runs on
        // the io scheduler and delivers on the main thread, so apiResponse may touch views. The
        // loader is shown on subscribe and stopped on completion, and errors go to
        // Global.parseCommError together with rootView.
        Disposable disposable = ApiClient.getApi()
                .normalapi(new Gson().toJsonTree(request_data))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(it -> Global.loader(SingleAwaitingRequestActivity.this, getString(R.string.loading)))
                .doOnComplete(() -> Global.stoploader())
                .subscribe(
                        (jsonElement) -> apiResponse(jsonElement),
                        (throwable) -> Global.parseCommError(SingleAwaitingRequestActivity.this, throwable, rootView));
        mCompositeDisposable.add(disposable);
    }

    /**
     * Only replies whose "type" is "updatedrives" change the screen, and each of them ends by
     * finishing the activity. Other replies, such as a redeem response, leave the screen open. A
     * missing "type", "response" or "msg" key throws JSONException, which is only logged.
     */
    private void apiResponse( JsonElement response) {
        try {
            JSONObject jsonObject = new JSONObject(response.toString());
            if (jsonObject.getString("type").contentEquals("updatedrives")) {
                if (jsonObject.getString("response").contentEquals("accepted")){
                    accepted.setVisibility(View.VISIBLE);
                    accept.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                }else
                if (jsonObject.getString("response").equals("reject")){
                    rejected.setVisibility(View.VISIBLE);
                    accept.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                }else
                if (jsonObject.getString("response").contentEquals("cancel")){
                    // The cancel button shows the cancelled text and is disabled only when "msg"
                    // is "success". The other views are hidden either way.
                    if(jsonObject.getString("msg").contentEquals("success")) {
                        cancel.setText(getResources().getString(R.string.cancelledtxt));
                        cancel.setEnabled(false);
                    }
                    message.setVisibility(View.GONE);
                    enter_code.setVisibility(View.GONE);
                    accept.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                }
                finish();
            }
        } catch (JSONException e) {
            Timber.e(e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing the pending requests stops their callbacks from reaching views after
        // destruction.
        mCompositeDisposable.clear();
        super.onDestroy();
    }
}
