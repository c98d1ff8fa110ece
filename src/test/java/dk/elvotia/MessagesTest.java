/*
 * Robolectric tests of the messaging screens: the inbox reached from the navigation drawer, the
 * one-to-one chat, and what the test server records when a message is sent. Each test creates
 * users and seeds conversations by writing ChatMessage entries under messages/<me>_<partner> in
 * the database reference held by Global. It then starts activities and waits for RecyclerView rows
 * to show the expected text. The row and text helpers return null while a position has no bound
 * holder, so they can sit inside waiting conditions without throwing.
 */
package dk.elvotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import dk.elvotia.classes.ChatMessage;
import dk.elvotia.helper.Global;
import dk.elvotia.profile.ProfileViewActivity;

public class MessagesTest extends AppTest {

    /**
     * Looks up the holder bound at adapter position i in the RecyclerView with id list; before
     * data arrives, or once the row has scrolled off, there is no holder and null is returned.
     */
    static View row(Activity a, int list, int i) {
        RecyclerView.ViewHolder h = ((RecyclerView) a.findViewById(list)).findViewHolderForAdapterPosition(i);
        return h == null ? null : h.itemView;
    }

    /**
     * A null row passes straight through as null, so a condition chained from row(...) stays false
     * instead of throwing while the list is still filling.
     */
    static String text(View row, int id) {
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * ChatActivity reads its partner from a JSON string under activity_data, for example
     * {"chatwithid":"7","chatwithusername":"Bent"}.
     */
    static ChatActivity openChat(String withId, String withUsername) throws Exception {
        JSONObject data = new JSONObject().put("chatwithid", withId).put("chatwithusername", withUsername);
        return start(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("activity_data", data.toString()));
    }

    @Test
    public void inboxFromTheDrawerListsTheChatPartnersWithTheNewestMessageAndOpensTheChat() throws Exception {
        String bent = newUser("Bent", "0"), carl = newUser("Carl", "0");
        // signIn returns the user's id; Anna is signed in last, so her id is me, the side every
        // conversation key starts with.
        String bentId = signIn(bent), carlId = signIn(carl), me = signIn(newUser("Anna", "0"));
        // Puts each partner into Anna's inbox metadata on the server; the assertions below expect
        // Bent in row 0 and Carl in row 1.
        api("type", "update_userinbox_meta", "user_id", me, "sender_id", bentId);
        api("type", "update_userinbox_meta", "user_id", me, "sender_id", carlId);
        // The ChatMessage arguments are text, sender and receiver. Bent's thread gets two
        // messages, the newer one sent by Anna, so its inbox preview is expected to carry the You:
        // prefix.
        Global.fDbRef.child("messages").child(me + "_" + bentId).push().setValue(new ChatMessage("Hello Bent", bentId, me));
        Global.fDbRef.child("messages").child(me + "_" + bentId).push().setValue(new ChatMessage("See you at 10", me, bentId));
        Global.fDbRef.child("messages").child(me + "_" + carlId).push().setValue(new ChatMessage("Is the parcel ready?", carlId, me));

        // Opens the inbox through the drawer menu item rather than starting MessagesActivity
        // directly, so the menu wiring is exercised as well.
        DefaultActivity home = start(DefaultActivity.class);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_messages, 0);
        Activity inbox = next(home);
        assertTrue(inbox instanceof MessagesActivity);
        // Rows fill asynchronously, so the test waits for both previews. Bent's newest message was
        // Anna's own, hence "You: See you at 10"; Carl's is shown as he sent it.
        waitFor(() -> "You: See you at 10".equals(text(row(inbox, R.id.inboxlists, 0), R.id.message_row_txt))
                && "Is the parcel ready?".equals(text(row(inbox, R.id.inboxlists, 1), R.id.message_row_txt)));
        View first = row(inbox, R.id.inboxlists, 0);
        assertEquals(bent, text(first, R.id.message_row_name));
        assertEquals(carl, text(row(inbox, R.id.inboxlists, 1), R.id.message_row_name));
        assertTrue(!text(first, R.id.messagetime).isEmpty());
        // Once bound, the row's spinner must be hidden and the partner photo must finish loading.
        assertEquals(View.GONE, first.findViewById(R.id.progressBar).getVisibility());
        waitFor(() -> ((ImageView) first.findViewById(R.id.person_photo)).getDrawable() != null);
        screenshot(inbox, "inbox");

        // Tapping the row must open the chat with that partner, with the partner name in the
        // header and the messages in send order, oldest at position 0.
        first.performClick();
        Activity chat = next(inbox);
        assertTrue(chat instanceof ChatActivity);
        assertEquals(bent, ((TextView) chat.findViewById(R.id.tv_header_title)).getText().toString());
        waitFor(() -> "See you at 10".equals(text(row(chat, R.id.chatsrecycler, 1), R.id.chattxt)));
        assertEquals("Hello Bent", text(row(chat, R.id.chatsrecycler, 0), R.id.chattxt));
    }

