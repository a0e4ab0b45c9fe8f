/*
 * Starts FirebaseNotificationService for every broadcast it receives, whatever the intent's
 * action; the received intent itself is only logged.
 */
package com.minedor.notifications.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class FirebaseServiceRestoreOnBoot extends BroadcastReceiver {

    /**
     * Same tag as the service, so both show under one log filter.
     */
    private static final String TAG = "FirebaseNotificationService";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "OnRecieve"+context+" - "+intent);
        Intent serviceIntent = new Intent(context, FirebaseNotificationService.class);
        context.startService(serviceIntent);
    }
}
