/*
 * Carries one request's settings from the caller into the picker activity as plain fields. The
 * caller fills the fields, and toExtras copies each one into an Intent under a prefixed key. The
 * receiving side calls fromExtras on a fresh object, which ends with normalize, so the receiver
 * always sees a non-empty type and positive bounds. The keys written in toExtras and read in
 * fromExtras must stay identical, or a field silently arrives as null, false or its initial value.
 */
package com.MidaTra.Plugin;

import android.content.Intent;

/**
 * Parameters of a pick, share import or cache request. Unity's C# code sets the public fields; the
 * ImagePicker activity receives them through its launch Intent's extras.
 */
public class ImagePickerData {
    /**
     * Namespaces every key so these extras cannot clash with framework extras such as
     * Intent.EXTRA_STREAM carried by the same Intent.
     */
    private static final String PREFIX = "MidaTra.ImagePicker.";

    public String gameobj;          // GameObject that receives the callbacks
    public String callback;         // method for results (paths)
    public String callbackCancel;   // method for a cancelled pick, gets the result stage
    public String callbackError;
    public String callbackWarning;
    public String callbackVerbose;

    public String type;             // MIME type to pick, "image/*" when unset
    public String fileName;         // cached file name, null keeps the source's own name
    public String fileSubDir;       // sub directory of the cache and pictures directories
    public String dialog;           // chooser title

    public int maxW;                // bounds of cached images, unset (0 or less) is unbounded
    public int maxH;
    /**
     * Because this is a field initializer, 90 is also what fromExtras keeps when the compression
     * key is absent, since it passes the current value as the default.
     */
    public int compression = 90;    // JPEG quality, negative saves PNG
    public int mode;                // request mode, 0 derives it from type and bestFit

    public boolean bestFit;
    public boolean showCamera;
    public boolean useDefault;
    public boolean selectMultiple;
    public boolean removeReceived;

    /**
     * Gives unset parameters a usable value.
     */
    public void normalize() {
        // Null and empty types both fall back to the wildcard. This matters after fromExtras,
        // where a missing key reads as null.
        if (type == null || type.length() == 0) {
            type = "image/*";
        }
        if (fileName != null && fileName.length() == 0) {
            fileName = null;
        }
        // Zero or negative bounds become Integer.MAX_VALUE, so a size comparison never limits that
        // side. For example, maxW 0 with maxH 100 bounds only the height.
        if (maxW <= 0) {
            maxW = Integer.MAX_VALUE;
        }
        if (maxH <= 0) {
            maxH = Integer.MAX_VALUE;
        }
    }

    /**
     * Puts every parameter into the Intent's extras and sets its MIME type.
     */
    public void toExtras(Intent intent) {
        // Intent.setType also clears any data URI already set on the intent, so a caller must set
        // data afterwards or use setDataAndType.
        intent.setType(type);
        intent.putExtra(PREFIX + "gameobj", gameobj);
        intent.putExtra(PREFIX + "callback", callback);
        intent.putExtra(PREFIX + "callbackCancel", callbackCancel);
        intent.putExtra(PREFIX + "callbackError", callbackError);
        intent.putExtra(PREFIX + "callbackWarning", callbackWarning);
        intent.putExtra(PREFIX + "callbackVerbose", callbackVerbose);
        intent.putExtra(PREFIX + "type", type);
        intent.putExtra(PREFIX + "fileName", fileName);
        intent.putExtra(PREFIX + "fileSubDir", fileSubDir);
        intent.putExtra(PREFIX + "dialog", dialog);
        intent.putExtra(PREFIX + "maxW", maxW);
        intent.putExtra(PREFIX + "maxH", maxH);
        intent.putExtra(PREFIX + "compression", compression);
        intent.putExtra(PREFIX + "mode", mode);
        intent.putExtra(PREFIX + "bestFit", bestFit);
        intent.putExtra(PREFIX + "showCamera", showCamera);
        intent.putExtra(PREFIX + "useDefault", useDefault);
        intent.putExtra(PREFIX + "selectMultiple", selectMultiple);
        intent.putExtra(PREFIX + "removeReceived", removeReceived);
    }

    /**
     * Reads the parameters that toExtras stored, keeping the defaults for missing ones, and
     * normalizes them.
     */
    public void fromExtras(Intent intent) {
        // A missing string key reads as null and replaces whatever the field held; only the int
        // and boolean reads below fall back to the current value.
        gameobj         = intent.getStringExtra(PREFIX + "gameobj");
        callback        = intent.getStringExtra(PREFIX + "callback");
        callbackCancel  = intent.getStringExtra(PREFIX + "callbackCancel");
        callbackError   = intent.getStringExtra(PREFIX + "callbackError");
        callbackWarning = intent.getStringExtra(PREFIX + "callbackWarning");
        callbackVerbose = intent.getStringExtra(PREFIX + "callbackVerbose");
        type            = intent.getStringExtra(PREFIX + "type");
        fileName        = intent.getStringExtra(PREFIX + "fileName");
        fileSubDir      = intent.getStringExtra(PREFIX + "fileSubDir");
        dialog          = intent.getStringExtra(PREFIX + "dialog");
        // Each of these reads uses the field's current value as its default, so on a new object a
        // missing maxW stays 0 and a missing flag stays false.
        maxW            = intent.getIntExtra(PREFIX + "maxW", maxW);
        maxH            = intent.getIntExtra(PREFIX + "maxH", maxH);
        compression     = intent.getIntExtra(PREFIX + "compression", compression);
        mode            = intent.getIntExtra(PREFIX + "mode", mode);
        bestFit         = intent.getBooleanExtra(PREFIX + "bestFit", bestFit);
        showCamera      = intent.getBooleanExtra(PREFIX + "showCamera", showCamera);
        useDefault      = intent.getBooleanExtra(PREFIX + "useDefault", useDefault);
        selectMultiple  = intent.getBooleanExtra(PREFIX + "selectMultiple", selectMultiple);
        removeReceived  = intent.getBooleanExtra(PREFIX + "removeReceived", removeReceived);
        normalize();
    }
}
