package com.MidaTra.Plugin;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Window;
import android.webkit.MimeTypeMap;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Transparent proxy activity. It receives share Intents into the static queues, or starts a picker
 * or camera and forwards the result to a Unity GameObject through UnitySendMessage.
 */
public class ImagePicker extends Activity
{
    public static int debug = 0;
    private final ImagePickerData pickerData = new ImagePickerData();
    private int resultStage              = 0;       // request mode, +1000 once a result was delivered, +4000 on cancel
    private boolean progressBarRequested = false;   // did we successfully activate the progress bar / dialog ?

    // request codes, also the initial result stage
    private static final int PICK_CAMERA_ORG = 1;   // image, scaled by sample size only
    private static final int PICK_CAMERA_FIT = 2;   // image, scaled to best fit
    private static final int PICK_VIDEO      = 3;   // any other type, only the path is returned

    private static final String[] dataProjection = {
        MediaStore.Images.Media.DATA
    };

    private static final String[] displayColumns = {
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.TITLE,
        MediaStore.Images.Media.DISPLAY_NAME
    };

    /**
     * Static, so shared content survives this activity finishing right after relaunchApp. It stays
     * queued until removed or the process ends.
     */
    private static ArrayList<Uri> receivedFiles;            // all files received via Intent
    private static ArrayList<String[]> receivedTexts;

    // =============================================================================
    // PUBLIC STATIC INTERFACE
    // =============================================================================

    /**
    * Starts an activity to select an image file.
    * @param pickerData all required parameters to start a picker essentially, caches any image results if auto-parsed.
    * @see ImagePickerData for all possible parameters
    * @see ImagePickerData#normalize
    */
    public static void selectImage(ImagePickerData pickerData) {
        selectFile(UnityPlayer.currentActivity, pickerData);
    }

    /**
    * Starts an activity to select a file.
    * @param pickerData basic parameters required to start a picker essentially.
    * @see ImagePickerData for all possible parameters
    */
    public static void selectFile(ImagePickerData pickerData) {
        selectFile(UnityPlayer.currentActivity, pickerData);
    }

    /**
    * Starts an activity to select an image file.
    * @param activity the activity to use to launch the picker.
    * @param pickerData basic parameters required to start a picker essentially.
    * @see ImagePickerData for all possible parameters
    */
    public static void selectImage(Activity activity, ImagePickerData pickerData) {
        selectFile(activity, pickerData);
    }

    /**
    * Starts an activity to select a file.
    * @param activity the activity to use to launch the picker.
    * @param pickerData basic parameters required to start a picker essentially, caches any image results if auto-parsed.
    */
    public static void selectFile(Activity activity, ImagePickerData pickerData) {
        Intent intent = new Intent(activity, ImagePicker.class);
        intent.setAction("MidaTra.ImagePicker.Select");
        pickerData.toExtras(intent);

        try {
            activity.startActivity(intent);
        }
        catch (Exception e) {
            logError("Picker could not be launched: ", e.getMessage());
        }
    }

    /**
    * Sends a file via android intent.
    * @param filePath path of the file to share
    * @param title title of the chooser dialog
    */
    public static void shareFile(String filePath, String title) {
        Intent intent = new Intent();
        if (attachFile(filePath, intent)) {
            intent.setAction(Intent.ACTION_SEND);
            try {
                UnityPlayer.currentActivity.startActivity(Intent.createChooser(intent, title));
            }
            catch (Exception e) {
                logError("Share dialog could not be launched: ", e.getMessage());
            }
        }
    }

    /**
    * Sends a file to a specific package via android intent.
    * @param file path of the file to share
    * @param packageName the package to share with, if the package isn't installed, notifies via a debug message
    */
    public static void shareFileWithApp(String file, String packageName) {
        Intent intent = new Intent();
        if (attachFile(file, intent)) {
            intent.setPackage(packageName);
            intent.setAction(Intent.ACTION_SEND);
            try {
                UnityPlayer.currentActivity.startActivity(intent);
            }
            catch (Exception e) {
                logError("Could not share with ", packageName, " ", e.getMessage());
            }
        }
    }

    private static boolean attachFile(String path, Intent intent) {

        File file = new File(path);
        if (file.exists()) {
            Uri uri = Uri.fromFile(file);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            setMimeType(path, intent);
            return true;
        }
        logWarning("Could not find: " + path);
        return false;
    }

    /**
    * Sends a text string via android intent.
    * @param text text to share
    * @param subject subject of shared text
    * @param title title of the chooser dialog
    */
    public static void shareText(String text, String subject, String title) {
        Intent intent = new Intent();
        if (attachText(text, subject, intent)) {
            intent.setAction(Intent.ACTION_SEND);
            try {
                UnityPlayer.currentActivity.startActivity(Intent.createChooser(intent, title));
            }
            catch (Exception e) {
                logError("Share dialog could not be launched: ", e.getMessage());
            }
        }
    }

    /**
    * Sends a text string to a specific package via android intent.
    * @param text text to share
    * @param subject subject of shared text
    * @param packageName the package to share with, if the package isn't installed, notifies via a debug message
    */
    public static void shareTextWithApp(String text, String subject, String packageName) {
        Intent intent = new Intent();
        if (attachText(text, subject, intent)) {
            intent.setPackage(packageName);
            intent.setAction(Intent.ACTION_SEND);
            try {
                UnityPlayer.currentActivity.startActivity(intent);
            }
            catch (Exception e) {
                logError("Could not share with ", packageName, " ", e.getMessage());
            }
        }
    }

    private static boolean attachText(String text, String subject, Intent intent) {

        if (isNotEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            if (isNotEmpty(subject)) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            intent.setType("text/plain");
            return true;
        }
        logInfo("Abort: Sending an empty string is not allowed");
        return false;
    }

