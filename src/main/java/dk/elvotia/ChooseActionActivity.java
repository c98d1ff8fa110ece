/*
 * Offers the next step of a drive flow, choosing its layout and its two active buttons from the
 * action already stored in Global.currentdrive. init sets up the toolbar and the navigation
 * drawer: user name, settings link, profile photo and bold submenu titles. It then wires the
 * buttons. A tap replaces Global.currentdrive with a fresh Drive carrying the chosen request type
 * and opens SearchCargoActivity.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.ButterKnife;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import dk.elvotia.Searches.SearchCargoActivity;
import dk.elvotia.classes.Drive;
import dk.elvotia.helper.Global;

import timber.log.Timber;

import static dk.elvotia.helper.Global.CheckMenus;
import static dk.elvotia.helper.Global.MenusView;
import static dk.elvotia.helper.Global.getCurrentUserData;

/**
 * Handles both drawer item taps and clicks on the action TextViews.
 */
public class ChooseActionActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    TextView searchdeliveries, deliveryoffer, searchdriver, orderddelivery;
    String type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        // Global.currentdrive must be set before this screen opens, because its action picks the
        // layout. "sendsomething" shows activity_sendsomething, and any other value shows
        // activity_makedelivery.
        type = Global.currentdrive.getAction();
        if (type.equals("sendsomething")) {
            setContentView(R.layout.activity_sendsomething);
        } else {
            setContentView(R.layout.activity_makedelivery);
        }
        ButterKnife.bind(this);

        init();

    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        NavigationView navigationView = findViewById(R.id.nav_view);

        View view = navigationView.getHeaderView(0);

        TextView username = view.findViewById(R.id.drawer_username);

        // whole_name goes through Html.fromHtml, so markup in the stored name is interpreted
        // rather than shown as text.
        username.setText(Html.fromHtml(getCurrentUserData(ChooseActionActivity.this, "whole_name", false)));

        ImageView settings = view.findViewById(R.id.settings_icon);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.goToClass(ChooseActionActivity.this, SettingsActivity.class);
                return;
            }
        });
        ImageView profile_photo = view.findViewById(R.id.person_photo);
        // The photo URL is built from the user id, such as <SERVER_IMAGE_URL>profile/42.jpg for
        // user 42. If loading fails, Picasso shows the bundled profile drawable instead.
        String loadImageUrl = Global.SERVER_IMAGE_URL + "profile/" + getCurrentUserData(ChooseActionActivity.this, "id", false) + ".jpg";
        Picasso.get()
                .load(loadImageUrl)
                .error(getResources().getDrawable(R.drawable.profile))
                .into(profile_photo);
        
        Menu menu = navigationView.getMenu();
        CheckMenus(menu, ChooseActionActivity.this);

        // Only submenu items get the open_bold span, over their whole title from index 0 to its
        // length. Top-level items keep their font.
        for (int k = 0; k < menu.size(); k++) {
            MenuItem mi = menu.getItem(k);
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int l = 0; l < subMenu.size(); l++) {
                    MenuItem subMenuItem = subMenu.getItem(l);
                    SpannableString spanString = new SpannableString(subMenuItem.getTitle());
                    spanString.setSpan(Global.fontSpan(Global.customFont(getBaseContext(), "open_bold")), 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subMenuItem.setTitle(spanString);
                }
            }
        }
        navigationView.setNavigationItemSelectedListener(this);

        initviews();

    }

    /**
     * All four views are looked up whichever layout is showing, but viewsettings gives listeners
     * only to the pair that belongs to the current type.
     */
    private void initviews() {
        searchdeliveries = findViewById(R.id.searchdeliveries);
        deliveryoffer = findViewById(R.id.deliveryoffer);
        searchdriver = findViewById(R.id.searchdriver);
        orderddelivery = findViewById(R.id.orderddelivery);
        viewsettings();
    }

    private void viewsettings() {
        if (type.equals("sendsomething")) {
            searchdriver.setOnClickListener(this);
            orderddelivery.setOnClickListener(this);

        } else {
            searchdeliveries.setOnClickListener(this);
            deliveryoffer.setOnClickListener(this);
        }
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        MenusView(item.getItemId(), ChooseActionActivity.this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The previous Global.currentdrive, including its action, is replaced before the switch,
        // so the next screen gets a Drive holding only the request type. An id outside the four
        // cases still opens SearchCargoActivity, with no request type set.
        Global.currentdrive = new Drive();

        switch (id) {
            case R.id.searchdeliveries:
                Global.currentdrive.setApirequesttype("searchdeliveries");
                break;
            case R.id.deliveryoffer:
                Global.currentdrive.setApirequesttype("driveoffer");
                break;
            case R.id.searchdriver:
                Global.currentdrive.setApirequesttype("searchdriver");
                break;
            case R.id.orderddelivery:
                Global.currentdrive.setApirequesttype("orderddelivery");
                break;
        }
        Global.goToClass(ChooseActionActivity.this, SearchCargoActivity.class);

    }
}
