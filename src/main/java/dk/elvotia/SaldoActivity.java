/*
 * Shows the signed-in user's stored balance on a drawer screen, with links to the account history
 * and withdrawal screens. init repeats the toolbar, drawer toggle, header and submenu-font setup
 * used by the other drawer screens, then initviews finds the four text views and viewsettings sets
 * their fonts and click listeners. The balance is read from stored user data in onResume, so it is
 * redrawn whenever the screen returns to the front. No server request is made here.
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
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.ButterKnife;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import dk.elvotia.helper.Global;

import java.util.Locale;

import org.json.JSONObject;

import timber.log.Timber;

public class SaldoActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    TextView withdraw;
    TextView current_saldo_txt;
    TextView saldo_balnace;
    TextView acchistory;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.activity_saldo);
        ButterKnife.bind(this);
        init();
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        // This second setTitle replaces the empty title set just before it.
        toolbar.setTitle(R.string.saldo_text);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();


        NavigationView navigationView = findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        TextView navUsername = headerView.findViewById(R.id.drawer_username);

        ImageView settingsicon = headerView.findViewById(R.id.settings_icon);
        settingsicon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Global.goToClass(SaldoActivity.this, SettingsActivity.class);
            }
        });

        navUsername.setText(Html.fromHtml(Global.getCurrentUserData(this, "whole_name", false)));
        ImageView profileimg = headerView.findViewById(R.id.person_photo);
        // Same profile URL pattern as elsewhere, built from the current user's id, with the
        // bundled drawable shown if loading fails.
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
                    // The bold span covers each submenu title from start to end.
                    s.setSpan(Global.fontSpan(Global.customFont(this.getBaseContext(), "open_bold")), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subMenuItem.setTitle(s);

                }
            }
        }
        navigationView.setNavigationItemSelectedListener(this);

        initviews();
    }

    private void initviews() {
        withdraw = findViewById(R.id.withdraw);
        current_saldo_txt = findViewById(R.id.current_saldo_txt);
        saldo_balnace = findViewById(R.id.saldo_balnace);
        acchistory = findViewById(R.id.acchistory);
        viewsettings();
    }

    private void viewsettings() {
        withdraw.setTypeface(Global.customFont(this, "open_bold"));
        current_saldo_txt.setTypeface(Global.customFont(this, "open_bold"));
        saldo_balnace.setTypeface(Global.customFont(this, "open_bold"));
        acchistory.setTypeface(Global.customFont(this, "open_bold"));
        // Only acchistory and withdraw react to clicks; the other two views only get the font.
        acchistory.setOnClickListener(this);
        withdraw.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An empty stored balance is shown as "0.00 kr" without parsing it.
        if (Global.getCurrentUserData(this,"balance",false).equals("")) {
            saldo_balnace.setText("0.00 kr");

        } else {
            // The value is formatted with two decimals in the device locale, so "1234.5" shows as
            // "1234.50 kr" under English and "1234,50 kr" under Danish. A non-numeric value makes
            // Float.parseFloat throw NumberFormatException, which nothing here catches.
            String price = String.format(Locale.getDefault(), "%.2f", Float.parseFloat(Global.getCurrentUserData(this,"balance",false)));
            saldo_balnace.setText(price + " kr");
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.acchistory) {
            Global.goToClass(this, AccountHistoryActivity.class);

        }
        if (id == R.id.withdraw) {
            // Withdrawal is started with an empty JSONObject as its data.
            JSONObject data = new JSONObject();
            Global.goToClassWithData(this,WithdrawActivity.class,data);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Global.MenusView handles navigation for the tapped id, and the drawer then closes from
        // the START edge.
        Global.MenusView(item.getItemId(), this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
