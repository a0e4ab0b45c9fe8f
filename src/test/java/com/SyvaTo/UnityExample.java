/*
 * Launches the app the way the launcher would, then drives FenratoUtilsActivity and the static
 * ImagePicker calls, printing each answer. It writes a PNG into ImagePicker's external folder and
 * asks openFile to cache it within 256x256. openFile's answer is never a return value, so the
 * method reads it back from the log lines that the UnityPlayer stub writes. It takes the path out
 * of each line and decodes only the image header to print the cached size and type.
 */
package com.SyvaTo;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.MidaTra.Plugin.ImagePicker;
import com.MidaTra.Plugin.ImagePickerData;
import com.fenrato.FenratoUtilsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Example start: does the game's part and no more. Android (Robolectric) launches the app from its
 * manifest's launch Intent, then this calls the plug-ins as Unity's C# code would and prints what
 * comes back. Run it with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityExample {

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }

    @Test
    public void play() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launch component is not an
        // Activity, and the cast below fails unless it is FenratoUtilsActivity. A manifest with no
        // launcher entry gives a null Intent and fails here.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs onCreate through onResume, and the UnityPlayerActivity stub's onCreate sets
        // UnityPlayer.currentActivity.
        FenratoUtilsActivity game = (FenratoUtilsActivity) Robolectric.buildActivity(main, launch).setup().get();
        print("launched", launch.getComponent().flattenToShortString());

        print("getApkName()", game.getApkName());
        print("isExternalStorageAvailable()", game.isExternalStorageAvailable());
        print("getExternalStorageName()", game.getExternalStorageName());
        print("getProgress()", game.getProgress());

        FenratoUtilsActivity.setClipboard("Invite code 4711");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        print("setClipboard(\"Invite code 4711\"), clipboard", clipboard.getPrimaryClip().getItemAt(0).getText());

        print("getShareApps(\"text/plain\")", Arrays.toString(ImagePicker.getShareApps("text/plain")));
        print("getExternalDir()", ImagePicker.getExternalDir());

        // a 1600x1200 photo in the pictures folder, cached to fit 256x256
        Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode makes eraseColor and compress work on real pixels, so a genuine PNG
        // is written to disk.
        bitmap.eraseColor(Color.rgb(40, 160, 60));
        File photo = new File(ImagePicker.getExternalDir(), "field.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImagePickerData data = new ImagePickerData();
        data.gameobj = "ImageLoader";
        data.callback = "OnImageCached";
        data.maxW = 256;
        data.maxH = 256;
        data.bestFit = true;
        // Nothing is returned; the result goes out through UnitySendMessage with the gameobj and
        // callback set above, and the loop below collects it.
        ImagePicker.openFile(data, photo.getPath());

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) {
            System.out.println("UnitySendMessage " + item.msg);
            // The stub logs "object.method(message)", so the text between the first '(' and the
            // final character is the message. For example, "ImageLoader.OnImageCached(/a/b.png)"
            // gives "/a/b.png".
            String path = item.msg.substring(item.msg.indexOf('(') + 1, item.msg.length() - 1);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // With inJustDecodeBounds, decodeStream reads only the header and returns null while
            // it fills outWidth, outHeight and outMimeType.
            opts.inJustDecodeBounds = true;
            try (FileInputStream in = new FileInputStream(path)) {
                BitmapFactory.decodeStream(in, null, opts);
            }
            print("cached image", opts.outWidth + "x" + opts.outHeight + " " + opts.outMimeType);
        }
    }
}
