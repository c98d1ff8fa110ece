/*
 * Shows the current user's drives that are awaiting acceptance as a list. onCreate lays out the
 * screen, binds rootView and stores the user id in Global.currentid. init sets up the toolbar and
 * then calls sendrequests. sendrequests attaches an AwaitingAdapter to the empty driveList and
 * posts the request through sendApiRequest. apiResponse turns each element of the returned data
 * array into a Drive, appends it to the shared list and tells the adapter to redraw.
 */
package dk.elvotia.Awaiting;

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

public class AllAwaitingAcceptanceActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    @BindView(R.id.rootView)
    LinearLayout rootView;

    /**
     * Shared by reference with awaitingAdapter, so entries appended in apiResponse appear after
     * notifyDataSetChanged. The list is only appended to and is never cleared here.
     */
    ArrayList<Drive> driveList = new ArrayList<>();
    TextView noitems;
    AwaitingAdapter awaitingAdapter;
    RecyclerView recyclerView;
    /**
     * Holds the request subscription so that onDestroy can dispose of it.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    private JSONArray array;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + this.getLocalClassName());
        setContentView(R.layout.activity_mydrivesandofferssingle);
        ButterKnife.bind(this);
        // Caches the signed-in user's id in the shared Global state before the request that
        // depends on it is sent.
        Global.currentid = Global.getCurrentUserData(this, "id", false);
        init();
    }

    private void init() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.awaiting_acceptance);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        sendrequests();
    }

    /**
     * The adapter is attached to the still-empty list before the request goes out, so rows appear
     * only once the response fills driveList.
     */
    private void sendrequests() {
        recyclerView = findViewById(R.id.drivesrecycler);
        noitems = findViewById(R.id.noitems);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        awaitingAdapter = new AwaitingAdapter(this, driveList);
        recyclerView.setAdapter(awaitingAdapter);
        Map postData = new HashMap();
        // Asks the server for the awaiting-acceptance list of the current user. Gson turns this
        // map into a JSON tree in sendApiRequest.
        postData.put("type", "awaitingacceptance");
        postData.put("id", Global.getCurrentUserData(this, "id", false));
        sendApiRequest(postData);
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen and returns to the previous one.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    void sendApiRequest(Map postData) {
        // The call runs on the IO scheduler and its result is delivered on the main thread, where
        // views may be touched. The loader is shown on subscribe and dismissed in doOnComplete.
        // Errors are handed to Global.parseCommError together with rootView.
        Disposable disposable = ApiClient.getApi().normalapi(new Gson().toJsonTree(postData))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(s -> Global.loader(this, getString(R.string.loading)))
                .doOnComplete(() -> Global.stoploader())
                .subscribe(response -> apiResponse(response), error -> Global.parseCommError(this, error, rootView));
        mCompositeDisposable.add(disposable);
    }

    private void apiResponse(JsonElement response) {
        try {
            JSONObject json = new JSONObject(response.toString());
            // count is compared as a string, so only the exact text "0" shows the empty-state
            // view. noitems is never hidden again in this method.
            if (json.getString("count").contentEquals("0")) {
                noitems.setVisibility(View.VISIBLE);
            }

            // data holds a JSON array that is read from its string form. For example, a
            // three-element array yields three Drive objects, appended in order.
            array = new JSONArray(json.getString("data"));
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = new JSONObject(array.get(i).toString());
                    // Every Drive receives the response's top-level type rather than a per-item
                    // value.
                    Drive singledrive = new Drive(item, json.getString("type"));
                    driveList.add(singledrive);
                }
            }
            awaitingAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            Timber.e(e.toString());
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing pending subscriptions keeps a late response from reaching the views of the
        // destroyed activity.
        mCompositeDisposable.clear();
        super.onDestroy();
    }
}
