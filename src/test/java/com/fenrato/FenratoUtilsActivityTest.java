/*
 * Checks FenratoUtilsActivity against Robolectric. Before each test, launch starts the activity
 * from the launch Intent of com.SyvaTo. The update tests serve or withhold an APK over a local
 * socket, then poll progress and started activities, because the download does not run on the test
 * thread. The clipboard tests check both the static setter and the ClipBrd task. The storage test
 * switches the shadowed external storage state to check both storage queries.
 */
package com.fenrato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FenratoUtilsActivityTest {

    private Application app;
    private FenratoUtilsActivity activity;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        // Confirms that the manifest makes FenratoUtilsActivity the launch entry before the
        // activity is built from that Intent.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.SyvaTo");
        assertEquals(FenratoUtilsActivity.class.getName(), launch.getComponent().getClassName());
        activity = Robolectric.buildActivity(FenratoUtilsActivity.class, launch).setup().get();
        // Creating the activity must have registered it as the static UnityPlayer.currentActivity.
        assertEquals(activity, UnityPlayer.currentActivity);
    }

    /**
     * Polls at most 500 times at 20 ms, about 10 s. A timeout returns quietly and leaves the
     * failure to the caller's assert.
     */
    private void awaitProgress(int end) throws InterruptedException {
        for (int i = 0; i < 500 && activity.getProgress() != end; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void startUpdateDownloadsTheApkAndOpensTheInstaller() throws Exception {
        // Progress is -1 before any download starts.
        assertEquals(-1, activity.getProgress());
        // The byte pattern i mod 256 makes truncation or reordering show up in the array
        // comparison below.
        byte[] apk = new byte[5000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        // Port 0 lets the OS pick a free port, which is read back through getAddress().getPort()
        // when building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fenrato.apk", exchange -> {
            // The Content-Length is the exact length, 5000, so the client can tell how much is
            // left to read.
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            activity.startUpdate("http://127.0.0.1:" + server.getAddress().getPort() + "/fenrato.apk");
            Intent started = null;
            // The download and installer launch happen off this thread, so this waits up to about
            // 10 s for the started activity.
            for (int i = 0; i < 500 && started == null; i++) {
                Thread.sleep(20);
                started = shadowOf(app).getNextStartedActivity();
            }
            assertNotNull(started);
            assertEquals(100, activity.getProgress());
            // The test expects the file under external storage at Download/fenrato.apk.
            File file = new File(Environment.getExternalStorageDirectory(), "Download/fenrato.apk");
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.fromFile(file), started.getData());
            assertEquals("application/vnd.android.package-archive", started.getType());
            // The installer Intent must carry FLAG_ACTIVITY_NEW_TASK.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void startUpdateWithNoServerEndsAtMinusOne() throws Exception {
        int port;
        // Binding to port 0 and closing at once leaves a port with no listener, so the connection
        // is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        activity.startUpdate("http://127.0.0.1:" + port + "/fenrato.apk");
        awaitProgress(-1);
        assertEquals(-1, activity.getProgress());
        // A failed download must not open the installer.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * getPrimaryClip() is null until something has been copied, so this throws if called before
     * any clip is set.
     */
    private String clip() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void setClipboardLeavesTheLastText() {
        FenratoUtilsActivity.setClipboard("first");
        FenratoUtilsActivity.setClipboard("second");
        assertEquals("second", clip());
    }

    @Test
    public void clipBrdLeavesTheLastText() throws Exception {
        for (String text : new String[] {"first", "second"}) {
            ClipBrd task = new ClipBrd();
            task.setContext(activity);
            // get() blocks until each task finishes, so "second" is written after "first".
            task.execute(text).get();
        }
        assertEquals("second", clip());
    }

    @Test
    public void getApkNameIsTheSourceDir() {
        assertNotNull(activity.getApkName());
        assertEquals(activity.getApplicationInfo().sourceDir, activity.getApkName());
    }

    @Test
    public void externalStorageFollowsItsState() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        // ShadowEnvironment sets the state that Environment reports. Mounted and read-only both
        // count as available, while removed is not, and the name is then null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(activity.isExternalStorageAvailable());
        assertEquals(path, activity.getExternalStorageName());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(activity.isExternalStorageAvailable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(activity.isExternalStorageAvailable());
        assertNull(activity.getExternalStorageName());
    }
}
