/*
 * Robolectric tests that drive the picker's static entry points and its activity result flow
 * against a launched main activity. Every outcome is read back from log lines under the tag
 * UnitySendMessage, which sent() filters by Picker.method, so assertions check which callbacks
 * fired, in what order and with what argument. Documents serves test URIs from local files.
 * image() draws quadrant-coloured pictures whose size and corner colours reveal scaling and
 * rotation. Each test starts from launch(), which resets shared provider state, and ends in
 * emptyQueues(), because queued shares outlive the activity instances that received them.
 */
package com.MidaTra.Plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.fenrato.FenratoUtilsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * NATIVE mode runs real graphics code, so compress, decode and getPixel give real sizes and
 * colours rather than stubbed ones.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {

    /**
     * Stands in for the device's document and media providers: serves the files it is given with a
     * MediaStore-like row for each, and keeps what is inserted.
     */
    public static class Documents extends ContentProvider {
        /**
         * Static because Robolectric constructs the provider itself, and tests reach it only
         * through these fields. Keys are whole URIs, so a lookup matches only the exact URI that
         * document() registered.
         */
        static final Map<Uri, File> files = new HashMap<>();
        /**
         * Insert order is kept, and insert() returns the list size as the new id, so the first
         * insert after a clear yields id 1.
         */
        static final List<ContentValues> inserted = new ArrayList<>();
        /**
         * When false, any query that asks for the ORIENTATION column gets an empty cursor, as from
         * a provider without that column.
         */
        static boolean orientationRow;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = files.get(uri);
            MatrixCursor cursor = new MatrixCursor(projection);
            if (!orientationRow && Arrays.asList(projection).contains(MediaStore.Images.Media.ORIENTATION)) {
                return cursor;
            }
            // Builds one row in which ORIENTATION reads "0" and every other requested column, DATA
            // included, reads the file's path. A picked document therefore reports the local
            // file's path.
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals(MediaStore.Images.Media.ORIENTATION) ? "0" : file.getPath();
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the mapped file read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(files.get(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Application app;
    private Activity main;

    @Before
    public void launch() {
        // The launch intent is passed so main starts as the launcher would start it. setup() runs
        // create, start and resume, and the static calls under test then start their intents from
        // this instance, as the shadowOf(main) asserts show.
        app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.SyvaTo");
        main = Robolectric.buildActivity(FenratoUtilsActivity.class, launch).setup().get();
        // Registered under the same authority that document() builds its URIs with.
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        // Reset here because the EXIF test turns it off.
        Documents.orientationRow = true;
    }

    @After
    public void emptyQueues() {
        // Removing as many entries as are counted, starting at index 0, empties each queue, so
        // indexes in the next test start at 0.
        ImagePicker.removeReceivedEntry(0, ImagePicker.getReceivedCount());
        ImagePicker.removeReceivedTextEntry(0, ImagePicker.getReceivedTextCount());
    }

    /**
     * callbackWarning and callbackVerbose stay null; the three names set here are the ones sent()
     * looks for.
     */
    private static ImagePickerData data(String type) {
        ImagePickerData data = new ImagePickerData();
        data.gameobj = "Picker";
        data.callback = "OnPicked";
        data.callbackCancel = "OnCancel";
        data.callbackError = "OnError";
        data.type = type;
        return data;
    }

    /** What UnitySendMessage received for Picker.method, in order. */
    private static List<String> sent(String method) {
        // A message like Picker.OnPicked(/x/a.png) becomes /x/a.png: the prefix is cut off and the
        // last character, the closing parenthesis, is dropped. An empty argument gives the empty
        // string that the no-result case expects.
        String prefix = "Picker." + method + "(";
        return ShadowLog.getLogsForTag("UnitySendMessage").stream()
                .map(log -> log.msg)
                .filter(msg -> msg.startsWith(prefix))
                .map(msg -> msg.substring(prefix.length(), msg.length() - 1))
                .collect(Collectors.toList());
    }

    /** Writes a picture whose quadrants are red, green (top right), blue (bottom left) and yellow. */
    private File image(String name, int width, int height, Bitmap.CompressFormat format) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] quadrants = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The index adds 1 for the right half and 2 for the bottom half. In a 400x300
                // picture, pixel (250, 100) is GREEN and pixel (100, 200) is BLUE. With an odd
                // width, the middle column falls in the right half.
                bitmap.setPixel(x, y, quadrants[(x < width / 2 ? 0 : 1) + (y < height / 2 ? 0 : 2)]);
            }
        }
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps JPEG colours close enough for nearest() to match them; PNG output
            // ignores the quality value.
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    private static Uri document(String id, File file) {
        // The id only keeps URIs apart; query and openFile look the file up by the full URI.
        Uri uri = Uri.parse("content://test.documents/document/" + id);
        Documents.files.put(uri, file);
        return uri;
    }

    private static Bitmap decode(String path, BitmapFactory.Options opts) throws IOException {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, opts);
        }
    }

    private static void assertSize(int width, int height, String mime, String path) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds only the header is read: no bitmap is returned, but outWidth,
        // outHeight and outMimeType are filled. Comparing one joined string shows all three values
        // when any of them differs.
        opts.inJustDecodeBounds = true;
        decode(path, opts);
        assertEquals(width + "x" + height + " " + mime, opts.outWidth + "x" + opts.outHeight + " " + opts.outMimeType);
    }

    /** Starts the ImagePicker activity from the Intent that selectImage started. */
    private ActivityController<ImagePicker> select(ImagePickerData data) {
        // selectImage starts its Intent from main. Building ImagePicker from that same Intent
        // replays the action and extras the device would deliver, and after setup() the picker has
        // already issued its request.
        ImagePicker.selectImage(data);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("MidaTra.ImagePicker.Select", intent.getAction());
        return Robolectric.buildActivity(ImagePicker.class, intent).setup();
    }

    private ActivityController<ImagePicker> share(Intent intent) {
        // Checks that the manifest routes this share Intent to ImagePicker, then starts the
        // activity with it.
        assertEquals(ImagePicker.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(ImagePicker.class, intent).setup();
    }

    @Test
    public void selectImageCachesTheScaledPick() throws Exception {
        File source = image("big.png", 400, 300, Bitmap.CompressFormat.PNG);
        ImagePickerData data = data("image/*");
        // A 400x300 source inside 100x100 bounds is limited by its width: 100 / 400 = 0.25, so the
        // height becomes 300 x 0.25 = 75. Compression -1 picks PNG, so "avatar" gets a .png
        // extension.
        data.maxW = 100;
        data.maxH = 100;
        data.compression = -1;
        data.fileName = "avatar";
        data.useDefault = true;
        ImagePicker picker = select(data).get();

        IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        // With useDefault the request is an ACTION_OPEN_DOCUMENT itself, not a chooser as in the
        // multiple-selection test.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The result carries a file Uri, so the source is read straight from disk.
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));

        List<String> paths = sent("OnPicked");
        assertEquals(new File(ImagePicker.getFileDir(), "avatar.png").getPath(), paths.get(0));
        assertSize(100, 75, "image/png", paths.get(0));
    }

    @Test
    public void selectMultipleSendsEachPick() throws Exception {
        File first = image("first.png", 60, 40, Bitmap.CompressFormat.PNG);
        File second = image("second.png", 60, 40, Bitmap.CompressFormat.PNG);
        ImagePickerData data = data("image/*");
        data.selectMultiple = true;
        ImagePicker picker = select(data).get();

        IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        // Without useDefault, the GET_CONTENT request travels inside a chooser, with
        // EXTRA_ALLOW_MULTIPLE set from selectMultiple.
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        Intent content = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // Several picks arrive as ClipData items rather than through setData, and each item gets
        // one callback, in item order.
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri(null, Uri.fromFile(first));
        clip.addItem(new ClipData.Item(Uri.fromFile(second)));
        result.setClipData(clip);
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, result);

        List<String> paths = sent("OnPicked");
        assertEquals(2, paths.size());
        // Default compression 90 means JPEG. With no fileName, the source name keeps its extension
        // and gains .jpg, so second.png becomes second.png.jpg. The bounds are unset, so the 60x40
        // size is kept.
        assertTrue(paths.get(1).endsWith("second.png.jpg"));
        for (String path : paths) {
            assertSize(60, 40, "image/jpeg", path);
        }
    }

    @Test
    public void cancelAndNoResultEachSendOneCallback() {
        ImagePickerData data = data("image/*");
        data.bestFit = true;
        ActivityController<ImagePicker> controller = select(data);
        IntentForResult pick = shadowOf(controller.get()).getNextStartedActivityForResult();
        // A cancel sends one OnCancel with the argument "4002" and no OnPicked; destroying the
        // activity afterwards must not add another callback.
        shadowOf(controller.get()).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("4002"), sent("OnCancel"));
        assertEquals(0, sent("OnPicked").size());

        // recreate() rebuilds the activity mid-pick with no result. Nothing may be sent at that
        // point; only the final destroy reports one empty path.
        controller = select(data("image/*")).recreate();
        assertEquals(0, sent("OnPicked").size());
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList(""), sent("OnPicked"));
    }

    @Test
    public void selectFileSendsTheDocumentPath() throws Exception {
        File pdf = new File(app.getCacheDir(), "manual.pdf");
        // An empty file is enough, because the path comes from the provider row, not from the
        // file's contents.
        new FileOutputStream(pdf).close();
        ImagePickerData data = data("application/pdf");
        data.useDefault = true;
        ImagePicker picker = select(data).get();
        IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals("application/pdf", pick.intent.getType());
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(document("pdf:7", pdf)));
        // A non-image type is answered with the original file's path as Documents reports it, not
        // with a path in the cache directory.
        assertEquals(Arrays.asList(pdf.getPath()), sent("OnPicked"));
    }

    @Test
    public void cameraCapturesIntoThePicturesFolder() throws Exception {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ImagePickerData data = data("image/*");
        data.useDefault = true;
        data.showCamera = true;
        data.fileName = "shot";
        data.fileSubDir = "camera";
        // Without the camera feature, the request reports exactly this error.
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        select(data);
        assertEquals(Arrays.asList("This device has no camera!"), sent("OnError"));

        packages.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ImagePicker picker = select(data).get();
        IntentForResult capture = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The capture output is fileSubDir/fileName.jpg under the public Pictures directory.
        assertEquals(new File(pictures, "camera/shot.jpg").getPath(), output.getPath());

        // Writing the JPEG to the output path does the camera's part. The capture result carries
        // no data, so the picker must read the file it named.
        image("shot.jpg", 80, 60, Bitmap.CompressFormat.JPEG).renameTo(new File(output.getPath()));
        shadowOf(picker).receiveResult(capture.intent, Activity.RESULT_OK, null);
        String cached = sent("OnPicked").get(0);
        // The cached copy keeps the same sub directory under getFileDir().
        assertEquals(new File(ImagePicker.getFileDir(), "camera/shot.jpg").getPath(), cached);
        assertSize(80, 60, "image/jpeg", cached);
    }

    @Test
    public void shareFileAndTextStartSendIntents() throws Exception {
        File file = image("share.png", 10, 10, Bitmap.CompressFormat.PNG);
        // shareFile takes the MIME type from the extension, so .png gives image/png, and it wraps
        // ACTION_SEND in a chooser with the given title.
        ImagePicker.shareFile(file.getPath(), "Share with");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The WithApp variants target one package directly, so the started Intent is the
        // ACTION_SEND itself, not a chooser.
        ImagePicker.shareFileWithApp(file.getPath(), "com.other.chat");
        send = shadowOf(main).getNextStartedActivity();
        assertEquals("com.other.chat", send.getPackage());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

        ImagePicker.shareText("Look at this", "My farm", "Share with");
        send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("Look at this", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("My farm", send.getStringExtra(Intent.EXTRA_SUBJECT));

        ImagePicker.shareTextWithApp("Look", null, "com.other.chat");
        send = shadowOf(main).getNextStartedActivity();
        assertEquals("com.other.chat", send.getPackage());
        assertEquals("Look", send.getStringExtra(Intent.EXTRA_TEXT));

        // A missing file and an empty text both start nothing; the single assertNull proves that
        // neither left an Intent queued.
        ImagePicker.shareFile(new File(app.getCacheDir(), "missing.png").getPath(), "Share with");
        ImagePicker.shareText("", "subject", "Share with");
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void getShareAppsListsTheReceiversOfTheType() throws Exception {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName gallery = new ComponentName("com.other.gallery", "com.other.gallery.Share");
        ComponentName notes = new ComponentName("com.other.notes", "com.other.notes.Share");
        IntentFilter images = new IntentFilter(Intent.ACTION_SEND);
        images.addDataType("image/*");
        IntentFilter texts = new IntentFilter(Intent.ACTION_SEND);
        texts.addDataType("text/plain");
        packages.addActivityIfNotPresent(gallery);
        packages.addIntentFilterForActivity(gallery, images);
        packages.addActivityIfNotPresent(notes);
        packages.addIntentFilterForActivity(notes, texts);

        List<String> apps = Arrays.asList(ImagePicker.getShareApps());
        // The no-argument call lists image receivers. That list includes this app itself, because
        // its manifest sends image shares to ImagePicker.
        assertTrue(apps.containsAll(Arrays.asList("com.SyvaTo", "com.other.gallery")));
        assertFalse(apps.contains("com.other.notes"));
        assertTrue(Arrays.asList(ImagePicker.getShareApps("text/plain")).contains("com.other.notes"));
    }

    @Test
    public void sharesFromOtherAppsAreQueued() throws Exception {
        Uri a = Uri.fromFile(image("a.png", 10, 10, Bitmap.CompressFormat.PNG));
        Uri b = Uri.fromFile(image("b.png", 10, 10, Bitmap.CompressFormat.PNG));
        ImagePicker picker = share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, a)).get();
        // After queueing a share, the picker starts the main activity again and finishes itself.
        Intent relaunch = shadowOf(picker).getNextStartedActivity();
        assertEquals(FenratoUtilsActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(picker.isFinishing());

        share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "hello").putExtra(Intent.EXTRA_SUBJECT, "greeting"));
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(b, a))));
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putCharSequenceArrayListExtra(Intent.EXTRA_TEXT, new ArrayList<>(Arrays.asList("t1", "t2")))
                .putCharSequenceArrayListExtra(Intent.EXTRA_SUBJECT, new ArrayList<>(Arrays.asList("s1", "s2"))));
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putCharSequenceArrayListExtra(Intent.EXTRA_TEXT, new ArrayList<>(Arrays.asList("t3"))));

        // Images: a, then b and a, gives 3. Texts: hello, t1, t2 and t3 gives 4, indexed 0 to 3 in
        // arrival order.
        assertEquals(3, ImagePicker.getReceivedCount());
        assertEquals(4, ImagePicker.getReceivedTextCount());
        assertEquals(a.getPath(), ImagePicker.getReceivedPath(0));
        assertEquals(b.getPath(), ImagePicker.getReceivedPath(1));
        // An index past the end returns null rather than throwing.
        assertNull(ImagePicker.getReceivedPath(3));
        assertArrayEquals(new String[] {"hello", "greeting"}, ImagePicker.getReceivedText(0));
        assertArrayEquals(new String[] {"t2", "s2"}, ImagePicker.getReceivedText(2));
        // t3 came with no subject list, so its subject is null.
        assertArrayEquals(new String[] {"t3", null}, ImagePicker.getReceivedText(3));
        assertNull(ImagePicker.getReceivedText(4));

        // Removing indexes 0 and 1 (a and b) leaves the second a at index 0. Removing text index 1
        // (t1) moves t2 from index 2 to index 1.
        ImagePicker.removeReceivedEntry(0, 2);
        ImagePicker.removeReceivedTextEntry(1, 1);
        assertEquals(a.getPath(), ImagePicker.getReceivedPath(0));
        assertEquals(1, ImagePicker.getReceivedCount());
        assertArrayEquals(new String[] {"t2", "s2"}, ImagePicker.getReceivedText(1));
    }

    @Test
    public void receiveAllFilesCachesEachWithANumberedName() throws Exception {
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(Uri.fromFile(image("a.png", 30, 20, Bitmap.CompressFormat.PNG)));
        streams.add(Uri.fromFile(image("b.png", 30, 20, Bitmap.CompressFormat.PNG)));
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        ImagePickerData data = data("image/*");
        data.fileName = "photo";
        data.removeReceived = true;
        // Each queued file is cached in order and reported as index|path. The first keeps fileName
        // and the second gets the suffix 2. removeReceived then empties the queue.
        ImagePicker.receiveAllFiles(data);

        String dir = ImagePicker.getFileDir();
        assertEquals(Arrays.asList("0|" + dir + "/photo.jpg", "1|" + dir + "/photo2.jpg"), sent("OnPicked"));
        assertSize(30, 20, "image/jpeg", dir + "/photo2.jpg");
        assertEquals(0, ImagePicker.getReceivedCount());
    }

    @Test
    public void receiveFileNamesFollowTheIndexAndFormat() throws Exception {
        ArrayList<Uri> streams = new ArrayList<>();
        for (String name : new String[] {"a.png", "b.png", "c.png"}) {
            streams.add(Uri.fromFile(image(name, 8, 8, Bitmap.CompressFormat.PNG)));
        }
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        ImagePickerData data = data("image/*");
        data.compression = -1;
        data.fileName = "pic";
        // Index 2 adds the suffix 3 while index 0 adds none, so pic at index 2 gives pic3.png.
        // Names already ending in .PNG for PNG output or .JPEG for JPEG output are kept as given.
        // A null name appends .jpg to the source name.
        ImagePicker.receiveFile(data, 2);
        data.fileName = "Pic.PNG";
        ImagePicker.receiveFile(data, 0);
        data.compression = 50;
        data.fileName = "Pic.JPEG";
        ImagePicker.receiveFile(data, 0);
        data.fileName = null;
        ImagePicker.receiveFile(data, 1);

        String dir = ImagePicker.getFileDir();
        assertEquals(Arrays.asList("2|" + dir + "/pic3.png", "0|" + dir + "/Pic.PNG", "0|" + dir + "/Pic.JPEG",
                "1|" + dir + "/b.png.jpg"), sent("OnPicked"));
        // Without removeReceived, the three queued files stay.
        assertEquals(3, ImagePicker.getReceivedCount());
    }

    @Test
    public void openFileCachesAScaledCopy() throws Exception {
        File source = image("open.png", 200, 100, Bitmap.CompressFormat.PNG);
        ImagePickerData data = data("image/*");
        data.maxW = 50;
        data.maxH = 50;
        data.fileName = "opened";
        // openFile accepts both a plain path and a content URI string. A 200x100 source inside
        // 50x50 bounds gives 50x25, which is a sample size of 4 on both sides.
        ImagePicker.openFile(data, source.getPath());
        data.fileName = "fromContent";
        ImagePicker.openFile(data, document("image:3", source).toString());

        List<String> paths = sent("OnPicked");
        assertEquals(2, paths.size());
        assertTrue(paths.get(1).endsWith("/fromContent.jpg"));
        for (String path : paths) {
            assertSize(50, 25, "image/jpeg", path);
        }

        // A missing file sends neither a path nor an error, while an empty path sends exactly one
        // error.
        ImagePicker.openFile(data, new File(app.getCacheDir(), "missing.png").getPath());
        assertEquals(2, sent("OnPicked").size());
        ImagePicker.openFile(data, "");
        assertEquals(Arrays.asList("requested path string is null"), sent("OnError"));
    }

    @Test
    public void scalingKeepsTheImageWithinItsBounds() throws Exception {
        File source = image("scale.png", 400, 300, Bitmap.CompressFormat.PNG);
        int[][] cases = {
            // maxW, maxH, bestFit, expected width, expected height
            {120, 120, 1, 120, 90},     // sample size 2, then scaled to fit
            {100, 75, 1, 100, 75},      // sample size 4 matches exactly
            {120, 120, 0, 100, 75},     // sample size only
            {0, 0, 1, 400, 300},        // unset bounds keep the size
        };
        // 400 / 120 is about 3.3, so the bounds need a sample size of 4, giving 100x75. With
        // bestFit the decode stops at 2 (200x150) and is scaled by 0.6 to 120x90. Each case has
        // its own fileName, so the last sent path belongs to that case.
        for (int[] c : cases) {
            ImagePickerData data = data("image/*");
            data.maxW = c[0];
            data.maxH = c[1];
            data.bestFit = c[2] == 1;
            data.fileName = "scaled" + c[0] + "x" + c[1] + "_" + c[2];
            ImagePicker.openFile(data, source.getPath());
            List<String> paths = sent("OnPicked");
            assertSize(c[3], c[4], "image/jpeg", paths.get(paths.size() - 1));
        }
    }

    @Test
    public void exifOrientationTurnsTheImage() throws Exception {
        // source quadrants: red, green / blue, yellow; expected top left, top right, bottom left, bottom right
        Map<Integer, int[]> cases = new HashMap<>();
        cases.put(ExifInterface.ORIENTATION_ROTATE_90, new int[] {Color.BLUE, Color.RED, Color.YELLOW, Color.GREEN});
        cases.put(ExifInterface.ORIENTATION_TRANSPOSE, new int[] {Color.RED, Color.BLUE, Color.GREEN, Color.YELLOW});
        cases.put(ExifInterface.ORIENTATION_TRANSVERSE, new int[] {Color.YELLOW, Color.GREEN, Color.BLUE, Color.RED});
        for (Map.Entry<Integer, int[]> c : cases.entrySet()) {
            // Every tested orientation swaps the axes, so the 40x20 source should come out 20 wide
            // and 40 tall. ROTATE_90 turns it clockwise, putting the bottom-left blue at the top
            // left and red at the top right.
            File source = image("exif" + c.getKey() + ".jpg", 40, 20, Bitmap.CompressFormat.JPEG);
            ExifInterface exif = new ExifInterface(source.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(c.getKey()));
            exif.saveAttributes();
            ImagePickerData data = data("image/*");
            // PNG output adds no further loss before the colours are compared.
            data.compression = -1;
            data.fileName = "exif" + c.getKey();
            ImagePicker.openFile(data, source.getPath());

            List<String> paths = sent("OnPicked");
            Bitmap turned = decode(paths.get(paths.size() - 1), null);
            assertEquals(20, turned.getWidth());
            // These points are the centres of the four 10x20 quadrants of a 20x40 result.
            int[] corners = {turned.getPixel(5, 10), turned.getPixel(15, 10), turned.getPixel(5, 30), turned.getPixel(15, 30)};
            for (int i = 0; i < 4; i++) {
                assertEquals("orientation " + c.getKey() + " quadrant " + i, c.getValue()[i], nearest(corners[i]));
            }
        }

        // a document with no orientation row is turned by its own EXIF
        Documents.orientationRow = false;
        ImagePickerData data = data("image/*");
        data.fileName = "exifDocument";
        File rotated = new File(app.getCacheDir(), "exif" + ExifInterface.ORIENTATION_ROTATE_90 + ".jpg");
        // Reuses the ROTATE_90 file written in the loop. The loop's three cases sent the first
        // three paths, so this one is at index 3.
        ImagePicker.openFile(data, document("image:9", rotated).toString());
        List<String> paths = sent("OnPicked");
        assertTrue(paths.get(3).endsWith("/exifDocument.jpg"));
        assertEquals(20, decode(paths.get(3), null).getWidth());
    }

    private static int nearest(int color) {
        // Snaps each channel to 0 or 255 at the midpoint, so small JPEG colour shifts still match
        // the pure quadrant colours.
        return Color.rgb(Color.red(color) > 127 ? 255 : 0, Color.green(color) > 127 ? 255 : 0, Color.blue(color) > 127 ? 255 : 0);
    }

    @Test
    public void getVideoPreviewSavesAFrame() throws Exception {
        File video = new File(app.getCacheDir(), "clip.mp4");
        new FileOutputStream(video).close();
        String path = video.getAbsolutePath();
        // The shadow supplies the metadata and frame for this empty file. The frame time is in
        // microseconds: 1,000,000 is 1 s, half of the 2000 ms duration.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        ImagePicker.getVideoPreview(data("video/*"), path);
        String preview = sent("OnPicked").get(0);
        // The preview is named after the video plus .jpg and keeps the frame's 64x48 size.
        assertEquals(new File(ImagePicker.getFileDir(), "clip.mp4.jpg").getPath(), preview);
        assertSize(64, 48, "image/jpeg", preview);

        File still = new File(app.getCacheDir(), "still.mp4");
        new FileOutputStream(still).close();
        // A file with no registered frame yields this single error instead of a path.
        ImagePicker.getVideoPreview(data("video/*"), still.getPath());
        assertEquals(Arrays.asList("Could not create a preview for " + still.getPath()), sent("OnError"));
    }

    // Robolectric's own media provider refuses the _data column, as Android 10 does
    @Test
    public void addImageToGalleryInsertsAMediaStoreRow() {
        // Replaces the media provider for this test so insertions land in Documents.inserted,
        // which is static and is therefore cleared first.
        Robolectric.setupContentProvider(Documents.class, MediaStore.AUTHORITY);
        Documents.inserted.clear();
        String result = ImagePicker.addImageToGallery("/sdcard/Pictures/farm.jpg", "My farm", null);
        // The returned string is the path of the inserted row's URI, ending in id 1 from the first
        // insert.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath() + "/1", result);
        ContentValues values = Documents.inserted.get(0);
        assertEquals("My farm", values.getAsString(MediaStore.Images.Media.TITLE));
        assertEquals("My farm", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("/sdcard/Pictures/farm.jpg", values.getAsString(MediaStore.Images.Media.DATA));
    }

    @Test
    public void directoriesExist() {
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), ImagePicker.getExternalDir());
        assertEquals(main.getDir("", Context.MODE_PRIVATE).getPath(), ImagePicker.getFileDir());
        // Both paths must already be existing directories once they are returned.
        assertTrue(new File(ImagePicker.getExternalDir()).isDirectory());
        assertTrue(new File(ImagePicker.getFileDir()).isDirectory());
    }
}
