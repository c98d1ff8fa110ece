/*
 * Handles Firebase Cloud Messaging callbacks. A new token is saved under "regId" in the
 * "ah_firebase" preferences and sent out as a local "registrationComplete" broadcast. For a data
 * message, the code picks a destination activity from its push_type, sets shared fields in Global,
 * then shows a notification built from the payload's title and message. The intent field carries
 * the chosen destination from onMessageReceived through handleDataMessage to
 * showNotificationMessage, so these steps must run in that order for each message.
 */
package dk.elvotia.FCM;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dk.elvotia.ChatActivity;
import dk.elvotia.Auth.LoginActivity;
import dk.elvotia.PendingRequests.SinglePendingRequestActivity;
import dk.elvotia.PreviewDriveActivity;
import dk.elvotia.helper.Global;
import dk.elvotia.profile.ProfileViewActivity;

import org.json.JSONObject;

import timber.log.Timber;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

  private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

  /**
   * Replaced by a new instance each time a notification is shown.
   */
  private NotificationUtils notificationUtils;

  /**
   * Destination of the next notification; it is reset for every data message before
   * handleDataMessage reads it.
   */
  Intent intent;

 
  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    String refreshedToken = token;

    Timber.v("token ".concat(refreshedToken));

    // Saving reg id to shared preferences
    storeRegIdInPref(refreshedToken);

    Timber.v("dfgfdg " + Global.getCurrentUserData(MyFirebaseMessagingService.this, "id", false));

    // Notify UI that registration has completed.
    Intent registrationComplete = new Intent("registrationComplete");
    registrationComplete.putExtra("token", refreshedToken);
    LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(registrationComplete);
  }


  private void storeRegIdInPref(String refreshedToken) {
    SharedPreferences pref = getApplicationContext().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString("regId", refreshedToken);
    // commit writes synchronously and returns whether it succeeded; that result is not checked.
    editor.commit();
  }




  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    if (remoteMessage == null)
      return;

    Timber.v("onMessageReceived " + remoteMessage.getData().toString());


    // A message with no data payload is ignored, so no notification appears for it.
    if (remoteMessage.getData().size() > 0) {
      // The login screen is the default when push_type is missing or matches none of the values
      // below.
      intent = new Intent(getApplicationContext(), LoginActivity.class);
      // The checks are separate ifs, but a string can equal only one of the values, so at most one
      // branch runs.
      if (remoteMessage.getData().get("push_type") != null) {

        if (remoteMessage.getData().get("push_type").equals("payment")) {
          intent = new Intent(getApplicationContext(), LoginActivity.class);
          Global.from = "paymentnotification";
          Timber.v("orderif " + remoteMessage.getData().get("orderid"));
          Global.currentdrive.setOrderId(remoteMessage.getData().get("orderid"));
          // Besides leaving the notification pointed at the login screen, this also calls
          // Global.goToClass with PreviewDriveActivity straight away.
          Global.goToClass(this, PreviewDriveActivity.class);
        }

        if (remoteMessage.getData().get("push_type").equals("getnotificationdata")) {
          intent = new Intent(getApplicationContext(), SinglePendingRequestActivity.class);
          Global.from = "getnotificationdata";
          Global.drivetype = remoteMessage.getData().get("drivetype");
          Global.driveid = remoteMessage.getData().get("driveid");
        }

        if (remoteMessage.getData().get("push_type").equals("messagenotification")) {
          Global.from = "messagenotification";
          intent = new Intent(getApplicationContext(), ChatActivity.class);
          // If building the JSON fails, the error is swallowed and the chat intent is sent without
          // activity_data.
          try {
            JSONObject jo = new JSONObject();
            jo.put("chatwithid", remoteMessage.getData().get("from_id"));
            jo.put("chatwithusername", remoteMessage.getData().get("chatwithusername"));
            intent.putExtra("activity_data", jo.toString());
          } catch (Exception e) {

          }
        }

        if (remoteMessage.getData().get("push_type").equals("offeraccepted")) {
          intent = new Intent(getApplicationContext(), SinglePendingRequestActivity.class);
          Global.from = "offeraccepted";
          Global.drivetype = remoteMessage.getData().get("drivetype");
          Global.driveid = remoteMessage.getData().get("driveid");
        }

        if (remoteMessage.getData().get("push_type").equals("driveratings")) {
          intent = new Intent(getApplicationContext(), ProfileViewActivity.class);
          Global.currentdrive.setProfileOwnerID(Global.getCurrentUserData(this, "id", false));
          // Compares the current user's id with the payload's driverid: user "7" and driverid "7"
          // gives "driver", while driverid "9" gives "owner".
          if (Global.getCurrentUserData(this, "id", false).equals(remoteMessage.getData().get("driverid")))
            Global.currentdrive.setProfileType("driver");
          else
            Global.currentdrive.setProfileType("owner");
          Global.from = "driveratings";
        }

      }
      try {

        // The data map becomes a JSONObject; any failure, including a missing title or message, is
        // swallowed and no notification is shown.
        handleDataMessage(new JSONObject(remoteMessage.getData()));
      } catch (Exception e) {
      }
    }
  }

  private void handleNotification(String message) {
    // The local broadcast is sent only while the app is in the foreground; otherwise this does
    // nothing.
    if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
      Intent pushNotification = new Intent("pushNotification");
      pushNotification.putExtra("message", message);
      LocalBroadcastManager.getInstance(MyFirebaseMessagingService.this).sendBroadcast(pushNotification);
    }
  }

  private void handleDataMessage(JSONObject json) {


    try {
      // getString throws when a key is absent, which skips the notification entirely.
      String title = json.getString("title");
      String message = json.getString("message");
      // In the foreground the message is also broadcast locally before the notification is shown.
      if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {

        handleNotification(message);
        showNotificationMessage(getApplicationContext(), title, message, "", intent);

      } else {
        showNotificationMessage(getApplicationContext(), title, message, "", intent);
      }
    } catch (Exception e) {

    }
  }


  /**
   * The only caller passes an empty imageUrl.
   */
  private void showNotificationMessage(Context context, String title, String message, String imageUrl, Intent intent) {

    notificationUtils = new NotificationUtils(context);
    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK
    // replaces the app's existing task when the notification is opened; this changes the shared
    // intent field in place.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    notificationUtils.showNotificationMessage(title, message, imageUrl, intent);
  }

  /**
   * Works like showNotificationMessage but also passes base64Image on to NotificationUtils.
   */
  private void showNotificationMessageWithBigImage(Context context, String title, String message, String imageUrl,
                                                   Intent intent, String base64Image) {
    notificationUtils = new NotificationUtils(context);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    notificationUtils.showNotificationMessage(title, message, imageUrl, intent, base64Image);
  }
}
