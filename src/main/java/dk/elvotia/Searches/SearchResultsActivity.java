/*
 * Shows the results of a saved search as a list and hosts the app's navigation drawer. onCreate
 * inflates the layout and binds views, then init sets up the toolbar and drawer header and
 * restyles the drawer submenus. initviews then attaches a SearchResultsAdapter to drivelist and
 * fills that list from a JSON string kept in preferences. Row taps are handled by the adapter,
 * drawer items go to Global.MenusView, and the toolbar's up arrow finishes the activity.
 */
package dk.elvotia.Searches;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.google.android.material.navigation.NavigationView;
import com.squareup.picasso.Picasso;

import dk.elvotia.R;
import dk.elvotia.SettingsActivity;
import dk.elvotia.classes.CodingMsg;
import dk.elvotia.classes.Drive;
import dk.elvotia.helper.Global;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SearchResultsActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {
    RecyclerView recyclerView;
    /**
     * Shared with the adapter by reference, so rows added here appear once notifyDataSetChanged is
     * called.
     */
    ArrayList<Drive> drivelist = new ArrayList<>();
    SearchResultsAdapter searchResultsAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page "+this.getLocalClassName());
        setContentView(R.layout.post_driven_all_results);
        // Must follow setContentView, because binding and the findViewById calls in init need the
        // inflated layout.
        ButterKnife.bind(this);
        init();
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        NavigationView navigationView = findViewById(R.id.nav_view);
        View v = navigationView.getHeaderView(0);
        TextView whole_name = v.findViewById(R.id.drawer_username);
        whole_name.setText(Html.fromHtml(Global.getCurrentUserData(this, "whole_name", false)));
        ImageView settings_icon = v.findViewById(R.id.settings_icon);
        settings_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Global.goToClass(SearchResultsActivity.this, SettingsActivity.class);
            }
        });
        ImageView person_image = v.findViewById(R.id.person_photo);
        // Loads the signed-in user's picture from SERVER_IMAGE_URL + "profile/<id>.jpg" and falls
        // back to the bundled profile drawable when the load fails.
        Picasso.get().load(Global.SERVER_IMAGE_URL + "profile/" + Global.getCurrentUserData(this, "id", false) + ".jpg").error(getResources().getDrawable(R.drawable.profile)).into(person_image);

/////////// Check menus /////////////////
        Menu menu = navigationView.getMenu();
        Global.CheckMenus(menu, this);
////////// set custom fonts ////////////
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    SpannableString spannableString = new SpannableString(subMenuItem.getTitle());
                    spannableString.setSpan(Global.fontSpan(Global.customFont(getBaseContext(), "open_bold")), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subMenuItem.setTitle(spannableString);
                }
            }
        }
        navigationView.setNavigationItemSelectedListener(this);
        initviews();
    }

    private void initviews() {
        recyclerView = findViewById(R.id.get_post_driven_search);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        // The adapter is attached before the list is filled, so it starts empty and is refreshed
        // once parsing ends.
        searchResultsAdapter = new SearchResultsAdapter(this, drivelist);
        recyclerView.setAdapter(searchResultsAdapter);
        // Expects a JSON object whose "data" value holds an array of drive rows and whose "type"
        // value is passed to every Drive built from those rows.
        String find_data = Global.getFromPreferences(this, "search_get_post_driven", "search_results");

        try {
            JSONObject jsonObject = new JSONObject(find_data);
            JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject row = new JSONObject(jsonArray.get(i).toString());
                drivelist.add(new Drive(row, jsonObject.getString("type")));
            }
            searchResultsAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();

            CodingMsg.l("ee " + e.getMessage());
        }

        viewsettings();
    }


    @Override
    public void onClick(View view) {
        view.getId();
    }

    private void viewsettings() {
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {

        int id = item.getItemId();
        // Navigation is delegated to Global.MenusView; the drawer then closes from its start edge,
        // and returning true marks the item selected.
        Global.MenusView(id, this);
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow (android.R.id.home) ends this activity.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

}
