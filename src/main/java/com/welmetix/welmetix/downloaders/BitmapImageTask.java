/*
 * Fetches one image in the background and hands the decoded bitmap to the delegate's processFinish
 * on the UI thread, passing null when opening, reading or decoding fails.
 */
package com.welmetix.welmetix.downloaders;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.welmetix.welmetix.interfaces.BitmapAsyncResponse;
import com.welmetix.welmetix.internal.logs.NVLogger;

import java.io.InputStream;
import java.net.URL;

public class BitmapImageTask extends AsyncTask<String, Void, Bitmap> {

    private Bitmap bmImage;
    private BitmapAsyncResponse delegate;

    public BitmapImageTask(BitmapAsyncResponse delegate) {
        this.delegate = delegate;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        // Only the first URL is used; any further arguments are ignored.
        String imageUrl = urls[0];

        try {
            URL url = new URL(imageUrl);
            InputStream in = url.openStream();
            bmImage = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            // A failure is only logged; bmImage then stays null, so the delegate must accept a
            // null result.
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, "NV-BIT", "Error1 = " + e, 0);
        }

        publishProgress();
        return bmImage;
    }

    protected void onPostExecute(final Bitmap result) {
        delegate.processFinish(result);
    }
}
