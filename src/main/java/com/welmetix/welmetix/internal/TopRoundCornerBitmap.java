package com.welmetix.welmetix.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.welmetix.welmetix.internal.logs.NVLogger;

/**
 * Rounds the two top corners of an image that heads a card; the bottom corners stay square.
 */
public class TopRoundCornerBitmap {
    private final String TAG = "NV-TRC";
    // The card corners default to 10 dp.
    private static final float CORNER_RADIUS_DP = 10;
    private Context context;

    public TopRoundCornerBitmap(Context context) {
        this.context = context;
    }

    // A new bitmap of the same size; null in gives null out.
    public Bitmap getRoundedTopCornersBitmap(Bitmap src) {
        if (src == null) {
            return null;
        }
        try {
            int width = src.getWidth();
            int height = src.getHeight();
            float radius = CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density;
            // Capping at half the shorter side keeps both corner arcs inside the image. For
            // example, 10 dp at density 3 is 30 px, and on a 100x40 bitmap it is cut to 20 px.
            radius = Math.min(radius, Math.min(width, height) / 2f);

            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            // A rounded rectangle covers the whole image; the lower half is then drawn square.
            canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
            // The square lower half hides the two bottom arcs. This covers them fully only because
            // the radius is at most height/2.
            canvas.drawRect(new RectF(0, height / 2f, width, height), paint);
            return output;
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            // On failure the caller still gets a usable bitmap, the unrounded source itself.
            return src;
        }
    }
}
