package com.welmetix.welmetix.downloaders;

import android.content.Context;
import android.graphics.Bitmap;

import com.welmetix.welmetix.interfaces.BitmapAsyncResponse;

/**
 * BitmapImageTask for the rich push image: the listener gets the downloaded bitmap, or null on any
 * failure, once on the UI thread.
 */
public class RichPushDownloader extends BitmapImageTask {

    public interface RichPushListener {
        void onResult(Bitmap rpImage);
    }

    /**
     * The context is not kept; the listener is wrapped as the BitmapAsyncResponse that
     * BitmapImageTask calls.
     */
    public RichPushDownloader(Context context, final RichPushListener listener) {
        super(new BitmapAsyncResponse() {
            @Override
            public void processFinish(Bitmap output) {
                listener.onResult(output);
            }
        });
    }
}
