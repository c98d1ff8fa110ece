/*
 * Shows the current user's account log entries as a vertical list. onCreate inflates the layout
 * and binds rootView, then init wires the toolbar, RecyclerView and adapter before sending a
 * "logs" request keyed by the stored user id. sendApiRequest runs the call on an IO thread and
 * delivers the reply on the main thread to apiResponse. apiResponse appends the parsed entries to
 * the list the adapter shares and then notifies it. Each subscription is kept in a
 * CompositeDisposable that onDestroy clears.
 */
package dk.elvotia;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import dk.elvotia.Adapters.AdapterAccountHistory;
import dk.elvotia.classes.Logs;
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

public class AccountHistoryActivity extends AppCompatActivity {
    AdapterAccountHistory adapterAccountHistory;
    /**
     * The adapter is built over this same list object, so apiResponse appends to it in place and
     * only notifies; assigning a new list here would leave the adapter showing the old one.
     */
    ArrayList<Logs> logslist = new ArrayList<>();
    RecyclerView recyclerView;
    @BindView(R.id.rootView)
    LinearLayout rootView;
    /**
     * Holds every request subscription so that onDestroy can cancel calls still pending when the
     * screen closes.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    private TextView noitems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.activity_accounthistory);
        // Must come after setContentView, because binding looks up rootView in the inflated
        // layout; the error handler in sendApiRequest passes rootView on.
        ButterKnife.bind(this);
        init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu_item) {
        if (menu_item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menu_item);
    }

    private void init() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.recyclerView = findViewById(R.id.accounthistory);
        this.noitems = findViewById(R.id.noitems);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is attached before the request is sent, since apiResponse never sets it and
        // only calls notifyDataSetChanged.
        this.adapterAccountHistory = new AdapterAccountHistory(this, this.logslist);
        this.recyclerView.setAdapter(this.adapterAccountHistory);
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "logs");
        // The request body becomes {"type":"logs","userid":<stored id>} once sendApiRequest
        // converts the map with Gson.
        params.put("userid", Global.getCurrentUserData(this, "id", false));
        sendApiRequest(params);
    }

    void sendApiRequest(Map<String, String> map) {
        // Work is subscribed on the IO scheduler and observed on the main thread, so apiResponse
        // and the error handler can touch views; the loader is shown on subscribe and dismissed on
        // completion.
        Disposable disposable = ApiClient.getApi().normalapi(new Gson().toJsonTree(map)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> Global.loader(this, getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(this::apiResponse, error -> Global.parseCommError(this, error, this.rootView));
        this.mCompositeDisposable.add(disposable);
    }

    @Override
    protected void onDestroy() {
        // clear() disposes the pending subscriptions, so no reply reaches apiResponse after the
        // views are gone.
        this.mCompositeDisposable.clear();
        super.onDestroy();
    }

    private void apiResponse(JsonElement jsonElement) {
        try {
            JSONObject reply = new JSONObject(jsonElement.toString());
            // Every entry must carry amount, date, itemname, type and status. A missing key throws
            // JSONException, which skips the rest of the loop but keeps the entries already added
            // to the list; the adapter is told of them in the catch.
            JSONArray rows = new JSONArray(reply.getString("data"));
            for (int i = 0; i < rows.length(); i++) {
                Logs logs = new Logs();
                JSONObject row = new JSONObject(rows.get(i).toString());
                logs.setAmount(row.getString("amount"));
                logs.setDate(row.getString("date"));
                logs.setItemname(row.getString("itemname"));
                logs.setType(row.getString("type"));
                logs.setStatus(row.getString("status"));
                this.logslist.add(logs);
            }
            // The empty-state label is only ever shown here, never hidden, and only when the reply
            // yields no entries.
            if (this.logslist.size() < 1) {
                this.noitems.setVisibility(View.VISIBLE);
            }
            this.adapterAccountHistory.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
            // Notifying on failure too makes the entries parsed before the bad one appear.
            this.adapterAccountHistory.notifyDataSetChanged();
        }
    }
}
