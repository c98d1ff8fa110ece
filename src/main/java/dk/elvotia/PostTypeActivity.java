/*
 * An Android screen where the user picks package size tiers and sees the resulting price before
 * moving on. On creation it sets up the toolbar and navigation drawer, then fills a RecyclerView
 * with seven fixed size and price rows through PackageTypesAdapater, passing itself as that
 * adapter's GetDrivedata callback. GetData receives a JSON object with "total", "items" and, for
 * some request types, "servicefee". It keeps the price in the totals field and writes prices, ids
 * and items into the shared Global.currentdrive. The continue button reads totals and picks the
 * next screen from the request type that Global.currentdrive already holds.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import dk.elvotia.Adapters.PackageTypesAdapater;
import dk.elvotia.Searches.SearchCargoActivity;
import dk.elvotia.classes.PackageType;
import dk.elvotia.helper.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PostTypeActivity extends AppCompatActivity implements View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener, PackageTypesAdapater.GetDrivedata {

    Button accepet_package;
    TextView continueBtn;
    ImageView letter_package;
    ImageView box_package;
    CheckBox p1;
    CheckBox p2;
    CheckBox p3;
    CheckBox p4;
    CheckBox p5;
    CheckBox p6;


    EditText summary_comment;
    TextView totalamount;
    TextView servicefee;


    LinearLayout typetotals;


    LinearLayout servicefeelayout;


    TextView notestxt;
    LinearLayout noteslayout;
    EditText package_weight;
    LinearLayout linearLayout;
    JSONObject data;
    HashMap<Integer, JSONObject> hashMap = new HashMap<>();
    HashMap<String, Integer> totalsum = new HashMap<>();
    /**
     * Price total set by GetData. It starts at 0.00, so continue is refused until a callback sets
     * it to at least 1.
     */
    double totals = 0.00;
    RecyclerView recyclerView;
    PackageTypesAdapater packageTypesAdapater;
    private ArrayList arrayList;
    private JSONObject jsonObject2 = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.post_type);
        ButterKnife.bind(this);
        init();
    }

    private void init() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Calling getSupportActionBar only after setSupportActionBar means it returns the
        // toolbar's bar here. The home arrow it enables is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        NavigationView navigationView = findViewById(R.id.nav_view);
        View headerview = navigationView.getHeaderView(0);
        TextView userName = headerview.findViewById(R.id.drawer_username);


        ImageView settings_icon = headerview.findViewById(R.id.settings_icon);

        settings_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Global.goToClass(PostTypeActivity.this, SettingsActivity.class);

            }
        });

        // The stored name is passed through Html.fromHtml, so any markup or entities in it render
        // as formatted text rather than raw characters.
        userName.setText(Html.fromHtml(Global.getCurrentUserData(this, "whole_name", false)));

        ImageView person_photo = headerview.findViewById(R.id.person_photo);


        // The photo URL is the server image base plus "profile/", the current user's id and
        // ".jpg". If loading fails, the bundled profile drawable is shown instead.
        Picasso.get().load(Global.SERVER_IMAGE_URL + "profile/" + Global.getCurrentUserData(this, "id", false) + ".jpg").error(getResources().getDrawable(R.drawable.profile)).into(person_photo);

        Menu m = navigationView.getMenu();
        Global.CheckMenus(m, this);
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);

            //for applying a font to subMenu ...
            SubMenu subMenu = mi.getSubMenu();
            // Only items that own a non-empty submenu are touched. Each submenu title is wrapped
            // in a span covering its full length, so top-level item titles keep their default
            // font.
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    SpannableString mNewTitle = new SpannableString(subMenuItem.getTitle());
                    mNewTitle.setSpan(Global.fontSpan(Global.customFont(getBaseContext(), "open_bold")), 0, mNewTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subMenuItem.setTitle(mNewTitle);
                }
            }

        }

        navigationView.setNavigationItemSelectedListener(this);
        initviews();


    }


    private void initviews() {


        continueBtn = findViewById(R.id.continueBtn);
        notestxt = findViewById(R.id.notestxt);
        servicefee = findViewById(R.id.servicefee);
        servicefeelayout = findViewById(R.id.servicefeelayout);
        typetotals = findViewById(R.id.typetotals);
        noteslayout = findViewById(R.id.noteslayout);
        // For these two request types GetData never fills the service fee, so the fee, per-type
        // totals and notes rows are hidden.
        if (Global.currentdrive.getApirequesttype().equals("driveoffer") || Global.currentdrive.getApirequesttype().equals("searchdeliveries")) {
            servicefeelayout.setVisibility(View.GONE);
            typetotals.setVisibility(View.GONE);
            noteslayout.setVisibility(View.GONE);
            notestxt.setVisibility(View.GONE);

        }
        summary_comment = findViewById(R.id.summary_comment);
        totalamount = findViewById(R.id.totalamount);
        // This is the same typetotals view as above. It is hidden a second time when the drive's
        // type, not its request type, is "driveoffer".
        linearLayout = findViewById(R.id.typetotals);
        recyclerView = findViewById(R.id.packageslists);
        if (Global.currentdrive.getType().contentEquals("driveoffer")) {

            linearLayout.setVisibility(View.GONE);

        }
        ArrayList<PackageType> packageTypes = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the still-empty list and this activity as its callback. It must be
        // created before PopulatePostTypes, which calls notifyDataSetChanged on it.
        packageTypesAdapater = new PackageTypesAdapater(packageTypes, this);
        recyclerView.setAdapter(packageTypesAdapater);
        PopulatePostTypes(packageTypes);

        viewsettings();

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                // After finishing, control still falls through to the superclass call, whose
                // result is returned.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Adds seven fixed tiers, each an id from 1 to 7, a weight label and a price kept as a string.
     * The last label comes from string resources. The list is the same instance the adapter holds,
     * so the notify call makes the rows appear.
     */
    private void PopulatePostTypes(ArrayList<PackageType> packageTypes) {

        packageTypes.add(new PackageType(1, "0 - 500 g", "25"));
        packageTypes.add(new PackageType(2, "500 - 1000 g", "30"));
        packageTypes.add(new PackageType(3, "1 - 2 kg", "39"));
        packageTypes.add(new PackageType(4, "2 - 5 kg", "49"));
        packageTypes.add(new PackageType(5, "5 - 10 kg", "69"));
        packageTypes.add(new PackageType(6, "10- 20 kg", "99"));
        packageTypes.add(new PackageType(7, getResources().getString(R.string.oversize), "9"));
        packageTypesAdapater.notifyDataSetChanged();

    }


    private void viewsettings() {

        continueBtn.setOnClickListener(this);


    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.continueBtn:

                Timber.v("total "+totals);
                // Anything under 1 is treated as nothing chosen. For example, the initial 0.00, or
                // a callback total of "0", shows the prompt toast and stays on this screen.
                if (totals < 1) { // minimum value

                    Toast.makeText(PostTypeActivity.this, getResources().getString(R.string.pleaseenterpackagetxt), Toast.LENGTH_SHORT).show();

                } else {


                    // Notes are saved from the comment field even when the notes layout was hidden
                    // for this request type.
                    Global.currentdrive.setNotes(summary_comment.getText().toString());
                    String requestType = Global.currentdrive.getApirequesttype();
                    // "orderddelivery" and "driveoffer" go to PreviewDriveActivity. Every other
                    // request type, including "searchdriver" and "searchdeliveries", goes to
                    // SearchCargoActivity.
                    Global.goToClass(PostTypeActivity.this, requestType.equals("orderddelivery") || requestType.equals("driveoffer") ? PreviewDriveActivity.class : SearchCargoActivity.class);


                }


                break;


        }


    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {


        // Global.MenusView handles the chosen item. The drawer is then closed, and returning true
        // marks the item as selected.
        Global.MenusView(menuItem.getItemId(), this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);


        return true;
    }

    @Override
    public void GetData(JSONObject json) {


        Timber.v("request type " + Global.currentdrive.getApirequesttype() + " " + json);

        try {

            if (Global.currentdrive.getApirequesttype().contentEquals("searchdriver")) {

                // The service fee and the total have a comma swapped for a dot because
                // Double.parseDouble accepts only a dot as the decimal separator, so "12,50"
                // becomes 12.50.
                totals = Double.parseDouble(json.getString("servicefee").replace(',','.')) + Double.parseDouble(json.getString("total").replace(',','.'));
                // String.format here uses the default locale, so the shown decimal separator
                // follows the device. For example, 112.5 may display as "112,50 kr".
                totalamount.setText(String.format("%.2f", totals) + " kr");
                servicefee.setText(json.getString("servicefee") + " kr");
                // The fee is stored with a dot but shown raw on the line above. The item total
                // below is the plain double text, e.g. 112.5 becomes "112.5", not "112.50".
                Global.currentdrive.setServicefee(json.getString("servicefee").replace(',','.'));
                Global.currentdrive.setItemsTotal(totals + "");
                Global.currentdrive.setRequest_type("offer");
                Global.currentdrive.setOwnerid(Global.getCurrentUserData(this, "id", false));
                // Only the type changes here and the request type stays "searchdriver". So
                // continue still leads to SearchCargoActivity, while initviews would now read this
                // type as "orderddelivery".
                Global.currentdrive.setType("orderddelivery");
                Global.currentdrive.setItemsJson(json.getString("items"));


            } else if (Global.currentdrive.getApirequesttype().contentEquals("driveoffer")) {

                // No service fee is added for driver offers. Float.parseFloat widens into the
                // double field and may carry small float rounding, which the "%.2f" formatting
                // hides.
                totals = Float.parseFloat(json.getString("total").replace(',','.'));
                totalamount.setText(String.format("%.2f", totals) + " kr");
                Global.currentdrive.setDriverid(Global.getCurrentUserData(this, "id", false));
                Global.currentdrive.setItemsJson(json.getString("items"));
                // The stored total is formatted with the default locale, unlike the orderddelivery
                // branch, which forces Locale.US.
                Global.currentdrive.setItemsTotal(""+String.format("%.2f",totals));
                Global.currentdrive.setOfferStatus("non");


            } else  if (Global.currentdrive.getApirequesttype().contentEquals("searchdeliveries")) {
                // Handled the same way as "driveoffer": only "total" is used, and the current user
                // is recorded as driver.
                totals = Float.parseFloat(json.getString("total").replace(',','.'));
                totalamount.setText(String.format("%.2f", totals) + " kr");
                Global.currentdrive.setDriverid(Global.getCurrentUserData(this, "id", false));
                Global.currentdrive.setItemsJson(json.getString("items"));
                Global.currentdrive.setItemsTotal(""+String.format("%.2f",totals));
                Global.currentdrive.setOfferStatus("non");
            } else if (Global.currentdrive.getApirequesttype().contentEquals("orderddelivery")) {

                // The fee and total are summed as floats. For example, "20,00" and "49,90" give
                // 69.90, shown as "69.90 kr" or "69,90 kr" depending on the device locale.
                totals = Float.parseFloat(json.getString("servicefee").replace(',','.')) + Float.parseFloat(json.getString("total").replace(',','.'));
                totalamount.setText(String.format("%.2f", totals) + " kr");
                servicefee.setText(json.getString("servicefee") + " kr");
                // Unlike the searchdriver branch, the fee is stored exactly as received, without
                // swapping a comma for a dot.
                Global.currentdrive.setServicefee(json.getString("servicefee"));
                // Locale.US keeps a dot as the separator in the stored total whatever the device
                // locale is, e.g. "69.90".
                Global.currentdrive.setItemsTotal(""+String.format(Locale.US, "%.2f",totals));
                Global.currentdrive.setOwnerid(Global.getCurrentUserData(this, "id", false));
                Global.currentdrive.setItemsJson(json.getString("items"));
                Global.currentdrive.setOfferStatus("non");
            }

            // Every request type stores the raw JSON, even one that matched no branch above and so
            // changed no other fields.
            Global.currentdrive.setRequestData(json);

        } catch (JSONException e) {
            // A missing key stops the remaining steps, including setRequestData. Fields already
            // set earlier in the branch keep their new values.
            e.printStackTrace();
        }

    }






}
