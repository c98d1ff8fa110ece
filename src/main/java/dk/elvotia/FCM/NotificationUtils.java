/*
 * Posts a notification on one shared channel that opens a caller-supplied intent when tapped,
 * optionally showing a Base64-encoded image as a big picture. A static check reports whether any
 * foreground process lists this app's package.
 */
package dk.elvotia.FCM;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import dk.elvotia.R;

import java.util.List;

/**
 * Shows push notifications whose tap opens the given intent.
 */
public class NotificationUtils {
    private static final String CHANNEL_ID = "elvotia";
    private final Context mContext;

    public NotificationUtils(Context mContext) {
        this.mContext = mContext;
    }

    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent) {
        showNotificationMessage(title, message, timeStamp, intent, null);
    }

    /** base64Image, when given, is a Base64 image shown as the big picture. */
    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent, String base64Image) {
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android O on; creating one whose id already exists does not add a
        // second, so doing it on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Current time truncated to int serves as both the PendingIntent request code and the
        // notification id, so each call keeps its own extras and does not replace an earlier
        // notification; two calls in the same millisecond would share both.
        int id = (int) System.currentTimeMillis();
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent; FLAG_IMMUTABLE
        // exists only from API 23, hence the version check.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        if (!TextUtils.isEmpty(base64Image)) {
            byte[] bytes = Base64.decode(base64Image, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Bytes that do not decode to an image give a null bitmap, and the notification is
            // then posted without a picture.
            if (bitmap != null) builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
        }
        manager.notify(id, builder.build());
    }

    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // A null process list falls through to true, i.e. counts as background.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.pkgList != null) {
                    for (String pkg : process.pkgList) {
                        // Only a process at foreground importance whose package list holds this
                        // app's package makes the app count as in front.
                        if (pkg.equals(context.getPackageName())) return false;
                    }
                }
            }
        }
        return true;
    }
}
