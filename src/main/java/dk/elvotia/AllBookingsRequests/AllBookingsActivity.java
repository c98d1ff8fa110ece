/*
 * Shows the current user's bookings in a list and lets the user delete one after confirming.
 * onCreate binds views, stores the user id in Global and calls init, which sets up the toolbar and
 * sends an "allbookings" request. Both loading and deleting go through sendApiRequest, and
 * apiResponse branches on the response's "type" field. A delete starts in the adapter, which calls
 * deleteitem. After a confirmed dialog, a successful response removes the row by the position read
 * from the response, clears matching Firebase entries through removeItemGeofire and stores the new
 * balance. Every request is kept in mCompositeDisposable until onDestroy clears it.
 */
package dk.elvotia.AllBookingsRequests;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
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

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DatabaseReference;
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

/**
 * Must implement AllBookingsAdapter.deleteDrive because the adapter casts the Context it receives
 * to that interface in its constructor.
 */
public class AllBookingsActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, AllBookingsAdapter.deleteDrive {
 /**
  * The same list instance is handed to the adapter, so adding or removing here and then calling a
  * notify method is what changes the rows on screen.
  */
 ArrayList<Drive> driveList = new ArrayList<>();
AllBookingsAdapter allBookingsAdapter;
TextView noitems;
RecyclerView recyclerView;
/**
 * Filled by ButterKnife.bind in onCreate, and passed to Global.parseCommError as the view for
 * error messages.
 */
@BindView(R.id.rootView) LinearLayout rootView;
@BindView(R.id.toolbartitle) TextView toolbartitle;
private JSONArray array;
/**
 * Holds every request subscription so onDestroy can dispose of any still pending.
 */
private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();


/**
 * Must run after ButterKnife.bind, because toolbartitle is null until then.
 */
private void init()
{
    final Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle(R.string.bookingtxt);
    toolbartitle.setText(R.string.bookingtxt);
    setSupportActionBar(toolbar);
    // getSupportActionBar returns the toolbar only after setSupportActionBar above. The home
    // button it enables is handled in onOptionsItemSelected.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    sendrequests();
}


@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Timber.v("current Page "+getLocalClassName());
    setContentView(R.layout.activity_mydrivesandofferssingle);
    ButterKnife.bind(this);
    Global.currentid=Global.getCurrentUserData(this,"id",false);
    init();
}
/**
 * The adapter is attached before the request is sent, so the response only has to fill driveList
 * and notify it.
 */
private void sendrequests()
{
    recyclerView = findViewById(R.id.drivesrecycler);
    noitems=findViewById(R.id.noitems);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    allBookingsAdapter = new AllBookingsAdapter(this, driveList);
    recyclerView.setAdapter(allBookingsAdapter);
    // Gson turns this map into a JSON object such as {"type":"allbookings","id":...} in
    // sendApiRequest.
    HashMap map=new HashMap();
    map.put("type","allbookings");
    map.put("id",Global.getCurrentUserData(this,"id",false));
    sendApiRequest(map);
}



@Override
public boolean onNavigationItemSelected(MenuItem item) {
    Global.MenusView(item.getItemId(),this);
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);
    return true;
}



/**
 * The home (up) button closes this screen. Every item still falls through to the superclass.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
        case android.R.id.home:
            this.finish();
            break;
    }
    return super.onOptionsItemSelected(item);
}

/**
 * The row position goes into the request so that apiResponse can find the same row when the delete
 * succeeds.
 */
@Override
public void deleteitem(Drive drive, int position) {
    HashMap<String,Object> params=new HashMap<>();
    params.put("type","deletedrive");
    params.put("itemtype",drive.getType());
    params.put("position",position);
    params.put("driveid",drive.getId());
    showDeleteDialogue(params);
}
private void showDeleteDialogue(HashMap<String,Object> params) {
    AlertDialog.Builder builder=new AlertDialog.Builder(this);
    // Only "driveoffer" gets the offer wording. Every other type gets the drive wording.
    if (params.get("itemtype").toString(). contentEquals("driveoffer")) {
        builder.setTitle(getString(R.string.delete));
        builder.setMessage(getString(R.string.deleteoffer_desc));
    } else {
        builder.setTitle(getString(R.string.deletedrive_title));
        builder.setMessage(getString(R.string.deletedrive_desc));
    }
    // The dialog cannot be dismissed from outside, so only No or Yes closes it.
    builder.setCancelable(false);
    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    });
    builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            sendApiRequest(params);
        }
    });
    builder.create().show();
}