    private static void setMimeType(String path, Intent intent) {
        // With no dot, lastIndexOf gives -1 and the whole path is passed as the extension.
        // Example: "a/b.png" gives "png".
        int extIndex = path.lastIndexOf(".") +1;
        String ext = path.substring(extIndex);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        intent.setType(mime);
    }

    /**
    * Returns a list of possible share targets for images.
    * @return Array of targets to receive attachments
    */
    public static String[] getShareApps() {
        return getShareApps("image/*");
    }

    /**
    * Returns a list of possible share targets.
    * @param  mime the mime type of the attachment
    * @return Array of targets to receive attachments
    */
    public static String[] getShareApps(String mime) {

        Intent intent = new Intent();
        intent.setType(mime);
        intent.setAction(Intent.ACTION_SEND);

        PackageManager manager = UnityPlayer.currentActivity.getPackageManager();
        ArrayList<ResolveInfo> pkgAppsList = new ArrayList<ResolveInfo>(manager
                .queryIntentActivities(intent, PackageManager.GET_ACTIVITIES));
        ArrayList<String> receivingApps = new ArrayList<String>();
        for (ResolveInfo info : pkgAppsList) {
            // One entry per share activity, so a package with several share targets is listed more
            // than once.
            String packageName = info.activityInfo.packageName;
            if (packageName != null) {
                receivingApps.add(packageName);
            }
        }
        return receivingApps.toArray(new String[receivingApps.size()]);
    }

    /**
    * Returns the number of images received via shared intent
    */
    public static int getReceivedCount() {
        if (receivedFiles == null) {
            return 0;
        }

        logInfo("received file count: ", receivedFiles.size());
        return receivedFiles.size();
    }

    /**
    * Returns the number of text received via shared intent
    */
    public static int getReceivedTextCount() {
        if (receivedTexts == null) {
            return 0;
        }
        logInfo("received text count: ", receivedTexts.size());
        return receivedTexts.size();
    }

    /**
    * Removes all or specific entries from the queue.
    * @param index index of entry to remove
    * @param count number of entries to remove starting from index
    */
    public static void removeReceivedEntry(int index, int count) {
        // Only the start index is bounds-checked. A count of 0 or less removes nothing.
        if (receivedFiles != null && index >= 0 && index < receivedFiles.size()) {
            // Removes at the same index each time because later entries shift down. Example: index
            // 1 with count 2 removes the original entries 1 and 2.
            for (; count > 0; count--) {
                receivedFiles.remove(index);
            }
        }
    }

    /**
    * Removes all or specific entries from the queue.
    * @param index index of entry to remove
    * @param count number of entries to remove starting from index
    */
    public static void removeReceivedTextEntry(int index, int count) {
        if (receivedTexts != null && index >= 0 && index < receivedTexts.size()) {
            for (; count > 0; count--) {
                receivedTexts.remove(index);
            }
        }
    }

    /**
    * Returns the cached path from a specific index of the queue.
    * @param idx queue index
    */
    public static String getReceivedPath(int idx) {

        if (receivedFiles == null) {
            logWarning("No received files");
            return null;
        }
        if (idx >= 0 && idx < receivedFiles.size()) {

            try {
                Uri uri  = receivedFiles.get(idx);
                return uriToPath(uri, dataProjection);
            }
            catch(Exception e) {
                // to prevent crash when accessing removed files
                logError("invalid received file entry at: ", idx, " of ", receivedFiles.size());
                if (debug > 0) {
                    e.printStackTrace();
                }
            }
        }
        else {
            logWarning("Received file index out of bounds");
        }
        return null;
    }

    public static String[] getReceivedText(int idx) {

        if (receivedTexts == null) {
            logWarning("No received texts");
            return null;
        }
        if (idx >= 0 && idx < receivedTexts.size()) {
            return receivedTexts.get(idx);
        }
        else {
            logWarning("Received text index out of bounds");
            return null;
        }
    }

    /**
    * Copies one specific file to the cache dir specified via pickerData.fileSubDir,
    * the name is specified via pickerData.fileName, if the cached file already exists,
    * it is overwritten.
    * @param pickerData basic parameters required to start a picker essentially.
    * @param idx index of queue entry
    * @see ImagePickerData for all possible parameters
    */
    public static void receiveFile(ImagePickerData pickerData, int idx) {
        pickerData.normalize();
        receiveFile(pickerData, pickerData.fileName, idx);
    }

    public static void receiveFile(ImagePickerData pickerData, String fileName, int idx) {

        pickerData.normalize();

        Uri uri = null;
        try {
            if (0 <= idx && idx < receivedFiles.size()) {

                uri = receivedFiles.get(idx);
                if (uri == null) {
                    reportWarning(pickerData, "index: ", idx ," for receivedFiles did not contain a valid filepath");
                    return;
                }
                // Entry 0 keeps the plain name and later entries get a 1-based suffix starting at
                // 2. Example: "photo" gives "photo", "photo2", "photo3".
                if (fileName != null && idx > 0) {
                    pickerData.fileName = fileName + (idx + 1);
                }
                // Copy Image to local cache
                reportVerbose(pickerData, "Processing #", idx, " at ", uri.getPath());
                // The callback carries "index|path", and the path part reads "null" when caching
                // failed.
                String result = idx + "|" + cacheImage(pickerData, uri);
                sendCallback(pickerData, pickerData.callback, result);
                if (pickerData.removeReceived) {
                    receivedFiles.remove(idx);
                }
                // Restores the caller's base name so the next index derives its suffix from it and
                // not from "photo2".
                pickerData.fileName = fileName;
            }
            else {
                reportWarning(pickerData, "index: ", idx ," for receivedFiles was invalid");
            }
        }
        catch (Exception e) {
            if (uri != null) {
                reportWarning(pickerData, "Could not process: ", uri.getPath());
            }
            else {
                reportWarning(pickerData, "Could not process empty Uri");
            }
            if (debug > 0) {
                e.printStackTrace();
            }
        }
    }

