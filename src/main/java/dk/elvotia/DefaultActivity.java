/*
 * Home screen activity. On creation it reads the fee and API values once from the "default"
 * database node into Global, sets up the navigation drawer and two entry buttons, and asks the
 * server for the user's balance. Every server call goes through sendApiRequest, whose
 * subscriptions share one CompositeDisposable that is cleared in onDestroy; apiResponse then acts
 * on each reply according to its "type" field. Each onResume resets Global.currentdrive and
 * requests the user's language, and a reply that differs from the stored language restarts this
 * activity in the new locale. One local broadcast receiver, registered only between onResume and
 * onPause, handles token registration and incoming push messages.
 */
package dk.elvotia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.squareup.picasso.Picasso;

import dk.elvotia.classes.CodingMsg;
import dk.elvotia.classes.Drive;
import dk.elvotia.helper.Global;
import dk.elvotia.rest.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class DefaultActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * Image buttons bound in initviews; viewsettings routes their clicks to this activity's
     * onClick.
     */
    ImageView sendsomething, makeadelivery;
    /**
     * Created in onCreate, so it already exists when onResume registers it; a single instance
     * serves both broadcast actions.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Bound by ButterKnife in onCreate; request errors are passed to Global.parseCommError along
     * with this view.
     */
    @BindView(R.id.rootView)
    LinearLayout rootView;
    /**
     * Holds every pending API subscription, so onDestroy can dispose of them together and no reply
     * arrives after the activity is gone.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.activity_default);
        ButterKnife.bind(this);
        // Single-value listener: the node is read once and later changes to it are not followed.
        Global.fDbRef.child("default").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Global.setFee(dataSnapshot.child("fee").getValue().toString());
                Global.setApi(dataSnapshot.child("api").getValue().toString());

                Timber.v("cc " + dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        // Fcm Work --------------------------------------------------------START

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The two action strings match the two IntentFilters registered in onResume.
                if (intent.getAction().equals("registrationComplete")) {
                    // now subscribe to `global` topic to receive app wide notifications
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    // Once registration completes, any token saved in preferences is sent to the
                    // server.
                    displayFirebaseRegId();
                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received
                    String message = intent.getStringExtra("message");
                    Toast.makeText(getApplicationContext(), "Push notification: " + message, Toast.LENGTH_LONG).show();
                }
            }
        };
        // Sends a token already in preferences right away, without waiting for a registration
        // broadcast.
        displayFirebaseRegId();

        // Fcm Work End -------------------------------------------------------DONE

        init();
        // The reply is handled in apiResponse, which stores the balance in the current user data.
        getBalance();
    }

    /**
     * Posts type "getbalance" with the current user id; the server reply goes through apiResponse.
     */
    public void getBalance() {
        Map<String, String> postMap = new HashMap<>();
        postMap.put("type", "getbalance");
        postMap.put("userid", Global.getCurrentUserData(this, "id", false));
        sendApiRequest(postMap);
    }

    /**
     * Sends the stored FCM token to the server
     */
    private void displayFirebaseRegId() {
        // Reads regId from the private "ah_firebase" preferences. A null or empty value returns
        // without a request, so nothing is sent until a token has been saved.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        String regId = pref.getString("regId", null);

        if (TextUtils.isEmpty(regId)) {
            return;
        } else {

            Map<String, String> postMap = new HashMap<>();
            postMap.put("type", "fcmtoken");
            postMap.put("fcmtoken", regId);
            postMap.put("id", Global.getCurrentUserData(this, "id", false));
            sendApiRequest(postMap);

        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver object is registered twice with different filters, so it gets both
        // actions; the one unregisterReceiver call in onPause removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

// register new push message receiver
// by doing this, the activity will be notified each time a new message arrives
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));

        // Starts a fresh Drive each time the screen is shown, so choices from an earlier flow are
        // dropped before the buttons set new ones.
        Global.currentdrive = new Drive();
        // Requests the language on every resume; the reply can restart this activity (see
        // apiResponse).
        Map<String, String> postMap = new HashMap<>();
        postMap.put("type", "language");
        postMap.put("userid", Global.getCurrentUserData(this, "id", false));
        sendApiRequest(postMap);
    }

    @Override
    protected void onPause() {
        // Unregisters before calling super.onPause, so broadcasts are handled only while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Sets up the toolbar, drawer toggle and navigation header, restyles the menu, then binds the
     * buttons; it needs setContentView to have run already, because every view is looked up by id.
     */
    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match whether the drawer is currently open or
        // closed.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        View headerview = navigationView.getHeaderView(0);

        TextView drawer_username = headerview.findViewById(R.id.drawer_username);
        // The stored name goes through Html.fromHtml, so any markup or entities in it are rendered
        // rather than shown as raw text.
        drawer_username.setText(Html.fromHtml(Global.getCurrentUserData(this, "whole_name", false)));

        ImageView drawer_settings = headerview.findViewById(R.id.settings_icon);
        drawer_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Global.goToClass(DefaultActivity.this, SettingsActivity.class);
            }
        });

        ImageView person_photo = headerview.findViewById(R.id.person_photo);
        // The photo URL is SERVER_IMAGE_URL + "profile/" + user id + ".jpg" (for example, id 42
        // gives .../profile/42.jpg); if loading fails, the bundled profile drawable is shown
        // instead.
        Picasso.get().load(Global.SERVER_IMAGE_URL + "profile/" + Global.getCurrentUserData(this, "id", false) + ".jpg")
                .error(getResources().getDrawable(R.drawable.profile))
                .into(person_photo);

        final Menu menu = navigationView.getMenu();
        Global.CheckMenus(menu, this);

        // Only items that have a non-empty submenu are visited. Each submenu item's title gets the
        // open_bold font span over its full length, while top-level titles keep their style.
        for (int i = 0; i < menu.size(); i++) {
            SubMenu subMenu = menu.getItem(i).getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    SpannableString spanString = new SpannableString(subMenuItem.getTitle());
                    spanString.setSpan(Global.fontSpan(Global.customFont(getBaseContext(), "open_bold")), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subMenuItem.setTitle(spanString);
                }
            }
        }

        navigationView.setNavigationItemSelectedListener(this);
        initviews();
    }

    private void initviews() {
        makeadelivery = findViewById(R.id.makeadelivery);
        sendsomething = findViewById(R.id.sendsomething);


        viewsettings();
    }

    private void viewsettings() {
        makeadelivery.setOnClickListener(this);
        sendsomething.setOnClickListener(this);
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer takes the back press and closes; back navigation happens only when the
        // drawer is already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates R.menu.main; selecting its items falls through to the default handling in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        Global.MenusView(item.getItemId(), this);

        // Any drawer selection closes the drawer, and returning true marks the item as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onClick(View v) {
        // Both buttons show the same dialog first; the string passed in picks its message and the
        // flow that OK starts.
        switch (v.getId()) {
            case R.id.sendsomething:
                showCovic19Dialogue("sendsomething");
                break;
            case R.id.makeadelivery:
                showCovic19Dialogue("makedelivery");
                break;
        }
    }

    /**
     * Builds a cancelable dialog in which only the positive button moves on. Any value other than
     * "sendsomething" is treated as the delivery flow; for example, "makedelivery" shows the
     * driver text and sets "searchdeliveries".
     */
    private void showCovic19Dialogue(String followSelect) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.avoid_covid19);
        if (followSelect.contentEquals("sendsomething")) {
            builder.setMessage(R.string.sender_instruction);
        } else {
            builder.setMessage(R.string.driver_instruction);
        }

        builder.setCancelable(true);

        builder.setNegativeButton(
                getString(R.string.cancel_txt),
                (dialog, id) -> dialog.cancel());

        // The neutral button opens an external guideline page through an ACTION_VIEW intent in
        // whatever app handles the link.
        builder.setNeutralButton(
                getString(R.string.see_guideline),
                (dialog, id) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.sst.dk/da/Viden/Smitsomme-sygdomme/Smitsomme-sygdomme-A-AA/Coronavirus/Spoergsmaal-og-svar?fbclid=IwAR2ANWKsRKnl_5qSXDAhkQWcvwrz5pIeNSYuEs9blnH-wZYVZBfc_sVp7hY"))));

        builder.setPositiveButton(
                getString(R.string.ok),
                (dialog, id) -> {
                    // Writes the action and request type into the shared Global.currentdrive
                    // (reset in onResume), so they are set before PostTypeActivity starts.
                    if (followSelect.contentEquals("sendsomething")) {
                        Global.currentdrive.setAction("sendsomething");
                        Global.currentdrive.setApirequesttype("searchdriver");
                        Global.goToClass(this, PostTypeActivity.class);
                    } else {
                        Global.currentdrive.setApirequesttype("searchdeliveries");
                        CodingMsg.l("makeadelivery " + Global.currentdrive.getApirequesttype());
                        Global.currentdrive.setAction("makedelivery");
                        Global.goToClass(this, PostTypeActivity.class);
                    }
                    dialog.cancel();
                });

        builder.create().show();
    }

    @Override
    protected void onDestroy() {
        // clear() disposes every pending call, so none of their callbacks run on the destroyed
        // activity.
        mCompositeDisposable.clear();
        super.onDestroy();
    }

    /**
     * Turns the map into a JSON tree with Gson, runs normalapi on the io scheduler and handles the
     * result on the main thread. doOnComplete stops the global loader once the call completes, and
     * errors go to parseCommError along with rootView.
     */
    void sendApiRequest(Map postMaps) {
        Disposable apiCall = ApiClient.getApi().normalapi(new Gson().toJsonTree(postMaps)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).doOnComplete(Global::stoploader)
                .subscribe(resp -> apiResponse(resp), error -> Global.parseCommError(this, error, rootView));
        mCompositeDisposable.add(apiCall);
    }

    /**
     * Handles replies of type "getbalance" and "language" and ignores any other type. A missing
     * field throws JSONException, which is only logged.
     */
    private void apiResponse(JsonElement resp) {
        try {
            JSONObject respJsonObj = new JSONObject(resp.toString());
            if (respJsonObj.getString("type").equals("getbalance")) {
                Global.UpdateCurrentUserData(this, "balance", respJsonObj.getString("balance"));
            }

            if (respJsonObj.getString("type").equals("language")) {
                // Acts only when the server language differs from the one saved under
                // currentuserdata. For example, with "da" stored and "en" received, it saves "en",
                // switches the locale and restarts; the next resume gets "en" back, which matches,
                // so nothing further happens.
                if (!respJsonObj.getString("language").contentEquals(Global.getFromPreferences(this, "language", "currentuserdata"))) {
                    Global.saveToPreference(this, "language", respJsonObj.getString("language"), "currentuserdata");
                    Resources res = getResources();
                    // Change locale settings in the app.
                    DisplayMetrics dm = res.getDisplayMetrics();
                    Configuration conf = res.getConfiguration();
                    conf.locale = new Locale(respJsonObj.getString("language"));
                    conf.setLocale(conf.locale);
                    // Applies the new locale to this Resources object; finish followed by starting
                    // the activity again inflates the screen anew with texts in that language.
                    res.updateConfiguration(conf, dm);
                    finish();
                    Global.goToClass(this, DefaultActivity.class);
                }
            }

        } catch (JSONException e) {
            Timber.e(e.getMessage());
        }
    }

}
