/*
 * Shows the current user's drives in a list that is fetched again from the server each time the
 * screen resumes. onResume builds an "alldrives" request. sendApiRequest posts it on an IO thread
 * and hands the reply to apiResponse on the main thread, which rebuilds driveList in place and
 * notifies the adapter. driveList is the same list object the adapter was given in initRecycler,
 * so it has to be changed in place, not replaced. Pending requests are kept in a
 * CompositeDisposable, which onDestroy clears.
 */
package dk.elvotia;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import dk.elvotia.Adapters.AllDrivesAdapter;
import dk.elvotia.classes.Drive;
import dk.elvotia.helper.Global;
import dk.elvotia.rest.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import static dk.elvotia.helper.Global.MenusView;
import static dk.elvotia.helper.Global.getCurrentUserData;
import static dk.elvotia.helper.Global.loader;
import static dk.elvotia.helper.Global.parseCommError;

public class AllDrivesActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    /**
     * initRecycler gives this same object to AllDrivesAdapter, and apiResponse clears and refills
     * it. Assigning a new list here would leave the adapter showing the old one.
     */
    ArrayList<Drive> driveList = new ArrayList<>();
    AllDrivesAdapter allDrivesAdapter;
    TextView noitems;
    /**
     * ButterKnife.bind fills this in onCreate. It is the view parseCommError receives for showing
     * request errors.
     */
    @BindView(R.id.rootView)
    LinearLayout rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.activity_alldrives);
        // Binding must follow setContentView, because the views it looks up exist only once the
        // layout is inflated.
        ButterKnife.bind(this);
        init();

    }

    private void init() {
        Toolbar   toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.alldrivestxt));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        initRecycler();

    }

    /**
     * Fetching in onResume reloads the list every time the user comes back to this screen. offset
     * "0" asks for the first page each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Map<String, String> jsonparam = new HashMap<>();
        jsonparam.put("type", "alldrives");
        jsonparam.put("offset", "0");
        jsonparam.put("id", getCurrentUserData(this, "id", false));
        sendApiRequest(jsonparam);

    }

    private void initRecycler() {
        recyclerView = findViewById(R.id.alldrivesrecycler);
        noitems = findViewById(R.id.noitems);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        allDrivesAdapter = new AllDrivesAdapter(this, driveList);
        recyclerView.setAdapter(allDrivesAdapter);
    }


    /**
     * Passes the tapped item id to MenusView, then closes the drawer from its start edge.
     * Returning true marks the item as handled.
     */
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        MenusView(item.getItemId(), this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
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



    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * Gson turns the map into a flat JSON object, such as
     * {"type":"alldrives","offset":"0","id":"42"} for user 42. The call runs on an IO thread and
     * its result arrives on the main thread, where views can be touched. doOnComplete does not run
     * when the call fails, so on that path hiding the loader is left to parseCommError.
     */
    void sendApiRequest(Map<String, String> jsonparam) {
       Disposable mDisposable = ApiClient.getApi().normalapi(new Gson().toJsonTree(jsonparam))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> loader(this, getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(this::apiResponse, error -> parseCommError(this, error, rootView));
        // Kept so onDestroy can dispose it and stop a late reply from touching this activity's
        // views.
        mCompositeDisposable.add(mDisposable);
    }

    private void apiResponse(JsonElement response) {
        try {
            JSONObject reply = new JSONObject(response.toString());
            // "data" is read with getString and then parsed again as an array, so a reply such as
            // {"data":"[{...},{...}]"} gives two rows.
            JSONArray rows = new JSONArray(reply.getString("data"));
            // An empty result empties the list and shows the empty-state text. A non-empty result
            // hides that text and replaces the list.
            if (rows.length() > 0) {
                noitems.setVisibility(View.GONE);
                driveList.clear();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = new JSONObject((rows.get(i).toString()));
                    // A missing "type" throws here. The list then keeps only the rows parsed so
                    // far, and the adapter is notified of them in the catch below.
                    Drive drive = new Drive(row, row.getString("type"));
                    driveList.add(drive);
                }
            } else {
                driveList.clear();
                noitems.setVisibility(View.VISIBLE);
            }
            allDrivesAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Timber.e(e.getMessage());
            allDrivesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        mCompositeDisposable.clear();
        super.onDestroy();
    }
}
