/*
 * Shows a payment form with a toolbar, a navigation drawer and three selectable payment icons.
 * init sets up the toolbar and drawer, fills the drawer header with the current user's name and
 * profile photo, and styles submenu titles. initviews then finds the form views, and viewsettings
 * gives them a bold font and attaches the icon click listener. Tapping an icon only swaps the
 * three icon images, and choosing a drawer item only closes the drawer.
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
import android.widget.CheckBox;
import android.widget.EditText;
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

import timber.log.Timber;

public class PostDrivenPaymentActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener{

    TextView summary_total_price, card_checkbox_label,paybtn;
    EditText reg_no,reg_safeno,card_reg_name,card_reg_no;
    CheckBox card_checkbox;
    ImageView paypal_icon,mobilepay,visa;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page "+getLocalClassName());
        setContentView(R.layout.post_driven_pay);
        ButterKnife.bind(this);
        init();

    }



    private void init() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        //Navigation
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation button; syncState makes the
        // indicator match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        // The header at index 0 holds the user's name, which goes through Html.fromHtml so markup
        // or entities in whole_name render instead of showing literally, and the profile photo.
        View headerView = navigationView.getHeaderView(0);

        ((TextView) headerView.findViewById(R.id.drawer_username)).setText(Html.fromHtml(Global.getCurrentUserData(PostDrivenPaymentActivity.this,"whole_name" ,false)));
        ImageView person_photo = headerView.findViewById(R.id.person_photo);
        // Photo URL is SERVER_IMAGE_URL + "profile/" + user id + ".jpg", e.g. id 42 gives
        // .../profile/42.jpg; if loading fails, the bundled profile drawable is shown.
        Picasso.get().load(Global.SERVER_IMAGE_URL+"profile/"+Global.getCurrentUserData(PostDrivenPaymentActivity.this,"id" ,false)+".jpg")
                .error(getResources().getDrawable(R.drawable.profile)).into(person_photo);
        Menu menu = navigationView.getMenu();
        // Global.CheckMenus receives the menu before the titles are restyled below.
        Global.CheckMenus(menu,PostDrivenPaymentActivity.this);
        // Only items that own a non-empty submenu are visited, and only their submenu titles get
        // the bold span; top-level titles keep their font. The span runs from 0 to the title
        // length, so it covers the whole title.
        for (int i = 0; i < menu.size(); i++) {
            SubMenu submenu = menu.getItem(i).getSubMenu();
            if (submenu != null && submenu.size() > 0) {
                for (int j = 0; j < submenu.size(); j++) {
                    MenuItem subitem = submenu.getItem(j);
                    SpannableString NewTitle = new SpannableString(subitem.getTitle());
                    NewTitle.setSpan(Global.fontSpan(Global.customFont(getBaseContext(), "open_bold")), 0, NewTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subitem.setTitle(NewTitle);
                }
            }
        }
        // Drawer selections arrive at onNavigationItemSelected below.
        navigationView.setNavigationItemSelectedListener(this);

        initviews();
    }

    private void initviews() {


        card_checkbox_label = findViewById(R.id.card_checkbox_label);
        summary_total_price = findViewById(R.id.summary_total_price);
        reg_no = findViewById(R.id.reg_no);
        card_reg_name = findViewById(R.id.card_reg_name);
        card_reg_no = findViewById(R.id.card_reg_no);
        reg_safeno = findViewById(R.id.reg_safeno);
        card_checkbox = findViewById(R.id.card_checkbox);
        paybtn = findViewById(R.id.paybtn);

        paypal_icon = findViewById(R.id.paypal_icon);
        mobilepay = findViewById(R.id.mobilepay);
        visa = findViewById(R.id.visa);

        // Needs every view above found first, since it calls methods on each of them.
        viewsettings();
    }

    private void viewsettings() {
        reg_safeno.setTypeface(Global.customFont(PostDrivenPaymentActivity.this,"open_bold"));
        reg_no.setTypeface(Global.customFont(PostDrivenPaymentActivity.this,"open_bold"));
        card_reg_no.setTypeface(Global.customFont(PostDrivenPaymentActivity.this,"open_bold"));
        card_reg_name.setTypeface(Global.customFont(PostDrivenPaymentActivity.this,"open_bold"));
        card_checkbox_label.setTypeface(Global.customFont(PostDrivenPaymentActivity.this,"open_bold"));
        paypal_icon.setOnClickListener(this);
        mobilepay.setOnClickListener(this);
        visa.setOnClickListener(this);

    }

    /**
     * Each branch gives the tapped icon its plain drawable and the other two their "2" variants;
     * no choice is stored, so the icon images are the only record of the selection.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == R.id.paypal_icon){
            paypal_icon.setImageResource(R.drawable.paypal_icon);
            mobilepay.setImageResource(R.drawable.mobile_pay2);
            visa.setImageResource(R.drawable.visa_icon2);
        }

        if(id == R.id.mobilepay){
            paypal_icon.setImageResource(R.drawable.paypal_icon2);
            mobilepay.setImageResource(R.drawable.mobile_pay);
            visa.setImageResource(R.drawable.visa_icon2);
        }

        if(id == R.id.visa){
            paypal_icon.setImageResource(R.drawable.paypal_icon2);
            mobilepay.setImageResource(R.drawable.mobile_pay2);
            visa.setImageResource(R.drawable.visa_icon);
        }
    }

    /**
     * Closes the drawer on every selection, whatever the item; returning true shows the item as
     * selected in the NavigationView.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        item.getItemId();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
