/*
 * Collects a route and one or more dates for a cargo drive, then either hands them on to the next
 * step or runs a search and routes the user by the answer. Tapping the from, to or via field opens
 * Places autocomplete, and each picked place starts a GeoFire radius query. Those queries gather
 * matched ids into jsonArraysearchIds, while fromPoints, toPoints and jsonArrayDates hold the
 * route and dates as JSON. The search button checks these fields, copies them into Global and
 * Global.currentdrive, and then either opens PostTypeActivity or posts a request whose response
 * picks the next screen. The via list and the date list share one adapter type and one refresh
 * callback, told apart by which list is passed back.
 */
package dk.elvotia.Searches;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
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

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.squareup.picasso.Picasso;

import dk.elvotia.Adapters.ViaAdapter;
import dk.elvotia.PostTypeActivity;
import dk.elvotia.PreviewDriveActivity;
import dk.elvotia.R;
import dk.elvotia.SettingsActivity;
import dk.elvotia.ThankYouActivity;
import dk.elvotia.classes.CodingMsg;
import dk.elvotia.classes.ViaItem;
import dk.elvotia.helper.Global;
import dk.elvotia.rest.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The request type stored in Global.currentdrive drives the header text, which views are shown,
 * which Firebase node is searched and what the search button does.
 */
