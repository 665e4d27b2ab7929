package com.welmetix.welmetix.downloaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welmetix.welmetix.interfaces.BitmapAsyncResponse;
import com.welmetix.welmetix.internal.logs.NVLogger;

/**
 * BitmapImageTask for the push "icon": a value ending in .jpg, .jpeg or .png is downloaded, any
 * other value names a drawable of the app. The listener gets the bitmap, or null, once on the UI
 * thread.
 */
public class PushIconDownloader extends BitmapImageTask {
    private final String TAG = "NV-PID";
    private Context context;

    public interface PushIconListener {
        void onResult(Bitmap pushIcon);
    }

    public PushIconDownloader(Context context, final PushIconListener listener) {
        super(new BitmapAsyncResponse() {
            @Override
            public void processFinish(Bitmap output) {
                listener.onResult(output);
            }
        });
        this.context = context;
    }

    @Override
    protected Bitmap doInBackground(String... icons) {
        // Only the first argument is used.
        String icon = icons[0];
        // Only lowercase extensions at the very end count, so ".JPG" or a URL with a query string
        // is looked up as a drawable name.
        if (icon != null && (icon.endsWith(".jpg") || icon.endsWith(".jpeg") || icon.endsWith(".png"))) {
            return super.doInBackground(icons);
        }
        try {
            int resId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            // getIdentifier returns 0 when no drawable has that name, and the listener then gets
            // null.
            if (resId != 0) {
                return BitmapFactory.decodeResource(context.getResources(), resId);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
        return null;
    }
}