/**
 * Sends any request map through the shared endpoint. The network call runs on the io scheduler and
 * results arrive on the main thread. The loader appears on subscribe and is stopped on completion.
 * Failures go to Global.parseCommError with rootView.
 */
void sendApiRequest(Map map)
{
    Disposable disposable=ApiClient.getApi().normalapi(new Gson().toJsonTree(map)).
            subscribeOn(Schedulers.io()).
            observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(subscription -> Global.loader(this,getString(R.string.loading)) )
            .doOnComplete(Global::stoploader)
            .subscribe(response->{apiResponse(response);},
                    error -> {Global.parseCommError(this,error,rootView);});

    mCompositeDisposable.add(disposable);
}
/**
 * A "deletedrive" response updates one row. Any other type is treated as a list to append to
 * driveList.
 */
private void apiResponse(JsonElement response)
{
    try {
        JSONObject jsonObject = new JSONObject(response.toString());
        if (jsonObject.getString("type").equals("deletedrive")) {
            if (jsonObject.getString("msg").equals("success")) {
                // The position comes back as a string. For example, "2" selects driveList.get(2),
                // read before the row is removed.
                Drive deletedDrive = driveList.get(Integer.parseInt(jsonObject.getString("position")));
                // Offers are removed under "driveOffer" by offer id. Other types are removed under
                // "drives" by drive id and also show a money-transferred dialog.
                if (deletedDrive.getType().contentEquals("driveoffer")) {
                    Toast.makeText(this, getResources().getString(R.string.deleted), Toast.LENGTH_LONG).show();
                    removeItemGeofire(deletedDrive.getOfferId(),"driveOffer",deletedDrive.getTostring());

                }
                else {
                    removeItemGeofire(deletedDrive.getDriveid(),"drives",deletedDrive.getTostring());
                    Global.AlertDialog(getString(R.string.success), getString(R.string.transfered_money), this,
                            true);
                }
                // The row is removed only after deletedDrive has been used for the Firebase
                // cleanup above.
                driveList.remove(Integer.parseInt(jsonObject.getString("position")));
                allBookingsAdapter.notifyItemRemoved(Integer.parseInt(jsonObject.getString("position")));
                allBookingsAdapter.notifyDataSetChanged();
                // The balance returned with the delete is saved as the current user's stored
                // balance.
                Global.UpdateCurrentUserData(this, "balance", jsonObject.getString("balance"));
            } else {
                Toast.makeText(this, jsonObject.getString("msg"), Toast.LENGTH_LONG).show();
            }
        }
        else {
            // The count is compared as a string, so only the exact value "0" shows the empty-state
            // text.
            if (jsonObject.getString("count").contentEquals("0")) {
                noitems.setVisibility(View.VISIBLE);
            }
            // "data" is read as a string and parsed again as an array. Each element becomes a
            // Drive built with the response's type.
            array = new JSONArray(jsonObject.getString("data"));
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = new JSONObject(array.get(i).toString());
                    Drive drive = new Drive(item, jsonObject.getString("type"));
                    driveList.add(drive);
                }
            }
            allBookingsAdapter.notifyDataSetChanged();
        }

    }
    catch (JSONException e)
    {
        // Parse failures are only logged. Rows added before the failure stay in driveList, and the
        // adapter is notified of them.
        Timber.e(e.getMessage());
        allBookingsAdapter.notifyDataSetChanged();
    }
}

/**
 * Clearing disposes of pending requests, so their callbacks do not run against a destroyed
 * activity.
 */
@Override
protected void onDestroy() {
    mCompositeDisposable.clear();
    super.onDestroy();
}

// Removes the entries stored under "<type>/<id>_non_<n>": the first one, then one more per key in tostring.
private void removeItemGeofire(String id,String type,String tostring)
{
    DatabaseReference fDbRef=Global.fDbRef;
    try {
        fDbRef.child(type + "/" + id + "_non_" + 1).removeValue();
        Timber.v("removing path " + type + "/" + id + "_non_" + 1);
        // Only the number of keys in tostring matters. Their names and values are ignored.
        JSONObject jsonObject=new JSONObject(tostring);
        for(int i=0;i<jsonObject.length();i++)
        {
            // The suffix is offset by 2 because "_non_1" was removed above. Example: type "drives",
            // id "42" and three keys in tostring remove drives/42_non_1 through drives/42_non_4.
            String suffix = "" + (i + 2);
            Timber.v("removing path " + type + "/" + id + "_non_" + suffix);
            fDbRef.child(type + "/" + id + "_non_" +  suffix).removeValue();
        }
    }
    catch (Exception e){
        Timber.e(e.getMessage());
    }
}
}
