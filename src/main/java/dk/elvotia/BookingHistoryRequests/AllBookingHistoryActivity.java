/*
 * Shows the signed-in user's booking history as a list. Each time the screen resumes, it empties
 * the shared driveList, posts a "bookingshistory" request with the user's id and fills the list
 * from the JSON reply. onCreate inflates the layout, binds rootView and builds the RecyclerView
 * with a BookingHistoryAdapter that holds this same driveList instance, so whatever is cleared or
 * appended here is what the adapter shows after a notify. Requests run on an RxJava io thread and
 * hand their result to apiResponse on the main thread. Their subscriptions are kept in a
 * CompositeDisposable that onDestroy clears.
 */
package dk.elvotia.BookingHistoryRequests;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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

public class AllBookingHistoryActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {


    RecyclerView recyclerView;
    /**
     * The adapter keeps a reference to this same list object, so onResume clearing it and
     * apiResponse appending to it change what the adapter displays.
     */
    ArrayList<Drive> driveList=new ArrayList<Drive>();
    BookingHistoryAdapter bookingHistoryAdapter;
    TextView noitems;
    /**
     * Bound by ButterKnife in onCreate and passed to Global.parseCommError as the view for
     * communication errors.
     */
    @BindView(R.id.rootView)LinearLayout rootView;
    private JSONArray array;
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page "+getLocalClassName());

        // The layout must be set before ButterKnife.bind, because the binding looks up rootView
        // inside it.
        setContentView(R.layout.activity_mydrivesandofferssingle);
        ButterKnife.bind(this);

        Global.currentid=Global.getCurrentUserData(this,"id",false);
        // Only views and the adapter are prepared here; the first request is sent from onResume,
        // which runs after onCreate.
        init();

    }

    private void init()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.bookinghistory));
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.drivesrecycler);
        noitems = findViewById(R.id.noitems);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // create an Object for Adapter

        bookingHistoryAdapter = new BookingHistoryAdapter(this,driveList);

        // set the adapter object to the Recyclerview
        recyclerView.setAdapter(bookingHistoryAdapter);



    }

    /**
     * Builds the request body as a map holding type "bookingshistory" and the current user's id;
     * sendApiRequest turns the map into JSON.
     */
    private void sendrequests()
    {
        Map map = new HashMap();
        map.put("type", "bookingshistory");
        map.put("id", Global.getCurrentUserData(this,"id",false));
        sendApiRequest(map);
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

       Global.MenusView(item.getItemId(),this);
       ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
       return true;
    }

    @Override
    protected void onResume() {
        super.onResume();


        // When the shared current drive is marked as coming from RatingsFragment, the row at its
        // stored click position is redrawn and scrolled to. The marker is then reset so this
        // happens only once per return.
        if(Global.currentdrive.getFromActivity().contentEquals("RatingsFragment"))
        {
            bookingHistoryAdapter.refreshDrive(Global.currentdrive.getPositionClicked());
            recyclerView.scrollToPosition(Global.currentdrive.getPositionClicked());
            Global.currentdrive.setFromActivity("");
            bookingHistoryAdapter.notifyDataSetChanged();
        }

        // The list is emptied before each request because apiResponse appends rows rather than
        // replacing them; without this, every resume would duplicate the history.
        driveList.clear();
        bookingHistoryAdapter.notifyDataSetChanged();

        sendrequests();


    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Gson serialises the map and the request is posted. The work runs on the io scheduler, while
     * the result and the loader come back on the main thread. Any error goes to
     * Global.parseCommError together with rootView.
     */
    void sendApiRequest(Map map) {
        Disposable disposable = ApiClient.getApi().normalapi(new Gson().toJsonTree(map))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> Global.loader(this,getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(result -> apiResponse(result), throwable -> Global.parseCommError(this, throwable,rootView));
        // Kept so that onDestroy can dispose it and no response reaches the views after the
        // activity is gone.
        mCompositeDisposable.add(disposable);
    }




    /**
     * Expects "count", "data" and "type". A count of "0" shows the empty-state text, any other
     * count hides it. Every row gets the top-level "type". On a JSONException, rows added before
     * the failure stay in driveList and the adapter is notified of them.
     */
    private void apiResponse( JsonElement response) {


        try {

            JSONObject json = new JSONObject(response.toString());
            if(json.getString("count").contentEquals("0"))
            {
                noitems.setVisibility(View.VISIBLE);
            }
            else
            {
                noitems.setVisibility(View.GONE);
            }

            array = new JSONArray(json.getString("data"));
            if(array.length()>0)
            {
                for(int i=0;i<array.length();++i)
                {
                    JSONObject objectdata = new JSONObject(array.get(i).toString());

                    Drive drive = new Drive(objectdata,json.getString("type"));
                    driveList.add(drive);
                }
            }
            bookingHistoryAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
            bookingHistoryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        mCompositeDisposable.clear();
        super.onDestroy();
    }
}