    /**
    * Copies all files to the cache dir specified via pickerData.fileSubDir,
    * the names are specified via pickerData.fileName + 2-based index of the image, e.g.
    * filename.png and filename2.png, if one cached file already exists,
    * it is overwritten.
    * @param pickerData basic parameters required to start a picker essentially.
    * @see ImagePickerData for all possible parameters
    */
    public static void receiveAllFiles(ImagePickerData pickerData) {

        pickerData.normalize();
        reportVerbose(pickerData, "Received images processing: ", getReceivedCount());
        // fileName is read for the backup only after normalize has run.
        pickerData.normalize();

        boolean delete  = pickerData.removeReceived;    // do we need to remove received files?
        // Entries must stay in place during the loop. receiveFile would otherwise remove entry i
        // and shift every later index down. The whole queue is cleared once at the end instead.
        pickerData.removeReceived  = false;             // to not prematurely clean up received

        String fileName = pickerData.fileName;          // backup name pickerData.fileName to set correct index

        if (receivedFiles != null) {
            for (int i = 0; i < receivedFiles.size(); i++) {
                receiveFile(pickerData, fileName, i);
            }
        }
        pickerData.fileName = fileName; // restore name

        if (delete && receivedFiles != null) {  // we're done!
            receivedFiles.clear();
            receivedFiles = null;
        }
        reportVerbose(pickerData, "done processing received");
    }

    public static void getVideoPreview(ImagePickerData pickerData, String path) {
        reportVerbose(pickerData, "Creating preview for " + path);

        Uri uri = pathToUri(pickerData, path);
        if (uri == null) {
            return;
        }
        String realPath = uriToPath(uri, dataProjection);
        if (!isNotEmpty(realPath)) {
            reportError(pickerData, "Could not process path ", path);
            return;
        }
        // MINI_KIND: 512 x 384 MICRO_KIND: 96 x 96
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(realPath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap != null) {
            String name = resolveFileName(pickerData, uri);
            String cachePath = saveBitmap(pickerData, name, bitmap);
            if (isNotEmpty(cachePath)) {
                sendCallback(pickerData, pickerData.callback, cachePath);
            }
        }
        else {
            reportError(pickerData, "Could not create a preview for ", path);
        }
    }

    /**
    * Copies and scales an image file to the cache dir specified via pickerData.fileSubDir,
    * the name is specified via pickerData.fileName and the scaling via pickerData.maxW and pickerData.maxH,
    * if the cached file already exists it is overwritten.
    * @param pickerData basic parameters required to start a picker essentially.
    * @param path file path or content uri of the source
    * @see ImagePickerData for all possible parameters
    */
    public static void openFile(ImagePickerData pickerData, String path) {

        Uri uri = pathToUri(pickerData, path);
        if (uri == null) {
            return;
        }
        pickerData.normalize();

        try {
            // Load Image from path
            String cached = cacheImage(pickerData, uri);
            // A failed cache still produces a callback, with an empty string.
            sendCallback(pickerData, pickerData.callback, cached == null ? "" : cached);
        }
        catch(Exception e) {
            reportError(pickerData, "Error processing file: ", path);
            if (debug > 0) {
                e.printStackTrace();
            }
        }
    }

    private static Uri pathToUri(ImagePickerData pickerData, String path) {

        // Correctly determine the input file
        if (!isNotEmpty(path)) {
            reportError(pickerData, "requested path string is null");
            return null;
        }

        Uri uri;
        if (path.startsWith("content:")) {
            uri = Uri.parse(path);
        }
        else {
            File srcFile = new File(path);
            if (!srcFile.exists()) {
                reportWarning(pickerData, "File does not exist: ", path);
                return null;
            }
            uri = Uri.fromFile(srcFile);
        }
        return uri;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // support for progress dialog
        this.progressBarRequested = requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS)
                                 || requestWindowFeature(Window.FEATURE_PROGRESS);

        Intent intent = getIntent();
        pickerData.fromExtras(intent);

        // A nonzero mode from the caller is used as is. Zero derives it from the MIME type and
        // bestFit.
        int mode = pickerData.mode;
        if(mode == 0) {
            if (pickerData.type.startsWith("image")) {
                if (pickerData.bestFit) {
                    mode = PICK_CAMERA_FIT;
                }
                else {
                    mode = PICK_CAMERA_ORG;
                }
            }
            else {
                mode = PICK_VIDEO;
            }
        }
        if (mode != 0) {
            reportVerbose(pickerData, "Mode override: ", mode);
        }
        resultStage = mode;
        String action = intent.getAction();

        // On recreation, the pick or camera launched earlier is still running, and starting it
        // again would open a second dialog. Returning keeps the mode set so the pending result is
        // still handled.
        if (savedInstanceState != null) {   // Activity was restored, nothing to start
            reportVerbose(pickerData, "Resuming ImagePicker ", pickerData.fileName);
            return;
        }

