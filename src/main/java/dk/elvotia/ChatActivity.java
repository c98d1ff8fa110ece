/*
 * Runs a one-to-one chat between the signed-in user and one peer over Firebase Realtime Database,
 * with a REST backend for inbox metadata and push notifications. onCreate reads the peer from the
 * "activity_data" extra, builds one message path for each side, wires the send button and attaches
 * a listener that fills chats from the user's own path. Sending writes the message to both paths
 * and, on the first send, asks the server to update inbox metadata. It then asks the server for a
 * push unless the peer's in-chat node says they are viewing. The user's own in-chat flag is set on
 * resume and cleared on pause.
 */
package dk.elvotia;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import dk.elvotia.Adapters.ChatsAdapter;
import dk.elvotia.classes.ChatMessage;
import dk.elvotia.helper.Global;
import dk.elvotia.rest.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import static android.widget.Toast.LENGTH_LONG;
import static dk.elvotia.helper.Global.fDbRef;
import static dk.elvotia.helper.Global.getCurrentUserData;
import static dk.elvotia.helper.Global.parseCommError;

/**
 * Implements the navigation listener, but onNavigationItemSelected returns false for every item.
 */
public class ChatActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    ImageView sendcomment, sendchat;
    EditText usercomment, chatmsg;
    ChatsAdapter chatsAdapter;
    /**
     * The adapter renders this same list object. The child listener appends to it and notifies the
     * adapter.
     */
    ArrayList<ChatMessage> chats = new ArrayList<>();
    private String chat_data;
    private String drive_id;
    private String chatwith_id;

    Toolbar toolbar;
    private JSONObject jsonObject;
    TextView tv_header_title;
    RecyclerView recy;
    String msg;
    @BindView(R.id.rootView)
    RelativeLayout rootView;
    private Menu menu;

    /**
     * The adapter and RecyclerView are set up before the try block because the listener attached
     * there appends to chats and notifies chatsAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.v("current Page " + getLocalClassName());
        setContentView(R.layout.chat_activity);
        ButterKnife.bind(this);
        sendchat = findViewById(R.id.sendchat);
        recy = findViewById(R.id.chatsrecycler);
        recy.setLayoutManager(new LinearLayoutManager(this));
        chatmsg = findViewById(R.id.chatmsg);
        tv_header_title = findViewById(R.id.tv_header_title);
        chatsAdapter = new ChatsAdapter(this, chats);
        recy.setAdapter(chatsAdapter);
        init();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {

            // Holds a JSON string. The try block below needs its "chatwithid" and
            // "chatwithusername" keys.
            chat_data = bundle.getString("activity_data");
        }

        try {

            jsonObject = new JSONObject(chat_data);
            chatwith_id = jsonObject.getString("chatwithid");
            tv_header_title.setText(jsonObject.getString("chatwithusername"));
            // Each side owns a copy of the conversation. With user 7 chatting to user 12, this
            // screen reads messages/7_12 and also writes to messages/12_7, which the peer's screen
            // reads as its own path.
            ownChatRef = fDbRef.child("messages").child(getCurrentUserData(this, "id", false) + "_" + chatwith_id);
            peerChatRef = fDbRef.child("messages").child(chatwith_id + "_" + getCurrentUserData(this, "id", false));
            SendComment();
            firebaselistener(ownChatRef);

        } catch (JSONException e) {
            e.printStackTrace();
            Timber.v(e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks users/<me>_<other>/inchat as "1" while this screen is visible. onPause sets it
        // back to "0". The peer reads it to decide whether to send a push. This relies on
        // chatwith_id, which onCreate sets before onResume runs.
        ownInChatRef = fDbRef.child("users").child(getCurrentUserData(this, "id", false) + "_" + chatwith_id).child("inchat");
        ownInChatRef.setValue("1");
    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Attaches the send handler. isEmpty lets a message made only of spaces through. Each message
     * is pushed under a new key at both paths, so the listener on each side sees it.
     */
    private void SendComment() {
        sendchat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                msg = chatmsg.getText().toString();
                if (msg.isEmpty()) {
                    Toast.makeText(ChatActivity.this, "You can't post an empty message!", LENGTH_LONG).show();
                } else {
                    ChatMessage message = new ChatMessage();

                    message.setChatmessage(msg);
                    message.setMessagefrom(getCurrentUserData(ChatActivity.this, "id", false));
                    message.setMessageto(chatwith_id);
                    ownChatRef.push().setValue(message);
                    peerChatRef.push().setValue(message);

                    // msgCount starts at 0 in each new activity instance. The first send after the
                    // screen opens therefore updates inbox metadata twice, once with each user as
                    // user_id, and later sends in the same instance skip it.
                    if (msgCount == 0) {
                        Map<String, String> jsonparam = new HashMap<>();
                        jsonparam.put("type", "update_userinbox_meta");
                        jsonparam.put("user_id", getCurrentUserData(ChatActivity.this, "id", false));
                        jsonparam.put("sender_id", chatwith_id);
                        sendApiRequest(jsonparam);

                        jsonparam = new HashMap<>();
                        jsonparam.put("type", "update_userinbox_meta");
                        jsonparam.put("sender_id", getCurrentUserData(ChatActivity.this, "id", false));
                        jsonparam.put("user_id", chatwith_id);
                        sendApiRequest(jsonparam);
                        msgCount = 1;
                    }
                    // The text is passed now, before the field is cleared below, because the
                    // notification is built later inside an asynchronous Firebase read.
                    checkUserInChat(msg);
                    chatmsg.setText("");
                }
            }
        });
    }

    private DatabaseReference ownChatRef, ownInChatRef,peerInChatRef;
    private DatabaseReference peerChatRef;
    private ChildEventListener chatListener;

    /**
     * Reads users/<peer>_<me> once. onResume writes only the inchat child, but this reads the
     * whole node, so the check below runs on the string form of its value, such as {inchat=1}.
     */
    private void checkUserInChat(String msg) {

        Timber.v("checkUserInChat " + chatwith_id + "_" + getCurrentUserData(this, "id", false));

        peerInChatRef = fDbRef.child("users").child(chatwith_id + "_" + getCurrentUserData(this, "id", false));
        peerInChatRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Timber.v("onDataChange " + dataSnapshot);
                try {
                    Map<String, String> jsonparam = new HashMap<>();
                    jsonparam.put("type", "notify");
                    jsonparam.put("from_id", getCurrentUserData(ChatActivity.this, "id", false));
                    jsonparam.put("title", "New Message");
                    jsonparam.put("message", "From : " + getCurrentUserData(ChatActivity.this, "username", false) + ", " + msg);
                    jsonparam.put("to_id", chatwith_id);
                    jsonparam.put("chatwithusername", getCurrentUserData(ChatActivity.this, "username", false));
                    jsonparam.put("push_type", "messagenotification");
                    Timber.v("fgf " + dataSnapshot.getValue());
                    // There are three cases. No node, as when the peer has never opened this chat,
                    // sends the notify request. A value whose text contains "0", such as
                    // {inchat=0}, sends it too. Anything else, such as {inchat=1}, is only logged.
                    if (dataSnapshot.exists()) {
                        if (dataSnapshot.getValue().toString().contains("0")) {
                            sendApiRequest(jsonparam);
                        } else {
                            Timber.v("fgf " + dataSnapshot.getValue());
                        }
                    } else {
                        sendApiRequest(jsonparam);
                    }

                } catch (Exception e) {
                    Timber.v(e.getMessage());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    /**
     * onChildAdded fires once for every existing message when attached, then for each new push.
     * That way history loads first and new messages append. Each child must have chatmessage,
     * messagefrom and messageto, or the toString call throws. It is removed in onDestroy.
     */
    public void firebaselistener(DatabaseReference messagesRef) {
        chatListener = messagesRef.addChildEventListener(new ChildEventListener() {
            // getValue is cast to a Map of the message's fields. Each call adds one row, redraws
            // the whole list and scrolls to the newest message.
            public void onChildAdded(DataSnapshot dataSnapshot, String prevChildKey) {
                Timber.v(dataSnapshot.toString());
                Map map = (Map) dataSnapshot.getValue();

                Timber.v(map.toString());

                String message = map.get("chatmessage").toString();
                String from = map.get("messagefrom").toString();
                String to = map.get("messageto").toString();

                chats.add(new ChatMessage(message, from, to));

                chatsAdapter.notifyDataSetChanged();
                recy.scrollToPosition(chats.size() - 1);
            }

            public void onChildChanged(DataSnapshot dataSnapshot, String prevChildKey) {
            }

            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            public void onChildMoved(DataSnapshot dataSnapshot, String prevChildKey) {
            }

            public void onCancelled(DatabaseError firebaseError) {
            }
        });
    }

    /**
     * Handles messages the same way, but for the legacy com.firebase.client API. This listener is
     * not stored in chatListener, so onDestroy does not remove it.
     */
    public void firebaselistener(com.firebase.client.Firebase messagesRef) {
        messagesRef.addChildEventListener(new com.firebase.client.ChildEventListener() {
            public void onChildAdded(com.firebase.client.DataSnapshot dataSnapshot, String prevChildKey) {

                Map map = dataSnapshot.getValue(Map.class);

                String message = map.get("chatmessage").toString();
                String from = map.get("messagefrom").toString();
                String to = map.get("messageto").toString();
                chats.add(new ChatMessage(message, from, to));

                chatsAdapter.notifyDataSetChanged();
                recy.scrollToPosition(chats.size() - 1);
            }

            public void onChildChanged(com.firebase.client.DataSnapshot dataSnapshot, String prevChildKey) {
            }

            public void onChildRemoved(com.firebase.client.DataSnapshot dataSnapshot) {
            }

            public void onChildMoved(com.firebase.client.DataSnapshot dataSnapshot, String prevChildKey) {
            }

            public void onCancelled(com.firebase.client.FirebaseError firebaseError) {
            }
        });
    }

    /**
     * Records only whether the inbox metadata requests have been sent in this instance. It goes
     * from 0 to 1 and stays there.
     */
    int msgCount = 0;

    @Override
    public void onPause() {
        super.onPause();
        // ownInChatRef is set in onResume, which runs before any onPause, so it is non-null here.
        ownInChatRef.setValue("0");
    }

    @Override
    protected void onDestroy() {
        // Detaches from ownChatRef, the path firebaselistener was given in onCreate. chatListener
        // is null when onCreate's try block failed before the listener was attached.
        if (chatListener != null) ownChatRef.removeEventListener(chatListener);
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning false leaves the tapped item unhandled and not shown as selected.
        return false;
    }

    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * Carries both the inbox metadata requests and the notify requests. No loader is shown on
     * subscribe, but stoploader still runs when a call completes.
     */
    void sendApiRequest(Map<String, String> jsonparam) {
        Disposable mDisposable = ApiClient.getApi().normalapi(new Gson().toJsonTree(jsonparam))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(Global::stoploader)
                .subscribe(this::apiResponse, error -> parseCommError(this, error, rootView));
        mCompositeDisposable.add(mDisposable);
    }

    /**
     * Replies are only logged. A reply without "type" throws, and the catch logs it.
     */
    private void apiResponse(JsonElement response) {
        try {
            Timber.v(response.toString());
            JSONObject jsonObject = new JSONObject(response.toString());
            String type = jsonObject.getString("type");
            Timber.v(jsonObject.toString());
            Timber.v(type);

        } catch (Exception e) {
            Timber.e(e.toString());
        }

    }

}
