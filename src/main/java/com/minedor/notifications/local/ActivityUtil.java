/*
 * Posts a standalone notification whose title is the app's label and whose text is the given body.
 * On API 26 and later a builder needs an existing channel id, so the channel is created first on
 * every call.
 */
package com.minedor.notifications.local;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.SyvaTo.resources.R;

public class ActivityUtil {

    private static final String TAG = "ActivityUtil";
    private static final String CHANNEL_ID = "default";

    public static void CreateSimpleNotification(Context context, String body) {
        Log.i(TAG, "CreateSimpleNotification " + body);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this on each call leaves a single "default" channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);

        // Each message gets its own id, so a new one does not replace the last.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
