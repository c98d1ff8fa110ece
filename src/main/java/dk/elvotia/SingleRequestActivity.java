/*
 * Shows one list of the user's drives or bookings, chosen by the "request_type" field of the JSON
 * string passed in the "activity_data" extra. onCreate parses that extra and stores the user id in
 * Global.currentid; init then sets up the toolbar and calls sendrequests, which attaches the
 * RecyclerView to driveList, titles the screen and posts the request. apiResponse fills driveList
 * with Drive objects and refreshes the adapter, refreshing and scrolling to a given position when
 * opened from RatingsFragment. Requests are held in a CompositeDisposable that onDestroy clears.
 */
package dk.elvotia;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import dk.elvotia.Adapters.PostDrivenResultsAdapter;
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

public class SingleRequestActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    RecyclerView recyclerView;
    TextView noitems;
    private JSONObject activityData;
    private JSONArray array;
    PostDrivenResultsAdapter postDrivenResultsAdapter;
    ArrayList<Drive> driveList = new ArrayList<>();
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();


    @BindView(R.id.rootView)
    LinearLayout rootView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + this.getLocalClassName());
        setContentView(R.layout.activity_mydrivesandofferssingle);
        ButterKnife.bind(this);
        Global.currentid = Global.getCurrentUserData(this, "id", false);
        // The extra must be present; if its string is not valid JSON, the stack trace is printed
        // here.
        String data = getIntent().getExtras().getString("activity_data");
        try {
            activityData = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        init();
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Shows the up arrow, which onOptionsItemSelected turns into finish.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        sendrequests();
    }

    private void sendrequests() {
        recyclerView = findViewById(R.id.drivesrecycler);
        noitems = findViewById(R.id.noitems);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
          // The adapter is built over driveList, which apiResponse fills before it calls
          // notifyDataSetChanged.
          postDrivenResultsAdapter=new PostDrivenResultsAdapter(this,driveList);
        recyclerView.setAdapter(postDrivenResultsAdapter);
        TextView toolbartitle = findViewById(R.id.toolbartitle);
        try {
            // The four known request types map to fixed titles: "pending_requests",
            // "awaitingacceptance", "allbookings" and "bookingshistory"; any other type leaves the
            // title TextView as laid out.
            if (activityData.getString("request_type").contentEquals("pending_requests")){
                    toolbartitle.setText("My Pending Requests");
            }else  if (activityData.getString("request_type").contentEquals("awaitingacceptance")) {
                toolbartitle.setText("Awaiting Acceptance");
            
            } else if (activityData.getString("request_type").contentEquals("allbookings")) {

                toolbartitle.setText("My Bookings");

            } else if (activityData.getString("request_type").contentEquals("bookingshistory")) {
                toolbartitle.setText("Booking History");

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        try {

            HashMap<String, String> bodyData = new HashMap<>();
            // The same request_type is sent as the API "type" along with the user's id, and the
            // reply's "type" is later passed to each Drive.
            bodyData.put("type", activityData.getString("request_type"));
            bodyData.put("id", Global.getCurrentUserData(this, "id", false));
            sendApiRequest(bodyData);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        Global.MenusView(menuItem.getItemId(), this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home (up) button closes this screen and returns to the one below it.
        if (item.getItemId() == android.R.id.home) {
            finish();

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Gson turns the map into a JSON tree for normalapi, which runs on the io scheduler with the
     * reply handled on the main thread; the loader shows while the request runs, and errors are
     * reported against rootView.
     */
    void sendApiRequest(Map map) {
        Disposable disposable = ApiClient.getApi().normalapi(new Gson().toJsonTree(map))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> Global.loader(this, getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(jsonElement -> apiResponse(jsonElement), throwable -> Global.parseCommError(this, throwable,rootView));
        mCompositeDisposable.add(disposable);


    }


    /**
     * Expects "count", "data" and "type" in the reply. A count of "0" shows the noitems view;
     * "data" is read as a string and parsed again as an array, and each element becomes a Drive
     * built with the reply's type and is appended to driveList. A missing key or bad JSON stops
     * processing and is logged.
     */
    private void apiResponse(JsonElement jsonElement) {
        try {
            JSONObject reply = new JSONObject(jsonElement.toString());
            if (reply.getString("count").contentEquals("0")) {
                noitems.setVisibility(View.VISIBLE);
            }
            array = new JSONArray(reply.getString("data"));
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject row = new JSONObject(array.get(i).toString());
                    Drive drive = new Drive(row,reply.getString("type"));
                    driveList.add(drive);
                }
                // When opened from RatingsFragment with position "3", for example, the adapter
                // refreshes item 3 and the list scrolls there before the full notify.
                if (activityData.has("from") && activityData.getString("from").contentEquals("RatingsFragment")) {
                    postDrivenResultsAdapter.refreshDrive(Integer.parseInt(activityData.getString("position")));
                    recyclerView.scrollToPosition(Integer.parseInt(activityData.getString("position")));
                }
                postDrivenResultsAdapter.notifyDataSetChanged();
            }

        } catch (JSONException e) {
            Timber.e(e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes outstanding requests so that no reply is handled after the screen is destroyed.
        mCompositeDisposable.clear();
        super.onDestroy();
    }
}
