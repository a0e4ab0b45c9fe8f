/*
 * Unity host activity that offers helper calls to the game: it starts a background download
 * through Updator and polls its progress, copies text to the clipboard, reports the installed APK
 * path and checks external storage. onCreate stores the clipboard manager in a static field that
 * the static setClipboard uses. setClipboard therefore works only after an instance of this
 * activity has been created.
 */
package com.fenrato;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class FenratoUtilsActivity extends UnityPlayerActivity {

    /**
     * Holds the latest download task; each startUpdate replaces it, so getProgress reports on that
     * task only.
     */
    private Updator updator = null;

    public void startUpdate(String url) {
        updator = new Updator();
        updator.setContext(getApplicationContext());
        updator.execute(url);
    }

    public int getProgress() {
        // Returns -1 before any update has started. After that it returns the task's own value: 0
        // to 100 while running, or -1 after a failed download.
        return (updator != null ? updator.progress : -1);
    }

    private static ClipboardManager m_ClipboardManager = null;

    public static void setClipboard(final String to) {
        Log.d("DEBUG", "FenratoUtilsActivity setClipboard: str: " + to);
        ClipData clip = ClipData.newPlainText("simple text", to);
        // Throws NullPointerException if called before any onCreate has set m_ClipboardManager.
        m_ClipboardManager.setPrimaryClip(clip);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_ClipboardManager = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public String getApkName() {
        PackageManager manager = this.getPackageManager();
        String packageName = this.getPackageName();
        String sourcePath = null;
        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            sourcePath = info.applicationInfo.sourceDir;
			Log.d("DEBUG","FenratoUtilsActivity getApkName: "+sourcePath);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e("DEBUG","FenratoUtilsActivity getApkName error! Message:" + e.getMessage() + ", " + e.toString());
        }
        // Null when the package lookup failed.
        return sourcePath ;
    }

    private boolean externalStorageAvailable;

    private void checkStorage() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            externalStorageAvailable = true;
        } else if (state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            // Read-only media also counts as available, so a caller may get a path it cannot write
            // to.
            externalStorageAvailable = true;
        } else {
            externalStorageAvailable = false;
        }
    }

    public boolean isExternalStorageAvailable() {
        checkStorage();
        return externalStorageAvailable;
    }

    public String getExternalStorageName() {
        if (isExternalStorageAvailable())
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        // Null means no storage is mounted.
        return null;
    }
}
