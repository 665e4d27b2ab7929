package com.welmetix.welmetix.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.welmetix.welmetix.internal.logs.NVLogger;

import java.io.ByteArrayOutputStream;
import java.net.URL;

/**
 * Bitmaps as Base64 text (PNG), so they can be kept in files and preferences.
 */
public class NVBitmapMethods {
    private static final String TAG = "NV-BM";

    public static String bitmapToString(Bitmap bitmap) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            // NO_WRAP keeps the text on one line. stringToBitmap decodes with DEFAULT, which
            // accepts it.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            return null;
        }
    }

    // Null when the text is not a Base64 image.
    public static Bitmap stringToBitmap(String encodedString) {
        try {
            byte[] bytes = Base64.decode(encodedString, Base64.DEFAULT);
            // decodeByteArray returns null rather than throwing when the bytes are not an image.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
            return null;
        }
    }

    // Downloads the image at the URL; null when it fails. Must run off the main thread.
    public static String downloadBitmapToString(String url) {
        try {
            // A download that yields no bitmap falls through to the null result.
            Bitmap bitmap = new HttpConnector(null, new URL(url)).connectB();
            if (bitmap != null) {
                return bitmapToString(bitmap);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
        return null;
    }
}
