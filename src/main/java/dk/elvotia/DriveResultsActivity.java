/*
 * Lists search results that were saved earlier in preferences. initviews reads the JSON string
 * stored as "search_get_post_driven" in "search_results", turns each entry of its "data" array
 * into a Drive tagged with the reply's "type", and shows them through PostDrivenResultsAdapter.
 * The drawer header and menu are set up as in DefaultActivity, and the toolbar's up arrow finishes
 * the activity.
 */
package dk.elvotia;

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

import dk.elvotia.Adapters.PostDrivenResultsAdapter;
import dk.elvotia.classes.Drive;
import dk.elvotia.helper.Global;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class DriveResultsActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener {

    RecyclerView recyclerView;
    PostDrivenResultsAdapter postDrivenResultsAdapter;
    /**
     * This same list object is given to the adapter, so adding to it and then calling
     * notifyDataSetChanged refreshes the screen.
     */
    ArrayList<Drive> drivelist = new ArrayList<Drive>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.post_driven_all_results);
        ButterKnife.bind(this);
        init();
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // The up arrow shown here is handled in onOptionsItemSelected through android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        NavigationView navigationView = findViewById(R.id.nav_view);
        View headerview = navigationView.getHeaderView(0);

        TextView drawer_username = headerview.findViewById(R.id.drawer_username);
        drawer_username.setText(Html.fromHtml(Global.getCurrentUserData(this, "whole_name", false)));

        ImageView drawer_settings = headerview.findViewById(R.id.settings_icon);
        drawer_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Global.goToClass(DriveResultsActivity.this, SettingsActivity.class);
            }
        });

        ImageView person_photo = headerview.findViewById(R.id.person_photo);
        // Same photo URL rule as the home screen: SERVER_IMAGE_URL + "profile/" + user id +
        // ".jpg", with the bundled profile drawable used if loading fails.
        Picasso.get().load(Global.SERVER_IMAGE_URL + "profile/" + Global.getCurrentUserData(this, "id", false) + ".jpg")
                .error(getResources().getDrawable(R.drawable.profile))
                .into(person_photo);


        final Menu menu = navigationView.getMenu();
        Global.CheckMenus(menu, this);

        // Restyles only the items of non-empty submenus with the open_bold font across each whole
        // title.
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
        recyclerView = findViewById(R.id.get_post_driven_search);

        // use a linear layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // specify an adapter
        postDrivenResultsAdapter = new PostDrivenResultsAdapter(this, drivelist);
        // The adapter is attached before any data is read, so the list starts empty and is
        // refreshed once parsing ends.
        recyclerView.setAdapter(postDrivenResultsAdapter);


        // The saved string is expected to be an object with a "type" string and a "data" field
        // holding an array or its text; for example, a "data" with two objects yields two Drive
        // rows.
        String response_search = Global.getFromPreferences(this, "search_get_post_driven", "search_results");
        try {
            JSONObject search_resp = new JSONObject(response_search);
            JSONArray rows = new JSONArray(search_resp.getString("data"));
            Timber.v(search_resp.getString("type"));
            for (int i = 0; i < rows.length(); i++) {
                // Each row is parsed again from its string form, and every Drive from one reply
                // gets that reply's same "type".
                JSONObject row = new JSONObject(rows.get(i).toString());
                Drive drive = new Drive(row, search_resp.getString("type"));

                drivelist.add(drive);

            }
            postDrivenResultsAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
            Timber.e("error3 " + e.getMessage());

        }


        viewsettings();
    }

    private void viewsettings() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {


        }
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        Global.MenusView(item.getItemId(), this);

        // Any drawer selection closes the drawer, and returning true marks it as handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity and returns to the previous screen; the call still
        // passes on to super.
        if(item.getItemId() == android.R.id.home){
            DriveResultsActivity.this.finish();
        }
        return super.onOptionsItemSelected(item);
    }


}
