/*
 * Hub screen that shows four request categories with their counts, where each category opens its
 * own list screen. onCreate binds rootView and calls init, which sets up the toolbar, the drawer
 * toggle, the drawer header (name, photo, settings icon) and bold submenu fonts, and then
 * initviews wires the four section views. Each onResume asks the server for "alldriveCounts" of
 * the current user, so the counts reload whenever the user comes back from a list screen.
 * apiResponse writes each count in parentheses. Requests are tracked in a CompositeDisposable that
 * onDestroy clears.
 */
package dk.elvotia;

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

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.squareup.picasso.Picasso;

import dk.elvotia.AllBookingsRequests.AllBookingsActivity;
import dk.elvotia.Awaiting.AllAwaitingAcceptanceActivity;
import dk.elvotia.BookingHistoryRequests.AllBookingHistoryActivity;
import dk.elvotia.PendingRequests.AllPendingRequestsActivity;
import dk.elvotia.helper.Global;
import dk.elvotia.rest.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class RequestsActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    TextView type;
    TextView pendingcount, allcount, awaitingcount, historycount;
    LinearLayout requestssectionone, requestssectiontwo, mybookings, bookingshistory;
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @BindView(R.id.rootView)
    LinearLayout rootView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.activity_your_drives);
        ButterKnife.bind(this);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching in onResume rather than onCreate means the request runs on first start and
        // again on each return to this screen.
        Map mapdata = new HashMap<>();
        mapdata.put("type", "alldriveCounts");
        mapdata.put("id", Global.getCurrentUserData(this, "id", false));
        sendApiRequest(mapdata);
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.myrequests);

        TextView toolbartitle = findViewById(R.id.toolbartitle);
        toolbartitle.setText(R.string.myrequests);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's hamburger icon to the drawer, and syncState sets the icon
        // to match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();


        NavigationView navigationView = findViewById(R.id.nav_view);
        // Header index 0 is the first header view added to the NavigationView.
        View headerView = navigationView.getHeaderView(0);
        TextView navUsername = headerView.findViewById(R.id.drawer_username);

        ImageView settingsicon = headerView.findViewById(R.id.settings_icon);
        settingsicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Global.goToClass(RequestsActivity.this, SettingsActivity.class);
            }
        });

        // whole_name is parsed as HTML, so entities such as &amp; are shown as plain characters.
        navUsername.setText(Html.fromHtml(Global.getCurrentUserData(this, "whole_name", false)));
        ImageView profileimg = headerView.findViewById(R.id.person_photo);
        Picasso.get().load(Global.SERVER_IMAGE_URL + "profile/" + Global.getCurrentUserData(this, "id", false) + ".jpg")
                .error(this.getResources().getDrawable(R.drawable.profile))
                .into(profileimg);
        Menu m = navigationView.getMenu();
        Global.CheckMenus(m, this);

        // Apply the bold font to every submenu entry of the drawer
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);

                    SpannableString s = new SpannableString(subMenuItem.getTitle());
                    // The span covers the whole title, from 0 to its length. EXCLUSIVE_EXCLUSIVE
                    // means text later inserted at either edge is not styled. customFont is called
                    // again for each item.
                    s.setSpan(Global.fontSpan(Global.customFont(this.getBaseContext(), "open_bold")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subMenuItem.setTitle(s);

                }
            }
        }
        // Drawer item taps are routed to onNavigationItemSelected below.
        navigationView.setNavigationItemSelectedListener(this);

        initviews();
    }

    private void initviews() {
        historycount = findViewById(R.id.historycount);
        allcount = findViewById(R.id.allcount);
        awaitingcount = findViewById(R.id.awaitingcount);
        pendingcount = findViewById(R.id.pendingcount);
        requestssectionone = findViewById(R.id.requestssectionone);
        requestssectiontwo = findViewById(R.id.requestssectiontwo);
        mybookings = findViewById(R.id.mybookings);
        bookingshistory = findViewById(R.id.bookingshistory);
        requestssectionone.setOnClickListener(this);
        requestssectiontwo.setOnClickListener(this);
        mybookings.setOnClickListener(this);
        bookingshistory.setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        // These are separate if checks rather than else-if, but the view ids differ, so at most
        // one branch runs per click.
        if (id == R.id.requestssectionone) {
            Global.goToClass(this, AllPendingRequestsActivity.class);

        }
        if (id == R.id.requestssectiontwo) {
            Global.goToClass(this, AllAwaitingAcceptanceActivity.class);

        }
        if (id == R.id.mybookings) {

            Global.goToClass(this, AllBookingsActivity.class);
        }
        if (id == R.id.bookingshistory) {

            Global.goToClass(this, AllBookingHistoryActivity.class);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Global.MenusView handles navigation for the tapped id, and the drawer is then closed
        // from the START edge.
        Global.MenusView(item.getItemId(), this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Works like the same method in RateBookerActivity: the map becomes a JSON body, runs on IO
     * and returns on the main thread, and errors go to parseCommError with rootView.
     */
    void sendApiRequest(Map mapdata) {
        Disposable apiobservable = ApiClient.getApi().normalapi(new Gson().toJsonTree(mapdata))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> Global.loader(RequestsActivity.this, getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(this::apiResponse, e -> {
                    Global.parseCommError(RequestsActivity.this, e, rootView);
                });
        mCompositeDisposable.add(apiobservable);

    }

    private void apiResponse(JsonElement response) {
        try {
            // The reply must have all four keys, and each value is shown as, for example, "(3)"
            // for pending_requests 3. The keys are read in order, so if awaitingacceptance is
            // missing, pendingcount still updates while the last three keep their old text.
            JSONObject counts = new JSONObject(response.toString());
            pendingcount.setText("(" + counts.getString("pending_requests") + ")");
            awaitingcount.setText("(" + counts.getString("awaitingacceptance") + ")");
            allcount.setText("(" + counts.getString("allbookings") + ")");
            historycount.setText("(" + counts.getString("bookingshistory") + ")");


        } catch (Exception e) {
            // Failures are only logged; the user sees no message.
            Timber.e(e.toString());

        }
    }

    @Override
    protected void onDestroy() {
        // Clearing before super keeps a late count reply from updating views after destroy.
        mCompositeDisposable.clear();
        super.onDestroy();
    }
}