    @Test
    public void scrolledInboxRowsShowOnlyTheirOwnConversation() throws Exception {
        String me = signIn(newUser("Anna", "0"));
        // Twelve partners make the list longer than the screen, so holders get recycled; only the
        // first eleven get a message, leaving the last conversation without a preview.
        for (int i = 0; i < 12; i++) {
            // server.user gives the new user's id without signing in, so Anna stays the current
            // user.
            String id = server.user(newUser("P" + i, "0")).get("id");
            api("type", "update_userinbox_meta", "user_id", me, "sender_id", id);
            // the last conversation has no message yet
            if (i < 11) Global.fDbRef.child("messages").child(me + "_" + id).push().setValue(new ChatMessage("Message " + i, id, me));
        }
        MessagesActivity inbox = start(MessagesActivity.class);
        waitFor(() -> "Message 0".equals(text(row(inbox, R.id.inboxlists, 0), R.id.message_row_txt)));
        // a quick fling down, up and down again: rows are bound in recycled holders before their reads return
        RecyclerView list = inbox.findViewById(R.id.inboxlists);
        // Scrolling far past both ends three times binds rows into reused holders while earlier
        // reads are still pending, so a late result must only fill the row it was read for.
        list.scrollBy(0, 100000);
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        // After settling, row 10 must show its own message, and row 11, which has no message, must
        // show an empty string.
        waitFor(() -> "Message 10".equals(text(row(inbox, R.id.inboxlists, 10), R.id.message_row_txt)));
        assertEquals("", text(row(inbox, R.id.inboxlists, 11), R.id.message_row_txt));
        screenshot(inbox, "inbox_scrolled");
    }

