/*
 * Shows chat messages as bubbles, choosing one of two layouts by whether the signed-in user sent
 * the message. getItemViewType compares the current user id from Global with each message's
 * sender, and onCreateViewHolder inflates the matching layout for that type. Binding fills in the
 * text and loads the sender's profile picture with Picasso. It also makes the picture open that
 * sender's profile through the shared Global.currentdrive.
 */
package dk.elvotia.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import dk.elvotia.R;
import dk.elvotia.classes.ChatMessage;
import dk.elvotia.helper.Global;
import dk.elvotia.profile.ProfileViewActivity;

import java.util.ArrayList;

public class ChatsAdapter extends RecyclerView.Adapter<ChatsAdapter.ViewHolder> {
    Context context;
    ArrayList<ChatMessage> chats;
    private String userImagePath = "";


    public ChatsAdapter(Context context, ArrayList<ChatMessage> chats) {
        this.context=context;
        this.chats=chats;
    }


    @Override
    public int getItemViewType(int position) {

        // The current user id is read from Global on every call. A row is typed 2 when that id
        // matches the sender, otherwise 1.
        if(Global.getCurrentUserData(context,"id",false).equals(chats.get(position).getMessagefrom())) {
            return 2;
        }
        else{
            return 1;
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.recipient_chat, parent, false);
        // Type 1 (someone else's message) uses chat_sender and type 2 (the user's own) uses
        // recipient_chat. The view inflated before the switch is used for any other type.
        switch (viewType){
            case 1:
                v = inflater.inflate(R.layout.chat_sender, parent, false);
                break;
            case 2:
                v = inflater.inflate(R.layout.recipient_chat, parent, false);
                break;
        }

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.chattxt.setText(chats.get(position).getChatmessage());

        // The image path is built from the sender id, e.g. sender 42 loads SERVER_IMAGE_URL +
        // "profile/42.jpg". A failed load shows the profile drawable instead.
        Picasso.get()
                .load(Global.SERVER_IMAGE_URL+"profile/"+chats.get(position).getMessagefrom()+".jpg")
                .error(context.getResources().getDrawable(R.drawable.profile))
                .into(holder.chatimg);

        holder.chatimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Global.currentdrive must already be set, since the sender id is written into it as
            // the profile owner before ProfileViewActivity opens.
            Global.currentdrive.setProfileOwnerID(chats.get(position).getMessagefrom());
                Global.goToClass(context,ProfileViewActivity.class);

            }
        });
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        // Holder for our list items
        TextView chattxt;
        CircleImageView chatimg;
        public ViewHolder(View itemView) {
            super(itemView);
            chattxt = itemView.findViewById(R.id.chattxt);
            chatimg = itemView.findViewById(R.id.chatimg);

        }
    }

}
