/*
 * Receives Firebase Cloud Messaging pushes and turns each into a local notification through
 * ActivityUtil.CreateSimpleNotification, after first handing the message to the parent
 * ListenerService. A data payload with a "notification" key takes precedence: its value is parsed
 * as JSON and its body field is shown. Otherwise the body of the standard notification part is
 * used, and a message with neither is dropped.
 */
package com.minedor.notifications.firebase;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.ListenerService;
import com.minedor.notifications.local.ActivityUtil;

import java.util.Map;

import org.json.JSONObject;

public class FirebaseNotificationService extends ListenerService  {

    private static final int DELAY = 5000;
    private static final String TAG = "FirebaseNotificationService";

    @Override
    public void onMessageSent(String messageId) {
        super.onMessageSent(messageId);
    }

    @Override
    public void onDestroy() {

        Log.i(TAG, "Destroyed");

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "Created");

        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "onMessageReceived : "+remoteMessage.toString()+
                " - "+remoteMessage.getFrom()+
                " - "+remoteMessage.getNotification());

        // The parent's handling runs first; the local notification below is created after it
        // returns.
        super.onMessageReceived(remoteMessage);

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map firebaseDataMessage = remoteMessage.getData();

        Log.i(TAG, "DATA : "+firebaseDataMessage);
        Log.i(TAG, "NOTES : "+notification);
        Log.i(TAG, "check : "+checkIsCustomMessage(firebaseDataMessage));
        // The data message is used even when the message also has a standard notification part.
        if(checkIsCustomMessage(firebaseDataMessage)){
            onDataMessageRecieved(firebaseDataMessage);
        } else {
            RemoteMessage.Notification firebaseNotificationMessage = remoteMessage.getNotification();
            if (firebaseNotificationMessage == null) {
                return;
            }
            this.createCustomNotification(firebaseNotificationMessage.getBody());
        }
    }

    private void onDataMessageRecieved(Map<String, String> data) {
        try {
            // A value such as {"body":"Hello"} shows Hello. A value that isn't JSON, or has no
            // body field, throws; the error is only logged, so no notification appears.
            JSONObject fcmPushNotification = new JSONObject(data.get("notification"));
            String body = fcmPushNotification.getString("body");

            createCustomNotification(body);

        } catch (Exception exception){
            Log.e(TAG, "Wron data message format recieved : "+data);
        }
    }

    private Boolean checkIsCustomMessage(Map<String, String> data){
        // Checks only that the key is present, not that its value parses.
        if(data.containsKey("notification")){
            return true;
        } else{
            return false;
        }
    }

    /**
     * The body may be null when the notification part has none; it is passed on unchanged.
     */
    private void createCustomNotification(String body) {
        Context context = this.getApplicationContext();
        Log.i(TAG, "createCustomNotification" + body);
        Log.i(TAG, "context = " + context);
        ActivityUtil.CreateSimpleNotification(context, body);
    }
}
