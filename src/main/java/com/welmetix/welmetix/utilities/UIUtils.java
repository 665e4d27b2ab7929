package com.welmetix.welmetix.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.welmetix.welmetix.internal.logs.NVLogger;

import java.util.Locale;

/**
 * Look-ups of the values an app can override by resource name (colors, integers, strings), with
 * the caller's default when the app or the SDK does not define the name. None of these throws.
 */
public class UIUtils {
    private final String TAG = "NV-UI";
    private Context context;

    public UIUtils(Context context) {
        this.context = context;
    }

    // The launcher icon of the package drawn into a bitmap, or null.
    public Bitmap getAppIcon(PackageManager pm, String packageName) {
        try {
            // An unknown package throws NameNotFoundException, which gives null.
            Drawable drawable = pm.getApplicationIcon(packageName);
            // A BitmapDrawable that has a bitmap is returned without redrawing it.
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            // Adaptive and vector icons are drawn onto a bitmap of their own size.
            int width = Math.max(drawable.getIntrinsicWidth(), 1);
            int height = Math.max(drawable.getIntrinsicHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must be set before drawing; with the default empty bounds nothing would be
            // drawn.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            return null;
        }
    }

    // The font asset named by the "nv_fontAsset" string; the default typeface if it is missing,
    // empty, the text "null" or cannot be loaded.
    public Typeface getTypeface() {
        try {
            int customFontId = getIdentifier("nv_fontAsset", "string");
            if (customFontId != 0) {
                String fontAssetName = context.getString(customFontId);
                // The literal text "null" counts as unset, the same as an empty string.
                if (fontAssetName != null && !fontAssetName.equals("null") && !fontAssetName.isEmpty()) {
                    // A missing asset throws, lands in the catch and gives Typeface.DEFAULT.
                    return Typeface.createFromAsset(context.getAssets(), fontAssetName);
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
        return Typeface.DEFAULT;
    }

    public int getColor(String colorResName, String defaultHex) {
        try {
            int colorId = getIdentifier(colorResName, "color");
            if (colorId != 0) {
                return context.getResources().getColor(colorId);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
        // defaultHex is parsed outside the try, so it must always be a colour that
        // Color.parseColor accepts.
        return Color.parseColor(defaultHex);
    }

    // A colour given as text, e.g. "#FF0000"; the default when it cannot be parsed.
    public int getColour(String colourValue, String defaultHex) {
        try {
            // This accepts "#RRGGBB", "#AARRGGBB" and the colour names Color knows. A null value
            // throws on trim and gives the default.
            return Color.parseColor(colourValue.trim());
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
            return Color.parseColor(defaultHex);
        }
    }

    /**
     * Parses "rgba(r,g,b,a)" and returns {alpha, red, green, blue}, ready for Color.argb. An alpha
     * up to 1 is a fraction and is scaled to 0-255. Text that cannot be parsed gives opaque white.
     */
    public int[] rgba_calculate(String rgba) {
        try {
            // Only the text between the first '(' and the last ')' is used. Without a ')' the
            // substring throws and the result is white.
            String values = rgba.substring(rgba.indexOf('(') + 1, rgba.lastIndexOf(')'));
            String[] parts = values.split(",");
            int red = Integer.parseInt(parts[0].trim());
            int green = Integer.parseInt(parts[1].trim());
            int blue = Integer.parseInt(parts[2].trim());
            float alphaValue = parts.length > 3 ? Float.parseFloat(parts[3].trim()) : 1f;
            // For example, "rgba(255, 0, 0, 0.5)" gives {128, 255, 0, 0}, since 0.5 * 255 = 127.5
            // rounds to 128. An alpha of exactly 1 is opaque (255), not 1 out of 255, and a larger
            // value is used as is and then clamped to 255.
            int alpha = alphaValue <= 1f ? Math.round(alphaValue * 255) : Math.round(alphaValue);
            return new int[]{Math.min(Math.max(alpha, 0), 255), red, green, blue};
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
            return new int[]{255, 255, 255, 255};
        }
    }

    public int dpToPx(float dp) {
        // For example, 16dp at density 2.625 gives 42px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    // The value is returned as given, without any dp conversion.
    public int getInteger(String intResName, int def) {
        try {
            int intId = getIdentifier(intResName, "integer");
            if (intId != 0) {
                return context.getResources().getInteger(intId);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 0);
        }
        return def;
    }

    public String getString(String strResName, String def) {
        try {
            int strId = getIdentifier(strResName, "string");
            if (strId != 0) {
                // def is used only when the name is not defined; a defined empty string is
                // returned as is.
                return context.getString(strId);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error7 = " + e, 0);
        }
        return def;
    }

    /**
     * Maps a text-style string ("normal", "bold", "italic", "bold_italic", or 0-3) to a Typeface
     * style; anything else gives def.
     */
    public int getTextStyle(String strResName, int def) {
        String style = getString(strResName, null);
        if (style == null) {
            return def;
        }
        // Lower-casing with English rules keeps "ITALIC" matching on devices whose locale maps 'I'
        // differently, such as Turkish.
        switch (style.trim().toLowerCase(Locale.ENGLISH)) {
            case "normal":
            case "0":
                return Typeface.NORMAL;
            case "bold":
            case "1":
                return Typeface.BOLD;
            case "italic":
            case "2":
                return Typeface.ITALIC;
            case "bold_italic":
            case "bolditalic":
            case "bold|italic":
            case "3":
                return Typeface.BOLD_ITALIC;
            default:
                return def;
        }
    }

    // 0 means it was not found.
    public int checkForDrawableResource(String drawableName) {
        if (drawableName == null || drawableName.isEmpty()) {
            return 0;
        }
        return getIdentifier(drawableName, "drawable");
    }

    /**
     * The lookup is in the app's own package. 0 means not found, and an empty name skips the
     * lookup.
     */
    private int getIdentifier(String name, String type) {
        try {
            if (name == null || name.isEmpty()) {
                return 0;
            }
            return context.getResources().getIdentifier(name, type, context.getPackageName());
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error8 = " + e, 0);
            return 0;
        }
    }
}
