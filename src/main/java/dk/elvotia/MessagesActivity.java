/*
 * Shows the current user's inbox as a list of chat partners and opens a chat with the one picked.
 * onCreate sets up the drawer and the list through init, initviews and viewsettings, then sends a
 * "get_userinbox_meta" request. When the adapter reports a pick through inboxmsg, a
 * "get_single_user_data" request follows. Both requests go through sendApiRequest into
 * apiResponse, where the reply's "type" decides between filling inboxList and opening
 * ChatActivity. inboxList is shared between apiResponse, which appends to it, and the adapter
 * built on it.
 */
package dk.elvotia;

import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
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
import com.squareup.picasso.Picasso;

import dk.elvotia.Adapters.InboxAdapter;
import dk.elvotia.classes.ChatUser;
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
import org.json.JSONObject;

import timber.log.Timber;

public class MessagesActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, InboxAdapter.InboxMsg {
    LinearLayoutManager llm;
    RecyclerView recyclerView;
    ArrayList<ChatUser> inboxList = new ArrayList<>();
    InboxAdapter inboxAdapter;
    TextView message_row_name, message_row_txt, nomsg;
    ImageView message_img;
    private Menu menu;
    private JSONObject jsonObject3;
    private String user_id = "";
    private String player_id = "";
    private String username = "";
    @BindView(R.id.rootView)
    LinearLayout rootView;
    private Toolbar toolbar;
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.activity_messages);
        // Must follow setContentView, because the binding looks up rootView in the inflated
        // layout; rootView is later handed to parseCommError to show request errors.
        ButterKnife.bind(this);
        // init has to run before the request, since apiResponse uses inboxAdapter and nomsg, which
        // are only created inside init's chain of calls.
        init();
        Map map = new HashMap();
        map.put("type", "get_userinbox_meta");
        map.put("user_id", Global.getCurrentUserData(MessagesActivity.this, "id", false));
        sendApiRequest(map);


    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // The toggle ties the drawer to the toolbar's menu button, and syncState makes the icon
        // match whether the drawer is currently open or closed.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);


        View hView = navigationView.getHeaderView(0);
        TextView drawer_username = hView.findViewById(R.id.drawer_username);
        ImageView settingsImage = hView.findViewById(R.id.settings_icon);
        settingsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.goToClass(MessagesActivity.this, SettingsActivity.class);
            }
        });
        // The stored whole name is parsed as HTML, so markup or entities in it are shown rendered,
        // not as raw text.
        drawer_username.setText(Html.fromHtml(Global.getCurrentUserData(MessagesActivity.this, "whole_name", false)));

        ImageView person_photo = hView.findViewById(R.id.person_photo);

        // The photo URL is SERVER_IMAGE_URL + "profile/" + user id + ".jpg", so user id 42 loads
        // ".../profile/42.jpg"; if that load fails, the bundled profile drawable is shown.
        Picasso.get().load(Global.SERVER_IMAGE_URL + "profile/" + Global.getCurrentUserData(MessagesActivity.this, "id", false) + ".jpg").error(getResources().getDrawable(R.drawable.profile)).into(person_photo);


        Menu m = navigationView.getMenu();
        // The loop restyles only items nested in submenus, spanning the bold font over each whole
        // title (0 to its length); top-level items keep their titles.
        Global.CheckMenus(m, this);
        for (int i = 0; i < m.size(); i++) {
            SubMenu subMenu = m.getItem(i).getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    SpannableString styledString = new SpannableString(subMenuItem.getTitle());
                    styledString.setSpan(Global.fontSpan(Global.customFont(getBaseContext(), "open_bold")), 0, styledString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subMenuItem.setTitle(styledString);
                }
            }
        }
        // Without this the drawer taps would never reach onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);
        initviews();
    }


    private void initviews() {
        recyclerView = findViewById(R.id.inboxlists);
        nomsg = findViewById(R.id.nomsg);
        viewsettings();

    }

    private void viewsettings() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets this activity as its InboxMsg callback, which is how taps on a row
        // reach inboxmsg.
        inboxAdapter = new InboxAdapter(inboxList, this);
        recyclerView.setAdapter(inboxAdapter);
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Returning false afterwards tells NavigationView not to mark the tapped item as selected.
        Global.MenusView(item.getItemId(), MessagesActivity.this);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return false;
    }


    @Override
    public void inboxmsg(String chatuserid, String receiver_token, String username) {
        // The picked partner's id, token and name are kept in fields; the chat screen itself opens
        // only when the reply reaches apiResponse.
        user_id = chatuserid;
        player_id = receiver_token;
        this.username = username;
        Map map = new HashMap();
        map.put("type", "get_single_user_data");
        map.put("user_id", chatuserid);
        sendApiRequest(map);


    }


    @Override
    protected void onDestroy() {
        // Disposes pending requests so their callbacks cannot run against the destroyed activity.
        mCompositeDisposable.clear();
        super.onDestroy();
    }

    void sendApiRequest(Map map) {

        // The map becomes a Gson JSON tree and is sent through normalapi on the io scheduler, with
        // results delivered on the main thread. The loader appears on subscribe and is stopped on
        // completion. Each disposable is kept so onDestroy can cancel it.
        Disposable disposable = ApiClient.getApi().normalapi(new Gson().toJsonTree(map)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(subscription -> Global.loader(MessagesActivity.this, getString(R.string.loading)))
                .doOnComplete(Global::stoploader)
                .subscribe(this::apiResponse, e -> {
                    Global.parseCommError(MessagesActivity.this, e, rootView);

                });
        mCompositeDisposable.add(disposable);

    }

    private void apiResponse(JsonElement response) {
        try {

            Timber.v(response.toString());
            JSONObject jsonobj = new JSONObject(response.toString());
            // "data" is read as text and parsed again below, as an object for a single user or as
            // an array for the inbox.
            String data = jsonobj.getString("data");
            if (jsonobj.getString("type").contentEquals("get_single_user_data")) {
                JSONObject user = new JSONObject(data);
                // The partner's id and username are added to the whole reply, and that object is
                // what ChatActivity receives.
                jsonobj.put("chatwithid", user.getString("id"));
                jsonobj.put("chatwithusername", user.getString("username"));
                Global.goToClassWithData(this, ChatActivity.class, jsonobj);
            } else {
                // Any reply type other than "get_single_user_data" is treated as the inbox list.
                JSONArray rows = new JSONArray(data);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = new JSONObject(rows.get(i).toString());
                    // org.json reads a JSON null as the text "null", so a row like {"id": null,
                    // ...} is skipped and never reaches the list.
                    if (!row.getString("id").contentEquals("null")) {
                        inboxList.add(new ChatUser(row.getString("id"), row.getString("username")));
                    }
                }
                // After the append, an empty list shows the nomsg text.
                if(inboxList.size() < 1){
                    nomsg.setVisibility(View.VISIBLE);
                }
                inboxAdapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            // Any parse failure, such as a missing "data" key, is only logged and the list stays
            // as it was.
            Timber.e(e.toString());
        }
    }
}
