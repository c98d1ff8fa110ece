/*
 * Robolectric tests that feed data maps to the messaging service and check the notification it
 * posts, the global state it sets, and the activity a tap on it starts. `push` turns alternating
 * key/value arguments into a `RemoteMessage` and delivers it. It then insists that exactly one
 * notification on the "elvotia" channel carries the payload's title and message. `tap` reads the
 * intent saved in that notification's `contentIntent`, checks its target class and starts it as
 * the system would. `requestedDrive` seeds the test server through `api` so the drive pushes refer
 * to a real drive with a sender and a driver.
 */
package dk.elvotia;

import static dk.elvotia.MoneyTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import dk.elvotia.Auth.LoginActivity;
import dk.elvotia.FCM.MyFirebaseMessagingService;
import dk.elvotia.PendingRequests.SinglePendingRequestActivity;
import dk.elvotia.helper.Global;
import dk.elvotia.profile.ProfileViewActivity;

public class PushTest extends AppTest {

    /**
     * Each call builds and creates a new service instance, so nothing held by one service object
     * carries over to the next push.
     */
    static MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    static List<Notification> notifications() {
        // Reads every notification posted to the shadow notification manager, so the count covers
        // the whole test, not just the latest delivery.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The host delivers a data push; returns the one notification it shows. */
    static Notification push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Even indexes are keys and odd indexes are values, so push("title", "T", "message", "M")
        // gives {title=T, message=M}; an odd number of arguments runs past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        service().onMessageReceived(new RemoteMessage(data));
        // A second successful push in the same test would fail here, because earlier notifications
        // are not removed.
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("elvotia", n.getChannelId());
        // A key missing from the data makes the expected value null, so a notification with any
        // title would fail the check.
        assertEquals(data.get("title"), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(data.get("message"), n.extras.getString(Notification.EXTRA_TEXT));
        return n;
    }

    /** Taps the notification: the system starts what it holds. */
    static Activity tap(Notification n, Class<? extends Activity> expected) {
        // The shadow returns the intent stored in the PendingIntent without firing it, so the
        // target can be checked before anything starts.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Starts the expected class with the saved intent, so its extras reach the activity as
        // they would after a real tap.
        return start(expected, intent);
    }

    /** A sender's delivery that a driver has asked to drive; returns {drive id, sender, driver}. */
    static String[] requestedDrive() throws Exception {
        String sender = newUser("Ole", "200"), driver = newUser("Per", "0");
        String senderId = server.user(sender).get("id"), driverId = server.user(driver).get("id");
        String driveId = api("type", "savedrive", "orderid", "", "trxid", "", "data", MoneyTest.drive(senderId, "100")).get("drive_id").getAsString();
        api("type", "requesttodrive", "data", "{\"drive_id\":\"" + driveId + "\",\"driver_id\":\"" + driverId + "\"}");
        // Index 0 is the drive id, 1 the sender's name and 2 the driver's name; the tests sign in
        // with index 1 or 2 and match the other name on screen.
        return new String[]{driveId, sender, driver};
    }

    @Test
    public void tokenIsStoredAndSentByHome() throws Exception {
        String id = signIn(newUser("Rut", "0"));
        // Cleared first so that finding "global" later proves the subscription happened during
        // this test.
        FirebaseMessaging.TOPICS.clear();
        start(DefaultActivity.class);
        // the host hands over a new token, not the one the old instance-id lookup gives
        String token = "refreshed-" + unique("t");
        service().onNewToken(token);
        // The new token is kept under "regId" in the "ah_firebase" preferences before any network
        // call.
        assertEquals(token, RuntimeEnvironment.getApplication().getSharedPreferences("ah_firebase", 0).getString("regId", null));
        // The upload to the server runs asynchronously, so the test polls until the server holds
        // this token for the user.
        waitFor(() -> token.equals(server.pushTokens.get(id)));
        assertTrue(FirebaseMessaging.TOPICS.contains("global"));

        // Dropping the server's copy and starting home again shows that home resends the stored
        // token on start, not only when a token is refreshed.
        server.pushTokens.remove(id);
        start(DefaultActivity.class);
        waitFor(() -> token.equals(server.pushTokens.get(id)));
    }

    @Test
    public void paymentOpensThePreviewWithTheOrder() throws Exception {
        signIn(newUser("Sus", "0"));
        String order = "mobilea_" + unique("o");
        Notification n = push("push_type", "payment", "orderid", order, "title", "Payment received", "message", "Your deposit is paid");
        // A payment push starts the preview at once, without a tap, and the `NEW_TASK` flag is
        // required because it is started from a service context.
        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PreviewDriveActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue((preview.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("paymentnotification", Global.from);
        assertEquals(order, Global.currentdrive.getOrderId());
        // The notification itself leads to the login screen, not to the preview that was already
        // opened.
        assertEquals(LoginActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void getnotificationdataOpensThatDrive() throws Exception {
        String[] drive = requestedDrive();
        // The sender is signed in, so the screen is expected to name the driver, `drive[2]`.
        signIn(drive[1]);
        Notification n = push("push_type", "getnotificationdata", "drivetype", "orderddelivery", "driveid", drive[0],
                "title", "Congratulations", "message", "Your drive has been requested, click here for more details");
        assertEquals("getnotificationdata", Global.from);
        Activity single = tap(n, SinglePendingRequestActivity.class);
        // The drive loads asynchronously after the activity starts, so the test waits for the
        // driver's name to appear.
        waitFor(() -> text(single, R.id.post_driven_single_username).endsWith(drive[2]));
        assertEquals(drive[0], Global.currentdrive.getDriveid());
        screenshot(single, "push-request");
    }

    @Test
    public void offeracceptedOpensThatDrive() throws Exception {
        String[] drive = requestedDrive();
        // Here the driver is signed in, so the same screen must show the sender, `drive[1]`.
        signIn(drive[2]);
        Notification n = push("push_type", "offeraccepted", "drivetype", "orderddelivery", "driveid", drive[0],
                "title", "Accepted", "message", "Your offer has been accepted");
        assertEquals("offeraccepted", Global.from);
        Activity single = tap(n, SinglePendingRequestActivity.class);
        waitFor(() -> text(single, R.id.post_driven_single_username).endsWith(drive[1]));
        assertEquals(drive[0], Global.currentdrive.getDriveid());
    }

    @Test
    public void messagenotificationOpensTheChat() throws Exception {
        String from = newUser("Tor", "0");
        signIn(newUser("Ulla", "0"));
        Notification n = push("push_type", "messagenotification", "from_id", server.user(from).get("id"), "chatwithusername", from,
                "title", "New Message", "message", "From : " + from + ", Hej");
        Activity chat = tap(n, ChatActivity.class);
        assertEquals(from, text(chat, R.id.tv_header_title));
        screenshot(chat, "push-chat");
    }

    @Test
    public void driveratingsOpensTheRatingsTab() throws Exception {
        String id = signIn(newUser("Vera", "0"));
        Notification n = push("push_type", "driveratings", "driverid", id, "title", "New rating", "message", "You have been rated");
        // The push itself sets the profile owner and type, before the notification is tapped.
        assertEquals(id, Global.currentdrive.getProfileOwnerID());
        assertEquals("driver", Global.currentdrive.getProfileType());
        Activity profile = tap(n, ProfileViewActivity.class);
        // Page index 1, the second tab of the profile pager, must be selected on opening.
        assertEquals(1, ((ViewPager) profile.findViewById(R.id.vpPager)).getCurrentItem());
        assertEquals("", Global.from);
        screenshot(profile, "push-ratings");
    }

    @Test
    public void otherPushesOpenTheLauncherAndNeedTitleAndMessage() throws Exception {
        signIn(newUser("Yrsa", "0"));
        Map<String, String> untitled = new HashMap<>();
        untitled.put("push_type", "news");
        untitled.put("message", "No title");
        // A payload without a title posts no notification, so the count stays at 0 and the
        // following `push` can still expect exactly one.
        service().onMessageReceived(new RemoteMessage(untitled));
        assertEquals(0, notifications().size());
        Notification n = push("push_type", "news", "title", "Elvotia", "message", "New features");
        Activity launcher = tap(n, LoginActivity.class);
        // The launcher forwards a signed-in user straight to `DefaultActivity`.
        assertTrue(next(launcher) instanceof DefaultActivity);
    }
}
