/*
 * Checks how FirebaseNotificationService turns RemoteMessage bundles into posted notifications,
 * and that a boot broadcast starts the service. The receive helper builds a bundle, calls
 * onMessageReceived directly and returns every notification that the shadow NotificationManager
 * holds. Each test can therefore count what was posted without a Firebase backend.
 */
package com.minedor.notifications.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.SyvaTo.resources.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseNotificationServiceTest {

    private Application app;
    private FirebaseNotificationService service;

    @Before
    public void create() {
        app = RuntimeEnvironment.getApplication();
        // create() runs the service's onCreate before any message arrives.
        service = Robolectric.buildService(FirebaseNotificationService.class).create().get();
    }

    /**
     * Arguments come in key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
     * The returned list builds up over every call within one test.
     */
    private List<Notification> receive(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void dataMessageShowsTheBodyOfItsNotificationField() {
        // This is a data message whose "notification" value is JSON. Its body becomes the text,
        // and the title and small icon come from the app.
        List<Notification> posted = receive("from", "sender", "notification", "{\"body\":\"Your crops are ready\"}");
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Your crops are ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("SyvaTo", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_stat_onesignal_default, notification.getSmallIcon().getResId());
    }

    @Test
    public void notificationMessageShowsItsOwnBody() {
        // The "gcm.n." keys are how RemoteMessage carries a notification part, which
        // getNotification() reads.
        List<Notification> posted = receive("gcm.n.e", "1", "gcm.n.body", "Come back");
        assertEquals(1, posted.size());
        assertEquals("Come back", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void malformedOrEmptyMessagesPostNothing() {
        assertEquals(0, receive("notification", "not json").size());
        // Malformed JSON is logged under the service's tag with this prefix instead of being
        // thrown.
        assertTrue(ShadowLog.getLogsForTag("FirebaseNotificationService").stream()
                .anyMatch(log -> log.msg.startsWith("Wron data message format")));
        // Still 0 even though the list builds up across calls, so neither message posted anything.
        assertEquals(0, receive("score", "12").size());
    }

    @Test
    public void bootCompletedStartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast to the manifest receiver, which starts the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FirebaseNotificationService.class.getName(), started.getComponent().getClassName());
    }
}