    @Test
    public void aChatLeftTakesNoMoreMessages() throws Exception {
        String bent = newUser("Bent", "0");
        String bentId = signIn(bent), me = signIn(newUser("Anna", "0"));
        // Built with a controller instead of start, so the test can run pause, stop and destroy
        // itself.
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("activity_data", new JSONObject().put("chatwithid", bentId).put("chatwithusername", bent).toString())).setup();
        ChatActivity chat = controller.get();
        // android.R.id.home is the toolbar up arrow; selecting it must finish the chat.
        shadowOf(chat).clickMenuItem(android.R.id.home);
        assertTrue(chat.isFinishing());
        controller.pause().stop().destroy();
        // A message written after the screen is destroyed, followed by idling the main looper so
        // pending callbacks run; an adapter still at zero items shows the chat no longer receives
        // messages.
        Global.fDbRef.child("messages").child(me + "_" + bentId).push().setValue(new ChatMessage("Are you there?", bentId, me));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, ((RecyclerView) chat.findViewById(R.id.chatsrecycler)).getAdapter().getItemCount());
    }

    @Test
    public void chatBetweenTwoUsersShowsInBothAndPushesToTheOneOutsideIt() throws Exception {
        String anna = newUser("Anna", "0"), bent = newUser("Bent", "0");
        // Anna is signed in last, so the first chat screen is hers.
        String bentId = signIn(bent), annaId = signIn(anna);
        ChatActivity annas = openChat(bentId, bent);
        EditText annasText = annas.findViewById(R.id.chatmsg);

        // Sending while the field is empty must only show a toast.
        annas.findViewById(R.id.sendchat).performClick();
        assertEquals("You can't post an empty message!", ShadowToast.getTextOfLatestToast());

        annasText.setText("Hi Bent, I have a parcel");
        annas.findViewById(R.id.sendchat).performClick();
        waitFor(() -> "Hi Bent, I have a parcel".equals(text(row(annas, R.id.chatsrecycler, 0), R.id.chattxt)));
        // View type 2 marks a message from the signed-in user; Bent's view below checks type 1 for
        // the partner's message.
        assertEquals(2, ((RecyclerView) annas.findViewById(R.id.chatsrecycler)).findViewHolderForAdapterPosition(0).getItemViewType());
        // A successful send clears the input field.
        assertEquals("", annasText.getText().toString());
        // Bent is not in the chat: the server keeps a push for him; the pair is in both inboxes
        waitFor(() -> server.notifications.containsKey(bentId) && server.inbox.containsKey(bentId));
        Map<String, String> push = server.notifications.get(bentId).get(0);
        assertEquals("messagenotification", push.get("push_type"));
        // The push text is built as "From : <sender>, <message>".
        assertEquals("From : " + anna + ", Hi Bent, I have a parcel", push.get("message"));
        assertTrue(server.inbox.get(annaId).contains(bentId) && server.inbox.get(bentId).contains(annaId));

        // Switching the signed-in user to Bent while Anna's screen is still alive puts both chats
        // on screen at once, so Bent's reply must appear in both.
        signIn(bent);
        ChatActivity bents = openChat(annaId, anna);
        waitFor(() -> "Hi Bent, I have a parcel".equals(text(row(bents, R.id.chatsrecycler, 0), R.id.chattxt)));
        ((EditText) bents.findViewById(R.id.chatmsg)).setText("Great, when?");
        bents.findViewById(R.id.sendchat).performClick();
        waitFor(() -> "Great, when?".equals(text(row(bents, R.id.chatsrecycler, 1), R.id.chattxt))
                && "Great, when?".equals(text(row(annas, R.id.chatsrecycler, 1), R.id.chattxt)));
        RecyclerView bentsList = bents.findViewById(R.id.chatsrecycler);
        // In Bent's view Anna's message at position 0 is type 1 and his own reply is type 2.
        assertEquals(1, bentsList.findViewHolderForAdapterPosition(0).getItemViewType());
        assertEquals(2, bentsList.findViewHolderForAdapterPosition(1).getItemViewType());
        waitFor(() -> ((ImageView) row(bents, R.id.chatsrecycler, 0).findViewById(R.id.chatimg)).getDrawable() != null
                && ((ImageView) row(bents, R.id.chatsrecycler, 1).findViewById(R.id.chatimg)).getDrawable() != null);
        screenshot(bents, "chat_bent");
        // Anna is in the chat: no push for her
        long settled = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertNull(server.notifications.get(annaId));

        // Tapping the partner's avatar opens their profile; Global.currentdrive carries the owner
        // id, and the email the test expects is <name>@example.dk.
        row(bents, R.id.chatsrecycler, 0).findViewById(R.id.chatimg).performClick();
        Activity profile = next(bents);
        assertTrue(profile instanceof ProfileViewActivity);
        assertEquals(annaId, Global.currentdrive.getProfileOwnerID());
        waitFor(() -> ((TextView) profile.findViewById(R.id.email)).getText().toString().equals(anna + "@example.dk"));
    }
}