public class SearchCargoActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, AdapterView.OnItemClickListener, ViaAdapter.RefreshViaPoints {
    DatabaseReference firebase;
    LinearLayout radiusLay;
    SeekBar rangeSeekBar;
    private TextView to_label3, via_label, search_textbtn;
    EditText search_text, search_text2;
    Toolbar toolbar;
    RecyclerView vialists;
    ViaAdapter viaAdapter;
    /**
     * Request codes that onActivityResult uses to tell apart the origin, via and destination
     * autocomplete results.
     */
    private int FROMCODE = 1;
    private int VIACODE = 3;
    private int TOCODE = 2;
    /**
     * Matched ids collected from every GeoFire query of this screen, with the same string as key
     * and value, so an id found by several queries is kept once.
     */
    HashMap<String, String> matchedIds = new HashMap<>();
    /**
     * Via points in the order they were picked. The via adapter shows this list, and refresh
     * renumbers toPoints from it.
     */
    ArrayList<ViaItem> viaItems = new ArrayList<>();
    /**
     * Picked dates as dd-MM-yyyy names, shown by dateAdapter and kept in step with jsonArrayDates.
     */
    ArrayList<ViaItem> datesList = new ArrayList<>();
    RecyclerView dateRecycler;
    ViaAdapter dateAdapter;
    private TextView get_post_txt, drive_post, displayvalue;
    LinearLayout drivepostlayout, get_post_driven_layout;
    ImageView flyingletter, drivepost;
    @BindView(R.id.rootView)
    LinearLayout rootView;
    /**
     * Date strings in pick order. This is the value sent as the drive time and as drive_date.
     */
    JSONArray jsonArrayDates = new JSONArray();
    /**
     * Holds only key "1", the origin as a JSON string, so a length of 0 means no origin has been
     * picked yet.
     */
    JSONObject fromPoints = new JSONObject();
    JSONObject fromPoint = new JSONObject();
    JSONObject toPoint = new JSONObject();
    JSONObject viaPoint = new JSONObject();
    JSONObject viaPoints = new JSONObject();
    /**
     * Destination under key "2" and via points from key "3" upward, each stored as a JSON string.
     */
    JSONObject toPoints = new JSONObject();
    JSONArray jsonArraysearchIds = new JSONArray(), another = new JSONArray();
    private Menu m;
    /**
     * Search radius in kilometres for new GeoFire queries. initviews replaces this default with
     * the user's stored value.
     */
    private Double searchradius = 2.0;
    private JSONObject destination = new JSONObject();
    /**
     * Firebase node that geoFireSearch queries, set again from the request type on every activity
     * result.
     */
    private String driveType = "";
    JSONObject jsonObject;
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * Every query this screen starts, kept so onDestroy can detach their listeners.
     */
    private final ArrayList<GeoQuery> geoQueries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page ".concat(getLocalClassName()));
        // Global.currentdrive and its request type must already be set when this activity starts,
        // because this line and many later ones call methods on them directly.
        Timber.v("Requesttype ".concat(Global.currentdrive.getApirequesttype()));
        setContentView(R.layout.search_cargo);
        ButterKnife.bind(this);
        // Only wires views and listeners here, so it can run before firebase and Places are set
        // up. Nothing it registers is used before the user taps.
        init();
        firebase = Global.fDbRef;
        // Must run before any autocomplete intent is built, which happens on the first tap of a
        // place field.
        Places.initialize(getApplicationContext(), getString(R.string.google_api_key));
        // Create a new PlacesClient instance
        placesClient = Places.createClient(this);
        jsonArraysearchIds = new JSONArray();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Search deliveries and ordered deliveries both search the "drives" node. Every other
        // request type, including unknown ones, searches "driveOffer".
        if (Global.currentdrive.getApirequesttype().contentEquals("searchdeliveries")) {
            driveType = "drives";
        } else if (Global.currentdrive.getApirequesttype().contentEquals("orderddelivery")) {
            driveType = "drives";
        } else {
            driveType = "driveOffer";
        }
        CodingMsg.l("driveType " + driveType);
        // A cancelled or failed autocomplete returns a result code other than RESULT_OK, so none
        // of the blocks below run and the earlier picks stay.
        if (requestCode == FROMCODE && resultCode == RESULT_OK) {
            Place place = Autocomplete.getPlaceFromIntent(data);
            Timber.v(place.getAddress());
            Timber.v(place.getName());
            search_text.setText(place.getAddress());
            // The query starts before the point is stored. A new origin adds to the matched ids
            // rather than replacing those found around an earlier origin.
            geoFireSearch(place.getLatLng().latitude, place.getLatLng().longitude, driveType);
            try {
                fromPoint.put("latitude", place.getLatLng().latitude);
                fromPoint.put("longitude", place.getLatLng().longitude);
                fromPoint.put("name", place.getAddress());
                // The origin always sits under key "1". The value is the inner object serialized
                // to a string at this moment, not a nested object, so later edits to
                // fromPoint do not reach it until this put runs again.
                fromPoints.put("1", fromPoint.toString());
            } catch (Exception e) {
                Timber.e(e.getMessage());
            }
            CodingMsg.l("fromPoints " + fromPoints.toString());
        }
        if (requestCode == TOCODE && resultCode == RESULT_OK) {
            Place place = Autocomplete.getPlaceFromIntent(data);
            search_text2.setText(place.getAddress());
            // The destination also adds its nearby ids to the same shared matchedIds set.
            geoFireSearch(place.getLatLng().latitude, place.getLatLng().longitude, driveType);

            try {
                toPoint.put("latitude", place.getLatLng().latitude);
                toPoint.put("longitude", place.getLatLng().longitude);
                toPoint.put("name", place.getAddress());
                // The destination always sits under key "2" of the same object that later holds
                // the via points. destination keeps a reference to the inner object so that
                // refresh can put key "2" back after it rebuilds the map.
                toPoints.put("2", toPoint.toString());
                // This is the same object as toPoint, not a copy. A later TOCODE result
                // overwrites its fields, so refresh always restores the latest destination.
                destination = toPoint;
            } catch (Exception e) {
                Timber.e(e.getMessage());
            }
            CodingMsg.l("toPoints " + toPoints.toString());
        }
        if (requestCode == VIACODE && resultCode == RESULT_OK) {
            Place place = Autocomplete.getPlaceFromIntent(data);
            ViaItem viaItem = new ViaItem();
            // Stores the address and coordinates in the list item so refresh can rebuild the JSON
            // entry after a deletion.
            viaItem.setItemName(place.getAddress().toString());
            viaItem.setLaxtitude(place.getLatLng().latitude);
            viaItem.setLogitude(place.getLatLng().longitude);
            viaItems.add(viaItem);
            viaAdapter.notifyDataSetChanged();
            geoFireSearch(place.getLatLng().latitude, place.getLatLng().longitude, driveType);
            CodingMsg.l("to inner size " +toPoints.length());
            try {
                // Via points share toPoints with the destination at key "2". When no
                // destination has been picked yet, the first via point takes key "3".
                int count = toPoints.length() + (toPoints.has("2") ? 2 : 3);
                CodingMsg.l("count "+count+" ");

                // One viaPoint object is reused for every via point. This works because
                // each put below stores its toString() snapshot, so earlier entries keep their own
                // coordinates.
                viaPoint.put("latitude", place.getLatLng().latitude);
                viaPoint.put("longitude", place.getLatLng().longitude);
                viaPoint.put("name", place.getAddress());
                toPoints.put(""+count, viaPoint.toString());

            } catch (Exception e) {
                Timber.e(e.getMessage());
            }
            CodingMsg.l("toPoints Via" + toPoints.toString());
        }
    }

    @Override
    public void refresh(ArrayList<ViaItem> viaItems) {
        // The two adapters are told apart by object identity, not by content. A date list passed
        // back is turned into a fresh array so removed dates drop out of jsonArrayDates.
        if (viaItems == datesList) {
            jsonArrayDates = new JSONArray();
            for (ViaItem date : datesList) jsonArrayDates.put(date.getItemName());
            return;
        }
        // This rebuilds the destination-and-via map from scratch rather than patching it. Key "2"
        // is the destination, put back only once one has been picked, and via points are
        // numbered 3 + index, so two via items become keys "3" and "4" whatever keys they had
        // before.
        toPoints = new JSONObject();
        try {
            // destination stays empty until a destination result arrives, so before that no key
            // "2" is written and the search-button check still fails.
            if (destination.length() > 0) toPoints.put("2", destination.toString());
            for (int i = 0; i < viaItems.size(); i++) {
                viaPoint.put("latitude", viaItems.get(i).getLaxtitude());
                viaPoint.put("longitude", viaItems.get(i).getLogitude());
                viaPoint.put("name", viaItems.get(i).getItemName());
                int count = 3 + i;
                toPoints.put(""+count, viaPoint.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        CodingMsg.l("delete " + toPoints.toString());
    }

    public void viaInit() {
        // The adapter shows the viaItems list itself. onActivityResult adds to that list and then
        // calls notifyDataSetChanged to redraw.
        viaAdapter = new ViaAdapter(viaItems, this);
        vialists.setLayoutManager(new LinearLayoutManager(this));
        vialists.setAdapter(viaAdapter);
    }

    public void datesInit() {
        // Same setup for dates. The date listener appends to datesList and notifies this adapter.
        dateAdapter = new ViaAdapter(datesList, this);
        dateRecycler.setLayoutManager(new LinearLayoutManager(this));
        dateRecycler.setAdapter(dateAdapter);
    }

    private void init() {
        dateRecycler = findViewById(R.id.dateslists);
        vialists = findViewById(R.id.vialists);
        // Both adapters must exist before any activity result or date pick arrives, since those
        // handlers call notifyDataSetChanged on them.
        viaInit();
        datesInit();
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        NavigationView navigationView = findViewById(R.id.nav_view);
        View headerView = navigationView.getHeaderView(0);
        TextView usernameView = headerView.findViewById(R.id.drawer_username);
        ImageView settings_icon = headerView.findViewById(R.id.settings_icon);
        settings_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.goToClass(SearchCargoActivity.this, SettingsActivity.class);
            }
        });
        // The stored full name is read as HTML, so markup in it is rendered in the drawer header.
        usernameView.setText(Html.fromHtml(Global.getCurrentUserData(this, "whole_name",false)));
        ImageView imgProfile = headerView.findViewById(R.id.person_photo);
        // Loads the profile photo by user id from the server folder "profile/", falling back to
        // the bundled profile drawable on error.
        Picasso.get().load(Global.SERVER_IMAGE_URL + "profile/" + Global.getCurrentUserData(this, "id", false) + ".jpg").error(getResources().getDrawable(R.drawable.profile)).into(imgProfile);
        Menu menu = navigationView.getMenu();
        // Global adjusts the drawer menu before the loop below restyles it.
        Global.CheckMenus(menu, this);
        // Only items inside submenus get the bold font span. Top-level menu titles keep their
        // font.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    SpannableString title = new SpannableString(subMenuItem.getTitle());
                    title.setSpan(Global.fontSpan(Global.customFont(getBaseContext(), "open_bold")), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subMenuItem.setTitle(title);
                }
            }
        }
        navigationView.setNavigationItemSelectedListener(this);

        initviews();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes this screen. The event still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    private void initviews() {
        radiusLay = findViewById(R.id.radiusLay);
        rangeSeekBar = findViewById(R.id.searchradiusdrag);
        displayvalue = findViewById(R.id.displayvalue);
        // The stored radius must parse as a number, otherwise Double.parseDouble throws here
        // during onCreate.
        searchradius = Double.parseDouble(Global.getCurrentUserData(this, "searchradius", false));
        displayvalue.setText("" + searchradius);
        rangeSeekBar.setSelected(true);
        // The seek bar holds whole numbers, so a stored 2.5 shows as progress 2 while searchradius
        // keeps 2.5 until the bar is moved.
        rangeSeekBar.setProgress((int) Double.parseDouble("" + searchradius));
        // The listener is attached after setProgress, so setting the starting position neither
        // saves nor changes the radius.
        rangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each move saves the new radius to the user data at once, and the label shows it
                // as a double, such as "5.0". Queries already running keep the radius they started
                // with.
                searchradius = Double.parseDouble("" + progress);
                Global.UpdateCurrentUserData(SearchCargoActivity.this, "searchradius", "" + String.valueOf(searchradius));
                CodingMsg.l("" + String.valueOf(searchradius));
                displayvalue.setText("" + String.valueOf(searchradius));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        via_label = findViewById(R.id.via_label);
        // The requested fields include LAT_LNG and ADDRESS because onActivityResult reads both
        // from the returned place.
        via_label.setOnClickListener(v -> {
            // Set the fields to specify which types of place data to return.
            List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.LAT_LNG, Place.Field.ADDRESS);
// Start the autocomplete intent.
            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(this);
            startActivityForResult(intent, VIACODE);
        });
        search_text = findViewById(R.id.search_text);
        search_text.setOnClickListener(v -> {
            // Set the fields to specify which types of place data to return.
            List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.LAT_LNG, Place.Field.ADDRESS);
// Start the autocomplete intent.
            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(this);
            startActivityForResult(intent, FROMCODE);
        });
        TextView tv_header_title = findViewById(R.id.tv_header_title);
        search_text2 = findViewById(R.id.search_text2);
        // The two place fields are not focusable, so a tap runs the click listener and opens
        // autocomplete instead of a keyboard.
        search_text2.setFocusable(false);
        search_text.setFocusable(false);
        search_text2.setOnClickListener(v -> {
            // Set the fields to specify which types of place data to return.
            List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.LAT_LNG, Place.Field.ADDRESS);
// Start the autocomplete intent.
            Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(this);
            startActivityForResult(intent, TOCODE);
        });
        to_label3 = findViewById(R.id.to_label3);
        search_textbtn = findViewById(R.id.search_textbtn);
        get_post_txt = findViewById(R.id.get_post_txt);
        drive_post = findViewById(R.id.drive_post);
        drivepostlayout = findViewById(R.id.drivepostlayout);
        get_post_driven_layout = findViewById(R.id.get_post_driven_layout);
        // The search types and the drive offer hide the get-post block. The header is set to a
        // default and then replaced for the exact type.
        if (Global.currentdrive.getApirequesttype().contentEquals("searchdeliveries") || Global.currentdrive.getApirequesttype().contentEquals("driveoffer")) {
            get_post_driven_layout.setVisibility(View.GONE);
            tv_header_title.setText(getResources().getString(R.string.searchdriveroffertxt));
            if (Global.currentdrive.getApirequesttype().contentEquals("searchdeliveries")) {
                tv_header_title.setText(getResources().getString(R.string.searchdrivetxt));
            }
            if (Global.currentdrive.getApirequesttype().contentEquals("driveoffer")) {
                drive_post.setText(getResources().getString(R.string.offerdelivery));
                search_text.setHint(getResources().getString(R.string.enterfromtxt));
                search_text2.setHint(getResources().getString(R.string.entertotxt));
                tv_header_title.setText(getResources().getString(R.string.createdrivertxt));
            }
        } else if (Global.currentdrive.getApirequesttype().contentEquals("searchdriver") || Global.currentdrive.getApirequesttype().contentEquals("orderddelivery")) {
            via_label.setVisibility(View.GONE);
            if (Global.currentdrive.getApirequesttype().contentEquals("searchdriver")) {
                get_post_txt.setText(getResources().getString(R.string.get_post_driven_txt));
                tv_header_title.setText(getResources().getString(R.string.searchdrivertxt));
            }
            if (Global.currentdrive.getApirequesttype().contentEquals("orderddelivery")) {
                tv_header_title.setText(getResources().getString(R.string.createdrivertxt1));
                search_text.setHint(getResources().getString(R.string.enterfromtxt));
                search_text2.setHint(getResources().getString(R.string.entertotxt));
            }
            drivepostlayout.setVisibility(View.GONE);
        }
        flyingletter = findViewById(R.id.flyingletter);
        drivepost = findViewById(R.id.drivepost);
        // The search button is handled in onClick along with the two vehicle icons.
        search_textbtn.setOnClickListener(this);
        viewsettings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    private void viewsettings() {
        search_text.setTypeface(Global.customFont(this, "open_bold"));
        search_text2.setTypeface(Global.customFont(this, "open_bold"));
        to_label3.setTypeface(Global.customFont(this, "open_bold"));
        search_textbtn.setTypeface(Global.customFont(this, "open_bold"));
        drive_post.setTypeface(Global.customFont(this, "open_bold"));
        get_post_txt.setTypeface(Global.customFont(this, "open_bold"));
        flyingletter.setOnClickListener(this);
        drivepost.setOnClickListener(this);
        // Seeds the date picker with today's date. Calendar.MONTH is zero-based, and the picker
        // expects it that way.
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        to_label3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On button click show datepicker dialog
                showDialog(DATE_PICKER_ID);
            }

        });

    }

    /**
     * Identifier for the managed date dialog, checked in onCreateDialog.
     */
    static final int DATE_PICKER_ID = 1111;

    // initial date shown in the date picker
    private int year;
    private int month;
    private int day;
    private PlacesClient placesClient;

    // Register  DatePickerDialog listener
    private DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {
        // the call back received when the user "sets" the Date in the dialog
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            Calendar cal = Calendar.getInstance();
            cal.set(selectedYear, selectedMonth, selectedDay);
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            ViaItem viaItem = new ViaItem();
            viaItem.setItemName(df.format(cal.getTime()));
            datesList.add(viaItem);
            // Appended alongside datesList so the sent array matches the visible list without a
            // full rebuild.
            jsonArrayDates.put(viaItem.getItemName());
            dateAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any other dialog id gets null, so only the date picker is handled here.
        switch (id) {
            case DATE_PICKER_ID:
                // open datepicker dialog.
                // set date picker for current date
                // add pickerListener listner to date picker
                return new DatePickerDialog(this, pickerListener, year, month, day);
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The two icons only swap images and widths here. The choice is not saved in any field
            // of this class.
            case R.id.flyingletter:
                drivepost.setImageResource(R.drawable.van_black);
                flyingletter.setImageResource(R.drawable.flying_letter_green);
                flyingletter.setMaxWidth(100);
                break;
            case R.id.drivepost:
                drivepost.setImageResource(R.drawable.van_green);
                flyingletter.setImageResource(R.drawable.flying_letter_black);
                flyingletter.setMaxWidth(250);
                break;
            case R.id.search_textbtn:
                // Validation
                if (!toPoints.has("2")) {
                    search_text2.setError(getResources().getString(R.string.cantbeemptytxt));
                    CodingMsg.l("search_text2");
                    return;
                } else if (fromPoints.length() == 0) {
                    search_text.setError(getResources().getString(R.string.cantbeemptytxt));
                    CodingMsg.l("search_text");
                    return;
                } else if (datesList.size() == 0) {
                    Toast.makeText(SearchCargoActivity.this, getString(R.string.notempty), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // The route and dates are copied as strings at this moment, both onto the
                    // current drive and into Global, so later edits on this screen need another
                    // tap to be sent.
                    Global.currentdrive.setTime(jsonArrayDates.toString());
                    Global.currentdrive.setFrom(fromPoints.toString());
                    Global.currentdrive.setTo(toPoints.toString());
                    Global.currentdrive.setFromstring(fromPoints.toString());
                    Global.currentdrive.setTostring(toPoints.toString());
                    Global.currentdrive.setDatestring(jsonArrayDates.toString());
                    Global.setFromString(fromPoints.toString());
                    Global.setTostring(toPoints.toString());
                    Global.setDatestring(jsonArrayDates.toString());
                    Global.setTime(jsonArrayDates.toString());
                    Global.setFrom(fromPoints.toString());
                    Global.setTo(toPoints.toString());
                }
                CodingMsg.l("selecte " + Global.currentdrive.getApirequesttype());
                // The two checks cover different request types, so at most one branch runs.
                // Ordering a delivery or offering a drive moves on without a server call.
                if (Global.currentdrive.getApirequesttype().contentEquals("orderddelivery") || Global.currentdrive.getApirequesttype().contentEquals("driveoffer")) {
                    Global.goToClass(SearchCargoActivity.this, PostTypeActivity.class);
                }

                if (Global.currentdrive.getApirequesttype().contentEquals("searchdeliveries") || Global.currentdrive.getApirequesttype().contentEquals("searchdriver")) {
                    // Only ids matched up to this tap are sent. Queries still running may add more
                    // ids later, but those are not sent.
                    Map map = new HashMap();
                    map.put("type", Global.currentdrive.getApirequesttype());
                    map.put("matched_id", jsonArraysearchIds.toString());
                    map.put("drive_date", jsonArrayDates.toString());
                    map.put("packages", Global.currentdrive.getItemsJson());
                    map.put("id", Global.getCurrentUserData(this,"id",false));
                    sendApiRequest(map);
                }
        }
    }

    public void geoFireSearch(Double lat, Double lon, String node) {
        // Points are looked up in GeoFire under the given child node of the shared database
        // reference.
        DatabaseReference reference = firebase.child(node);
        GeoFire geoFire = new GeoFire(reference);
        CodingMsg.l("searching " + node + " " + lat + " " + lon);
        // GeoFire takes the radius in kilometres. Each call registers a new query with its own
        // listener; onDestroy removes them.
        GeoQuery geoQuery = geoFire.queryAtLocation(new GeoLocation(lat, lon), searchradius);
        geoQueries.add(geoQuery);
        geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(String key, GeoLocation location) {
                // Keeps the part before the first underscore, so a key "42_7" is stored as "42". A
                // key with no underscore is stored whole.
                matchedIds.put(key.split("_", 2)[0], key.split("_", 2)[0]);
                try
                {
                    // jsonArraysearchIds is rebuilt from matchedIds, so each id is sent once.
                    // Failures while building the array are ignored.
                    jsonArraysearchIds = new JSONArray();
                    Iterator it = matchedIds.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry)it.next();
                        jsonArraysearchIds.put( pair.getKey());
                    }
                } catch (Exception e) {}
                CodingMsg.l("final " + jsonArraysearchIds);
            }

            @Override
            public void onKeyExited(String key) {

            }

            @Override
            public void onGeoQueryError(DatabaseError error) {
            }

            @Override
            public void onKeyMoved(String key, GeoLocation location) {
            }

            @Override
            public void onGeoQueryReady() {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Detaches every query listener so no callback reaches the activity after it is destroyed.
        // Clearing the disposables also cancels a pending API call.
        for (GeoQuery geoQuery : geoQueries) geoQuery.removeAllListeners();
        mCompositeDisposable.clear();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String item = (String) parent.getItemAtPosition(position);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        Global.MenusView(item.getItemId(), this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Shown when a driver search returns no matches. OK opens the drive preview with the request
     * type unchanged, and the negative button only closes the dialog.
     */
    public void NoDriverAlert(String title, String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Global.goToClass(SearchCargoActivity.this, PreviewDriveActivity.class);
                    }
                });

        builder.setNegativeButton(getResources().getString(R.string.notxt),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }
    /**
     * Shown for other empty searches. OK switches the request type to "driveoffer" before opening
     * the preview, so the following screens treat the drive as an offer.
     */
    public void NoDriveAlert(String title, String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Global.currentdrive.setApirequesttype("driveoffer");
                        Global.goToClass(SearchCargoActivity.this, PreviewDriveActivity.class);
                    }
                });

        builder.setNegativeButton(getResources().getString(R.string.notxt),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    void sendApiRequest(Map map) {
        // Gson turns the map into a JSON tree for the request. The call runs on the IO scheduler
        // and its result is handled on the main thread.
        final Disposable mDisposable = ApiClient.getApi().normalapi(new Gson().toJsonTree(map))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> Global.loader(SearchCargoActivity.this, getString(R.string.loading)))
                .doOnComplete(() -> {
                    Global.stoploader();
                })
                .subscribe(jsonElement -> {
                            apiResponse(jsonElement);
                        }, e -> {
                            Global.parseCommError(this, e, rootView);
                        }
                );
        // Registered so onDestroy can cancel the request if the screen closes first.
        mCompositeDisposable.add(mDisposable);
    }

    private void apiResponse(JsonElement response) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(response.toString()) ;
            CodingMsg.l("jsonObject " + jsonObject);

            // Routes on the response: a drive offer goes to the thank-you screen with the full
            // response. Otherwise a count of "0" shows a dialog chosen by the type, and any other
            // count saves the results and opens the results list.
            if (jsonObject.getString("type").contentEquals("driveoffer")) {
                Global.goToClassWithData(this, ThankYouActivity.class, jsonObject);
                finish();
            }else if(jsonObject.getString("count").contentEquals("0")){
                // nothing found: offer to continue with a new drive or delivery
                if(jsonObject.getString("type").contentEquals("searchdriver")) {
                    NoDriverAlert("", getResources().getString(R.string.nodriverstxt), this);
                }else {
                    NoDriveAlert("", getResources().getString(R.string.nodrivestxt), this);
                }
            }else {
                CodingMsg.l("herer "+jsonObject);
                // Results go to preferences under "search_get_post_driven" in "search_results",
                // which is where the results screen is expected to read them.
                Global.saveToPreference(SearchCargoActivity.this, "search_get_post_driven",
                        jsonObject.toString(), "search_results");
                Global.goToClass(this, SearchResultsActivity.class);
                finish();
            }
        } catch (JSONException e) {
            // A response without "type" or "count" throws here, so it is only logged and the user
            // stays on this screen.
            Timber.e(e.getMessage());
        }
    }

}
