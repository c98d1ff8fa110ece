/*
 * Shows the current user's pending requests in a list. onCreate inflates the layout, binds
 * rootView, records the user id in Global.currentid and sets up the toolbar and a RecyclerView
 * whose PendingAdapter reads the same driveList object. Each onResume empties that list and sends
 * a "pending_requests" call. apiResponse then turns the reply into Drive rows on the main thread
 * and notifies the adapter. Subscriptions are collected in a CompositeDisposable that onDestroy
 * clears.
 */
package dk.elvotia.PendingRequests;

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

import dk.elvotia.R;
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

public class AllPendingRequestsActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Shared by reference with the adapter, so rows appear once items are added here and the
     * adapter is notified; assigning a new list would leave the adapter on the old one.
     */
    ArrayList<Drive> driveList = new ArrayList<Drive>();
    /**
     * Holds each request subscription so onDestroy can drop them all at once.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    PendingAdapter pendingAdapter;
    private JSONArray array;
    RecyclerView recyclerView;
    TextView noitems;
    /**
     * Filled by ButterKnife.bind and passed to Global.parseCommError as the view that request
     * errors report against.
     */
    @BindView(R.id.rootView)
    LinearLayout rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + this.getLocalClassName());
        setContentView(R.layout.activity_mydrivesandofferssingle);
        // Has to follow setContentView, because binding looks up rootView in the inflated layout.
        ButterKnife.bind(this);
        Global.currentid = Global.getCurrentUserData(AllPendingRequestsActivity.this, "id", false);
        init();
    }

    private void init() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.pending_request);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar was called on the
        // line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        recyclerView = findViewById(R.id.drivesrecycler);
        noitems = findViewById(R.id.noitems);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets this activity as its Context and the live driveList, not a copy.
        pendingAdapter = new PendingAdapter(this, driveList);
        recyclerView.setAdapter(pendingAdapter);
    }

    private void sendrequests() {

        HashMap<String, Object> params = new HashMap<>();
        params.put("type", "pending_requests");
        // The user id is read again from the stored user data rather than from Global.currentid.
        params.put("id", Global.getCurrentUserData(AllPendingRequestsActivity.this, "id", false));
        sendApiRequest(params);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before each reload so that coming back to this screen does not append duplicate
        // rows. The adapter is told at once, so it shows no rows of the cleared list until the
        // response arrives.
        driveList.clear();
        pendingAdapter.notifyDataSetChanged();
        sendrequests();
    }

    @Override
    protected void onDestroy() {
        // Disposing pending calls keeps apiResponse from touching views after the activity is
        // gone.
        mCompositeDisposable.clear();
        super.onDestroy();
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
        // The toolbar up arrow closes this screen; super is still called for the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    void sendApiRequest(Map params) {

        // params becomes the JSON request body through Gson. The call runs on the io scheduler and
        // is observed on the main thread, so apiResponse and the error handler can update views.
        // The loader opens on subscribe and is stopped in doOnComplete.
        Disposable disposable = ApiClient.getApi().normalapi(new Gson().toJsonTree(params))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> Global.loader(AllPendingRequestsActivity.this, getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(this::apiResponse,
                        e -> Global.parseCommError(this, e, rootView));
        mCompositeDisposable.add(disposable);
    }

    /**
     * Expects an object with "count", "data" and "type". A missing key throws JSONException, which
     * is only logged, and rows added before the throw stay in the list.
     */
    private void apiResponse(JsonElement results) {
        try {
            JSONObject jsonObj = new JSONObject(results.toString());
            // A count of "0" shows the empty-state text; "data" is still parsed below.
            if (jsonObj.getString("count").contentEquals("0")) {

                noitems.setVisibility(View.VISIBLE);
            }
            // getString followed by a reparse accepts "data" either as a JSON array or as a string
            // holding one.
            array = new JSONArray(jsonObj.getString("data"));
            if (array.length() > 0) {

                for (int i = 0; i < array.length(); i++) {

                    JSONObject item = new JSONObject(array.get(i).toString());
                    // Every row gets the top-level "type" of the reply, which the adapter later
                    // uses to pick each row's icon and message.
                    Drive drive = new Drive(item, jsonObj.getString("type"));
                    driveList.add(drive);

                }

            }

            // Notifies once, after the whole batch, including when the array was empty.
            pendingAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Timber.e(e.getMessage());

        }
    }
}