        if (Intent.ACTION_SEND.equals(action)) {
            // Handle receiving single files
            logInfo("receiving single");
            // A stream URI takes priority, and any text in the same share is then ignored.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                logInfo("receiving file");
                if (receivedFiles == null) {
                    receivedFiles = new ArrayList<Uri>();
                }
                receivedFiles.add(uri);
            }
            else {
                logInfo("receiving text");
                CharSequence subj = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
                CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                String subject = null; String body  = null;
                if (subj != null) subject = subj.toString();
                if (text != null) body    = text.toString();
                if (body != null || subject != null) {
                    if (receivedTexts == null) {
                        receivedTexts = new ArrayList<String[]>();
                    }
                    // Stored as {body, subject}, body first. getReceivedText returns the pair in
                    // that order, and either element may be null.
                    receivedTexts.add(new String[]{body, subject});
                }
            }
            relaunchApp();
        }
        else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            // Handle receiving multiple files...
            logInfo("receiving multiple");
            ArrayList<Uri> files = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (files != null) {
                logInfo("receiving files");
                if (receivedFiles == null) {
                    // The first batch adopts the Intent's own list, and later shares are appended
                    // to it.
                    receivedFiles = files;
                }
                else {
                    receivedFiles.addAll(files);
                }
            }
            else {
                ArrayList<CharSequence> subjects = intent.getCharSequenceArrayListExtra(Intent.EXTRA_SUBJECT);
                // Each body is paired with the subject of the same index. A subject list must have
                // the bodies' length, and without one every subject is null.
                ArrayList<CharSequence> bodies   = intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT);
                logInfo("receiving texts");
                if (receivedTexts == null) {
                    receivedTexts = new ArrayList<String[]>();
                }
                // subjects and bodies must pair
                if (bodies != null && (subjects == null || subjects.size() == bodies.size())) {
                    for (int i = 0; i < bodies.size(); i++) {
                        receivedTexts.add(new String[]{ bodies.get(i).toString(), subjects == null ? null : subjects.get(i).toString() });
                    }
                }
            }
            relaunchApp();
        }
        else if ("MidaTra.ImagePicker.Select".equals(action))
        {
            // this is not a return / resume, start a new pick activity
            // based on the action type, spawn such an activity and
            // implement a proxy to handle it's return
            if (!pickerData.useDefault) {
                Intent pickerIntent = createPickerIntent(false);
                Intent chooser = Intent.createChooser(pickerIntent, pickerData.dialog);
                if (pickerData.showCamera) {

                    Intent[] camera;
                    if (pickerData.type.startsWith("video")) {
                        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        // EXTRA_VIDEO_QUALITY 1 requests high quality in MediaStore.
                        videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                        camera = queryCaptureIntents(videoIntent, null);
                    }
                    else {
                        String name = buildOutputName(pickerData);
                        Uri imageUri = fileUri(pickerData, name);
                        reportVerbose(pickerData, "Camera output : ", imageUri.toString());
                        // The output URI also goes onto this activity's own launch Intent.
                        // onActivityResult falls back to getIntent() when the camera returns no
                        // data, and this extra is how it still finds the captured file.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                        // we need permission to write to an output file
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        camera = queryCaptureIntents(imageIntent, imageUri);
                    }
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, camera);
                }

                try {
                    startActivityForResult(chooser, mode);
                }
                catch (Exception e) {
                    reportError(pickerData, "Failed to open picker dialog ", e.getMessage());
                }
            }
            else if (!pickerData.showCamera) { // Use Default intent : Start new pick activity as usual
                // Can only use KitKat+ APIs when running on KitKat+
                Intent pickerIntent = createPickerIntent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
                try {
                    startActivityForResult(pickerIntent, mode);
                }
                catch (Exception e) {
                    reportError(pickerData, "Failed to open picker dialog ", e.getMessage());
                }
            }
            else { // launch default camera only, no picker, this activity will terminate after returning the callback
                if (launchCamera(mode, intent)) {
                    finish();
                }
            }
        }
        else {
            logInfo("No response to: ", action);
        }
    }

    private Intent createPickerIntent(boolean kitKat) {

        Intent intent;
        if (kitKat) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        }
        else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        pickerData.toExtras(intent);
        if (pickerData.selectMultiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        return intent;
    }

    @Override
    public void onDestroy() {
         super.onDestroy();

         // Unity gets exactly one result per pick. If neither handleResult (+1000) nor a handled
         // cancel (+4000) raised the stage, an empty string is sent as the result. An instance
         // destroyed for recreation sends nothing, as the new one receives the pending result.
         if (resultStage < 1000 && !isChangingConfigurations()) {
            // no result was delivered yet, send an empty result callback
            sendCallback(pickerData, pickerData.callback, "");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        reportVerbose(pickerData,"onResult: ", Integer.toString(resultCode));

        if (resultCode == Activity.RESULT_CANCELED) {
            if (pickerData.callbackCancel != null) {
                // After this the stage is at least 4000, so onDestroy sends no second, empty
                // callback. Example: a best-fit image pick that is cancelled reports "4002".
                // Without callbackCancel nothing is sent here, and onDestroy sends "" to the
                // normal callback.
                resultStage += 4000;
                sendCallback(pickerData, pickerData.callbackCancel,Integer.toString(resultStage));
            }
        }
        else if (resultCode == Activity.RESULT_OK) {

            try {

                // ENABLE PROGRESS DIALOG
                if (this.progressBarRequested) {
                    logInfo("displaying indeterminate progresbar");
                    this.setProgressBarIndeterminate(true);
                    this.setProgressBarIndeterminateVisibility(true);
                    this.setProgressBarVisibility(true);
                }

                if (data == null) {
                    // Camera apps often return a null result Intent when they wrote to
                    // EXTRA_OUTPUT. getIntent() is the Intent that onCreate or launchCamera tagged
                    // with the same EXTRA_OUTPUT URI, so it serves as a fallback that still names
                    // the captured file.
                    data = getIntent();
                    reportVerbose(pickerData, "Received a null Intent");
                    if (data == null) {
                        reportError(pickerData, "no information from camera, failsafe failed");
                    }
                    else {
                        reportWarning(pickerData, "no information from camera, using failsafe");
                    }
                }

                Uri uri;
                // EXTRA_OUTPUT is checked before getData(), so a known camera output file wins
                // over whatever URI the returning app puts in the data field.
                if (data.hasExtra(MediaStore.EXTRA_OUTPUT)) {
                    uri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                    reportVerbose(pickerData, "Extra result: ", uri);
                }
                else {
                    Uri itemUri = data.getData();
                    if (itemUri == null) {
                        Bundle mBundle = data.getExtras();
                        if (debug > 2 && mBundle != null) {
                            logInfo("Extra data:");
                            for (String key : mBundle.keySet()) {
                                logInfo(key," ", mBundle.get(key));
                            }
                        }

                        // multiple pictures
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            ClipData clipData = data.getClipData();
                            if (clipData != null) {
                                // Every selected item gets its own callback with the same request
                                // code. The method then finishes and returns before the single-URI
                                // path.
                                for (int i = 0; i < clipData.getItemCount(); i++)
                                {
                                    ClipData.Item item = clipData.getItemAt(i);
                                    if(item != null) {
                                        handleResult(requestCode, item.getUri());
                                    }
                                }
                            }
                        }
                        else {
                            reportWarning(pickerData, "ImagePicker received no data");
                        }
                        finish();
                        return;
                    }
                    uri = itemUri;
                    reportVerbose(pickerData, "Data result: ", uri);
                }

                handleResult(requestCode, uri);
            }
            catch (Exception e) {
                reportWarning(pickerData, "ImagePicker received invalid data");
                reportError(pickerData, e.getMessage());
            }
            if (this.progressBarRequested) {
                setProgressBarIndeterminateVisibility(false);
                setProgressBarVisibility(false);
            }
        }
        finish();
    }

    private void handleResult(int requestCode, Uri uri) throws Exception {

        String result = null;
        if (uri != null) {

            // Image modes are decoded, scaled and cached. Video mode returns only the resolved
            // path, with no copy.
            if ((requestCode == PICK_CAMERA_ORG || requestCode == PICK_CAMERA_FIT)) {
                result = cacheImage(pickerData, uri);
            }
            else {
                result = uriToPath(uri, dataProjection);
            }
        }
        else {
            reportWarning(pickerData, "ImagePicker received invalid input");
        }
        // Raising the stage past 1000 tells onDestroy a result went out, even when the result is
        // null and Unity receives "".
        resultStage += 1000;
        sendCallback(pickerData, pickerData.callback, result);
    }

    private void relaunchApp() throws ActivityNotFoundException {
        // Bring the application back to the front after receiving shared data
        Intent intent;
        try {
            String packageName = getPackageName();
            logInfo("Launching ", packageName);
            PackageManager pm = getPackageManager();
            intent = pm.getLaunchIntentForPackage(packageName);
            logInfo("launchMain flags ", intent.getFlags());

            // SINGLE_TOP brings a running app back to the front without a new instance. This
            // activity finishes whether or not the launch worked.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        catch (Exception e) {
            logError("Failed to lauch activity.");
        }
        finish();
    }

	/**
	* Try default camera intent - optionaly use provided intent
	* that uses a base intent features to construct the camera intent
	* If this returns true the calling activity must kill itself when done,
    * returns false, it's activity meant to be resumed or killed by the camera
	*/
	@SuppressWarnings("deprecation")
	private boolean launchCamera(int requestCode, Intent baseIntent) {

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            reportVerbose(pickerData, "Camera available");
        }
        else {
            reportError(pickerData, "This device has no camera!");
            return true;
        }

        Intent intent;
		if (pickerData.type.startsWith("video")) {
			intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		}
		else {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String name = buildOutputName(pickerData);
	        Uri imageUri = fileUri(pickerData, name);
	        reportVerbose(pickerData, "Camera output:",imageUri.toString());
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

	        // we need permission to write to an output file
	        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // add output file to default intent if set
            baseIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		}
        try {
            startActivityForResult(intent, requestCode);
            return false;
        }
        catch (Exception e) {
            reportError(pickerData, "Default camera could not be launched: ", e.getMessage());
            // failed, return true, continue by using code to finish current activity
            return true;
        }
    }

    // get intents to launch default camera
    private Intent[] queryCaptureIntents(Intent baseIntent, Uri imageUri) {

        List<ResolveInfo> allResponses = getPackageManager().queryIntentActivities(baseIntent, 0);
        List<Intent> intentList = new ArrayList<Intent>(allResponses.size());

        for (ResolveInfo info : allResponses) {
            final String packageName = info.activityInfo.packageName;
            Intent finalIntent = new Intent(baseIntent);
            finalIntent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            finalIntent.setPackage(packageName);
            if (imageUri != null) {
                 // we need permission to write to an output file
                finalIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                finalIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            intentList.add(finalIntent);
        }
        return intentList.toArray(new Intent[]{});
    }

	// Output file name for camera captures
    private static String buildOutputName(ImagePickerData params) {

        if (isNotEmpty(params.fileName)) {
            String name;
            if (params.type.startsWith("video")) {
                if (!params.fileName.endsWith(".mp4")) {
                    name = params.fileName + ".mp4";
                }
                else {
                    name = params.fileName;
                }
            }
            else {
                // Quality is never negative here, so withExtension always gives camera images a
                // JPEG extension. Example: "shot" becomes "shot.jpg" and "shot.png" becomes
                // "shot.png.jpg".
                int quality = params.compression >= 0 ? params.compression : 90;
                name = withExtension(quality, params.fileName);
            }
            return name;
        }
        else {
            String prefix = "IMG-" + new SimpleDateFormat("ddMMyy-hhmmss-SSS").format(new Date());
            String name = "";
            if (params.type.startsWith("video")) {
                // append mp4 extension
                name = prefix + ".mp4";
            }
            else {
                // append jpg extension to enforce jpeg compression
                name = prefix + ".jpg";
            }
            return name;
        }
    }

    private static Uri fileUri(ImagePickerData data, String name) {
        return Uri.fromFile(new File(picturesDirectory(data.fileSubDir), name));
    }

    private static File appDirectory(String dir) {
        File directory = UnityPlayer.currentActivity.getDir("", Context.MODE_PRIVATE);
        return ensureDirectory(directory, dir);
    }

    private static File picturesDirectory(String dir) {
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return ensureDirectory(directory, dir);
    }

    private static File ensureDirectory(File base, String sub) {
        // A null or empty sub uses the base directory. The mkdirs result is not checked, so the
        // directory may not exist.
        File directory = isNotEmpty(sub) ? new File(base, sub) : base;
        directory.mkdirs();
        return directory;
    }

    public static String getExternalDir() {
        // Request default picture path to e.g. send files to Unity for Post-Processing
        if (debug > 2) {
            logInfo("Storage State: ", Environment.getExternalStorageState());
        }
        File directory = picturesDirectory(null);
        return directory.getPath();
    }

    public static String getFileDir() {
        // Request the application's private directory used for cached images
        File directory = appDirectory("");
        return directory.getPath();
    }

    // =============================================================================
    // IMAGE/FILE CACHING
    // =============================================================================

    private static String resolveFileName(ImagePickerData pickerData, Uri uri) {
        // set and trim file name, removing path separators
        String to = null;
        if (pickerData.fileName != null) {
            to = pickerData.fileName;
            reportVerbose(pickerData, "to : ",to);
        }
        else {
            to = uriToPath(uri, displayColumns);
            if (to != null) {
                to = to.substring(to.lastIndexOf('/') + 1);
            }
        }
        return to;
    }

    // Handle files in various sub directories
    private static String uriToPath(Uri uri,String[] contentProjection) {
        String path = null;

        // Can be either content:// or file:// depending on the data set to the Intent
        // In case of content://,the Uri leads to a database query by the ContentProvider
        // See: MediaStore
        String scheme = uri.getScheme();
        if (scheme.equals("file")) {
            path = uri.getPath();
        }
        // EXTERNAL CONTENT URI
        else if (scheme.equals("content"))
        {
            ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();

            String lastPathSegment = uri.getLastPathSegment();
            // A last segment in "type:id" form, such as "image:42", is queried with _ID=42. Any
            // other segment queries the URI with no selection.
            String[] idParts = lastPathSegment.split(":");

            // select by id only if the last segment has the form "type:id"
            String idSelection = null;
            String[] idSelectionArgs = null;
            if(idParts.length >= 2) {
                idSelection = MediaStore.Images.ImageColumns._ID + "=?";
                idSelectionArgs = new String[] { idParts[1] };
            }
            if (idSelection != null) {
                logInfo("ID for content: ", idSelection, " ", idSelectionArgs[0]);
            }
            Cursor cursor = resolver.query(uri, contentProjection, idSelection, idSelectionArgs, null);

            String[] result = null;
            // With no row, the result stays null and the method returns null after logging.
            if (cursor != null && cursor.moveToFirst()) {
                result = new String[contentProjection.length];
                for (int i = 0; i < contentProjection.length; i++) {
                    result[i] = cursor.getString(cursor.getColumnIndexOrThrow(contentProjection[i]));
                }
            } else {
                logError("Cursor failed to resolve for ", uri);
            }
            if (cursor != null) cursor.close();
            if (result == null) {
                logError("failed to resolve ",uri);
                return null;
            }
            String fallback = null;
            // Takes the first non-null column in projection order. For displayColumns that is
            // DATA, then TITLE, then DISPLAY_NAME, so the result may be a title and not a path.
            for (int i = 0; i < contentProjection.length; i++) {
                if (result[i] != null) {
                    fallback = result[i];
                    break;
                }
            }
            // When every column is null, the content URI string itself is returned undecoded.
            if (fallback == null) {
                logInfo("No alternative path was found for: ", uri);
                // no alternative to check
                // we supply the URI as is
                return uri.toString();
            }
            else {
                logInfo(uri, " resolved to: ", fallback);
                path = fallback;
            }
        }
        else {
            logInfo("Unknown Uri scheme ",uri);
            return null;
        }

        try {
            // Decoded three times, which also undoes double percent-encoding. URLDecoder
            // additionally turns '+' into a space.
            String decodedPath = URLDecoder.decode(Uri.decode(Uri.decode(path)), "UTF-8");
            logInfo("to ",decodedPath);
            return decodedPath;
        }
        catch (UnsupportedEncodingException e) {
            if (debug > 0) {
                logError("Failed to decode ",path);
                e.printStackTrace();
            }
            return null;
        }
    }

    private static String cacheImage(ImagePickerData pickerData, Uri uri) {
        try {
            reportVerbose(pickerData, "Caching: ", uri);

            String to = resolveFileName(pickerData, uri);

            // Figure out dimensions but don't load the file into memory
            ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            Bitmap bitmap = null;

            // BEGIN BITMAP PROCESSING
            InputStream image_stream = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(image_stream, null, opts);
            image_stream.close();
            // Only handle Images of resolution other than 0x0
            if (opts.outHeight > 0 && opts.outWidth > 0)
            {
                // The bounds-only decode used up the first stream, so the pixel decode needs a
                // fresh one.
                image_stream = resolver.openInputStream(uri);
                reportVerbose(pickerData, "Source " , opts.outMimeType, " h:" , opts.outHeight, " w:" , opts.outWidth);

                // Determine scaling factor
                int scale = 1;
                // Doubles the sample size until both sides fit. Example: a 4000x3000 source with
                // 1024x1024 bounds tries 1, 2 and 4, and stops at 4 (1000x750).
                while (opts.outHeight / scale > pickerData.maxH || opts.outWidth / scale > pickerData.maxW) {
                   scale <<= 1;
                }
                opts.inSampleSize = scale;
                opts.inPurgeable  = true;
                opts.inInputShareable = true;
                opts.inJustDecodeBounds = false;

                boolean scaledImage = false;
                if (opts.inSampleSize == 1) {
                    reportVerbose(pickerData, "Image is below requested size, no scaling required");
                    scaledImage = true;
                }
                else if (!pickerData.bestFit)
                {
                    reportVerbose(pickerData, "Scale down 1 : ", opts.inSampleSize);
                    scaledImage = true;
                }
                else if (pickerData.maxH == opts.outHeight / opts.inSampleSize && pickerData.maxW == opts.outWidth / opts.inSampleSize)
                {
                    reportVerbose(pickerData, "Scale matches perfectly");
                    scaledImage = true;
                }
                if (scaledImage) { // early-out if
                    // we already know the result will fit, no further dimension tinkering required
                    bitmap = BitmapFactory.decodeStream(image_stream, null, opts);
                    image_stream.close();
                }
                else {
                    // Calculate scaling factor (determine the size *smaller* than the reqested bounds)
                    opts.inSampleSize >>= 1;
                    int inSampleSizeF = opts.inSampleSize; // intermediate sample size

                    int outHeightF = opts.outHeight / inSampleSizeF;
                    int outWidthF  = opts.outWidth   / inSampleSizeF;

                    reportVerbose(pickerData, "Best fit 1 : ", inSampleSizeF, " h:", outHeightF, " w:", outWidthF);

                    // Decode bitmap with inSampleSizeF set
                    Bitmap scaled = BitmapFactory.decodeStream(image_stream, null, opts);
                    image_stream.close();

                    int srcWidth    = scaled.getWidth();
                    int srcHeight   = scaled.getHeight();
                    int destWidth   = pickerData.maxW;
                    int destHeight  = pickerData.maxH;

                    // Calculate the max changing value and simultaneously make the changes
                    ImageSize srcImageSize  = new ImageSize(srcWidth, srcHeight);
                    ImageSize maxImageSize  = new ImageSize(destWidth, destHeight);
                    ImageSize destImageSize = new ImageSize(srcImageSize.width, srcImageSize.height);

                    // Determine best fit
                    if (srcImageSize.width > maxImageSize.width) {
                        destImageSize.width = maxImageSize.width;
                        destImageSize.height = (destImageSize.width * srcImageSize.height) / srcImageSize.width;
                    }

                    if (destImageSize.height > maxImageSize.height) {
                        destImageSize.height = maxImageSize.height;
                        destImageSize.width = (destImageSize.height * srcImageSize.width) / srcImageSize.height;
                    }

                    reportVerbose(pickerData, "Best fit 2 : h:", destImageSize.height, " w: ", destImageSize.width );

                    Bitmap scaledExact = Bitmap.createScaledBitmap(scaled, destImageSize.width, destImageSize.height, true);

                    // Cleanup
                    if (scaled != scaledExact) {
                        scaled.recycle();
                        scaled = null;
                    }

                    // continue processing with scaledExact
                    bitmap = scaledExact;
                }
            }

            if (bitmap != null)
            {
                // Check orientation of camera photos

                ContentResolver cr = UnityPlayer.currentActivity.getContentResolver();
                String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
                Cursor cur = cr.query(uri, orientationColumn, null, null, null);
                if (cur != null && cur.moveToFirst()) {

                    // A MediaStore orientation row other than -1 is applied as a plain rotation
                    // and returns at once, so EXIF is never read for it.
                    int rotation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
                    cur.close();

                    if (rotation != -1)
                    {
                        Bitmap out = null;
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        reportVerbose(pickerData, "Content rotation =", rotation);
                        out = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                        // Cleanup
                        if (out != bitmap) {
                            bitmap.recycle();
                            bitmap = null;
                        }
                        return saveBitmap(pickerData, to, out); // Exit! Success
                    }

                }
                else if (cur != null) cur.close();
                // EXIF is read from the content stream of a content: URI (Android 7+), else from
                // uri.getPath(), which is a filesystem path for file: URIs. Any exception ends in the
                // outer catch and returns null.
                InputStream exif_stream = "content".equals(uri.getScheme()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? cr.openInputStream(uri) : null;
                ExifInterface exif = exif_stream != null ? new ExifInterface(exif_stream) : new ExifInterface(uri.getPath());
                if (exif_stream != null) exif_stream.close();
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                reportVerbose(pickerData, "Exif rotation =",orientation);
                Matrix matrix = new Matrix();
                Bitmap target = null;
                switch (orientation)
                {
                    case ExifInterface.ORIENTATION_UNDEFINED:
                    case ExifInterface.ORIENTATION_NORMAL:
                        reportVerbose(pickerData, "no rotation");
                        return saveBitmap(pickerData, to, bitmap);

                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        reportVerbose(pickerData, "FLIP HORIZONTAL");
                        matrix.postScale(-1, 1);
                        break;

                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        reportVerbose(pickerData, "FLIP VERTICAL");
                        matrix.postScale(1, -1);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        reportVerbose(pickerData, "ROTATE 90");
                        matrix.postRotate(90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        reportVerbose(pickerData, "ROTATE 180");
                        // Scaling both axes by -1 is the same as a 180 degree rotation.
                        matrix.postScale(-1, -1);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        reportVerbose(pickerData, "ROTATE 270");
                        matrix.postRotate(270);
                        break;

                    // EXIF transpose is mirrored along the main diagonal: a 90 degree rotation
                    // followed by a horizontal flip.
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        reportVerbose(pickerData, "TRANSPOSE");
                        matrix.postRotate(90);
                        matrix.postScale(-1, 1);
                        break;

                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        reportVerbose(pickerData, "TRANSVERSE");
                        matrix.postRotate(270);
                        matrix.postScale(-1, 1);
                        break;

                    default:
                        reportWarning(pickerData, "Unknown rotation");
                        return saveBitmap(pickerData, to, bitmap);
                }

                target = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                // Cleanup
                if (target != bitmap) {
                    bitmap.recycle();
                    bitmap = null;
                }

                return saveBitmap(pickerData, to, target);
            }

            // If the source could not be decoded as bitmap, return the raw path for non-image types
            if (!pickerData.type.startsWith("image/")) {
                // we only cache actual images
                reportVerbose(pickerData, "Returning raw filepath as it is not a valid image");
                return uriToPath(uri, dataProjection);
            }
        }
        catch(Exception e) {
            reportError(pickerData, "Error Processing: ", e.getMessage());
            if (debug > 0) {
                e.printStackTrace();
            }
        }
        reportWarning(pickerData, "Caching: ", uri , " : Failed, not an image?");
        return null;
    }

    // makes sure the filename has a extension
    private static String withExtension(int compression, String filePath) {
        // The extension check ignores case, so "IMG.JPG" is kept as is.
        String lowerCase = filePath.toLowerCase();
        if (compression < 0) {
            if (!lowerCase.endsWith(".png")) {
                filePath += ".png";
            }
        }
        else {
            if (!lowerCase.endsWith(".jpg") && !lowerCase.endsWith(".jpeg"))
            {
                filePath += ".jpg";
            }
        }
        return filePath;
    }

    private static String saveBitmap(ImagePickerData pickerData, String to,  Bitmap target) {
        to = withExtension(pickerData.compression,to  );
        File directory = appDirectory(pickerData.fileSubDir);
        File dstFile   = new File(directory, to);
        String dstPath = dstFile.getPath();
        reportVerbose(pickerData, "Caching to: ", dstPath);

        if (target != null)
        {
            try {
               // An existing file of the same name is overwritten.
               FileOutputStream out = new FileOutputStream(dstFile);
               // Non-negative compression is the JPEG quality. Negative selects PNG, and the name
               // gets the matching extension first. Example: "avatar" at -1 is saved as
               // "avatar.png".
               if (pickerData.compression >= 0) {
                  target.compress(Bitmap.CompressFormat.JPEG, pickerData.compression, out);
               }
               else {
                  // png is lossless, do not pass compression parameter
                  target.compress(Bitmap.CompressFormat.PNG, 0, out);
               }
               out.close();
            }
            catch (Exception e) {
                reportError(pickerData, "Error occurred while saving image");
                if (debug > 0) {
                    e.printStackTrace();
                }
                return null;
            }
        }
        else {
            reportWarning(pickerData, "savePicture image parsing error");
            return null;
        }
        return dstPath;
    }

    public static String addImageToGallery(String path, String name, String fallbackPath) {
        String result;
        try {

            // Save the name and location of the image in a ContentValues map.
            ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
            ContentValues values = new ContentValues(3);
            values.put(MediaStore.Images.Media.TITLE, name);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.DATA, path);


            // Add a new record (identified by uri) with the values just set.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            logInfo("Added to Gallery: ", path);
            // Returns the path of the new content URI, not the file path.
            result = uri.getPath();
        }
        catch (Exception e) {
            logError("Could not add ", path, " to the Gallery: ", e.getMessage());
            if (debug > 0) {
                e.printStackTrace();
            }
            result = null;
        }
        return result;
    }

    // =============================================================================
    // UNITY HELPERS
    // =============================================================================

    private static void sendCallback(ImagePickerData params, String callback, String result) {
        if (params != null) {
            reportVerbose(params, "Call Unity ", params.gameobj , ".",callback, ": ", result);
            sendUnityMessage(params.gameobj,callback, result);
        }
    }

    private static boolean isNotEmpty(String value) {
        return value != null && value.length() > 0;
    }

    private static void sendUnityMessage(String obj, String callback, String result) {
        // Without a target object or method the result is only logged. A null result is sent as an
        // empty string.
        if (!isNotEmpty(obj) || !isNotEmpty(callback)) {
            logInfo(result);
        }
        else {
            UnityPlayer.UnitySendMessage(obj, callback, result != null ? result : EMPTY);
        }
    }

    /**
     * Arguments are joined without separators, and each null becomes " NULL ".
     */
    private static String joinArgs(Object... params) {
        StringBuilder builder = new StringBuilder();
        for (Object param : params) {
            if (param == null) {
                builder.append(" NULL ");
            }
            else {
                builder.append(param.toString());
            }
        }
        return builder.toString();
    }

    private static final String EMPTY = "";
    private static final String TAG   = "MidaTra.ImagePicker";

    /**
     * Errors go to callbackError when one is set, and are also logged when debug > 0. Warnings log
     * at debug > 1 and info at debug > 2.
     */
    private static void reportError(ImagePickerData params, Object... message) {
        if (params != null && isNotEmpty(params.callbackError)) {
            sendUnityMessage(params.gameobj,params.callbackError, joinArgs(message));
        }
        logError(message);
    }

    private static void logError(Object... message) {
        if (debug > 0) {
            Log.e(TAG, joinArgs(message));
        }
    }

    private static void reportWarning(ImagePickerData params, Object... message) {
        if (params != null && isNotEmpty(params.callbackWarning)) {
            sendUnityMessage(params.gameobj,params.callbackWarning,joinArgs(message));
        }
        logWarning(message);
    }

    private static void logWarning(Object... message) {
        if (debug > 1) {
            Log.w(TAG, joinArgs(message));
        }
    }

    private static void reportVerbose(ImagePickerData params, Object... message) {
        // Verbose messages go either to Unity or to the info log, never to both.
        if (params != null && isNotEmpty(params.callbackVerbose)) {
            sendUnityMessage(params.gameobj,params.callbackVerbose,joinArgs(message));
        }
        else {
            logInfo(message);
        }
    }

    private static void logInfo(Object... message) {
        if (debug > 2) {
            Log.i(TAG, joinArgs(message));
        }
    }
}
