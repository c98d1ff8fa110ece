/*
 * Lists the user's conversations, showing each partner's name and photo plus a preview of the
 * newest message, read from Firebase. Each bind starts a one-time query on
 * messages/<currentUser>_<partner> for its last key. The callback fills in the preview and hides
 * the progress bar only if the holder is still tagged with that partner. The host context must
 * implement InboxMsg, which receives the partner's ids and name when a row is tapped.
 * conversationRef, dateMaxRef and lastMessage are adapter fields reassigned on each bind or
 * callback, so they hold only the latest query or result.
 */
package dk.elvotia.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.firebase.client.Firebase;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import dk.elvotia.R;
import dk.elvotia.classes.ChatUser;
import dk.elvotia.helper.Global;

import java.util.ArrayList;
import java.util.Map;

public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.ViewHolder> {
    ArrayList<ChatUser> inboxList;
    Context context;
    InboxMsg inboxMsg;
    private final String current_user_id;
    private DatabaseReference conversationRef;
    private Query dateMaxRef;
    private Map lastMessage;

    public InboxAdapter(ArrayList<ChatUser> inboxList, Context context) {
        this.inboxList = inboxList;
        this.context = context;
        // The cast makes the context the click target. A context that does not implement InboxMsg
        // throws ClassCastException here.
        inboxMsg = (InboxMsg) context;
        // Gives the Firebase client its Android context before any query is made.
        Firebase.setAndroidContext(context);
        // The signed-in user id is read once, so every row uses the user who was signed in when
        // the adapter was built.
        current_user_id = Global.getCurrentUserData(context, "id", false);
    }

    @Override
    public InboxAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.single_inbox, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final InboxAdapter.ViewHolder holder, final int position) {

        holder.sendername.setText(inboxList.get(position).getUsername());
        // Tapping a row passes its partner's user id, player id and username to the host.
        holder.single_message_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inboxMsg.inboxmsg(inboxList.get(position).getUserId(), inboxList.get(position).getPlayerId(), inboxList.get(position).getUsername());
            }
        });
        Picasso.get()
                .load(Global.SERVER_IMAGE_URL+"profile/"+inboxList.get(position).getUserId()+".jpg")
                .error(context.getResources().getDrawable(R.drawable.profile))
                .into(holder.person_photo);
        if(holder.sendertxt.getText().toString().contentEquals("no")){
            holder.sendertxt.setText("");
        }
        // A recycled holder is set back, and tagged with this row's user so that a late read
        // for the row it showed before is dropped.
        holder.sendertxt.setText("");
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.itemView.setTag(inboxList.get(position).getUserId());
        // The conversation key joins the two ids with an underscore, e.g. user 7 and partner 12
        // read messages/7_12. Only this order of the pair is queried.
        conversationRef = Global.fDbRef.child("messages").child(current_user_id+"_"+inboxList.get(position).getUserId());

        // Ordering by key and keeping the last one yields only the newest-keyed message. The
        // single-value listener reads it once rather than following later changes.
        dateMaxRef = conversationRef.orderByKey().limitToLast(1);
        dateMaxRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!inboxList.get(position).getUserId().equals(holder.itemView.getTag())) return;
                // The query result is a map with one entry, keyed by message key. The loop swaps
                // lastMessage for that entry's fields. On an empty conversation getValue is null and
                // keySet throws.
                lastMessage = (Map) dataSnapshot.getValue();
                String chatmessage = null;
                String messagefrom = null;
                String messageto = null;
                String serverTime  = null;
                try {
                    for (Object key : lastMessage.keySet()) {
                        lastMessage = (Map) lastMessage.get(key);
                    }
                    chatmessage = lastMessage.get("chatmessage").toString();
                    messagefrom = lastMessage.get("messagefrom").toString();
                    messageto = lastMessage.get("messageto").toString();
                    serverTime = lastMessage.get("serverTime").toString();

                    // Messages the user sent get a prefix, e.g. "Hi" sent by the user shows as
                    // "You: Hi".
                    if (messagefrom.contentEquals(current_user_id)) {
                        holder.sendertxt.setText("You: "+chatmessage);
                    }else{
                        holder.sendertxt.setText(chatmessage);
                    }
                    holder.messagetime.setText("0.00");

                    holder.progressBar.setVisibility(View.GONE);
                    holder.sendertxt.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    holder.progressBar.setVisibility(View.GONE);
                }

            }
            // A cancelled read changes nothing, so the progress bar that was made visible above
            // stays shown.
            @Override
            public void onCancelled(DatabaseError firebaseError) {
            }
        });

        holder.sendername.setText(inboxList.get(position).getUsername());



    }

    @Override
    public int getItemCount() {
        return inboxList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView sendername;
        TextView sendertxt;
        TextView messagetime;
        CircleImageView person_photo;
        ProgressBar progressBar;
        LinearLayout single_message_row;

        public ViewHolder(View itemView) {
            super(itemView);
            sendername = itemView.findViewById(R.id.message_row_name);
            sendertxt = itemView.findViewById(R.id.message_row_txt);
            messagetime = itemView.findViewById(R.id.messagetime);
            progressBar = itemView.findViewById(R.id.progressBar);
            person_photo = itemView.findViewById(R.id.person_photo);
            single_message_row = itemView.findViewById(R.id.single_message_row);

        }
    }
    /**
     * Callback the host context implements to open a conversation from a tapped row, given the
     * partner's user id, player id and name.
     */
    public interface InboxMsg {
        public void inboxmsg(String Userid, String playerid, String messageWith);
    }
}
