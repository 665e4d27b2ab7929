package com.welmetix.welmetix.interfaces;

import android.graphics.Bitmap;

/**
 * Gets a downloaded bitmap on the UI thread; null when the download failed.
 */
public interface BitmapAsyncResponse {
    /**
     * Keep this short, since it runs on the UI thread.
     */
    void processFinish(Bitmap output);
}
