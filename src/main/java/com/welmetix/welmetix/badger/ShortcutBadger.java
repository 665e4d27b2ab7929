package com.welmetix.welmetix.badger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.welmetix.welmetix.internal.logs.NVLogger;

/**
 * Best-effort launcher badge through the badge broadcast that launchers listen to; the count kept
 * in pref "badge_count" is the source of truth. Never throws; false when nothing was sent.
 */
public final class ShortcutBadger {
    private static final String TAG = "NV-SB";

    private ShortcutBadger() {
    }

    /**
     * A count of 0 or less removes the badge.
     */
    public static boolean applyCount(Context context, int count) {
        try {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            ComponentName launcherActivity = launchIntent != null ? launchIntent.getComponent() : null;
            if (launcherActivity == null) {
                NVLogger.nv_log(NVLogger.LogLevel.WARN, TAG, "No launcher activity for the badge.", 1);
                return false;
            }
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            // Negative counts are clamped, so applyCount(context, -3) sends 0 and removes the
            // badge.
            intent.putExtra("badge_count", Math.max(count, 0));
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launcherActivity.getClassName());
            // sendBroadcast does not report whether any launcher received it, so true means sent,
            // not shown.
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            return false;
        }
    }

    public static boolean removeCount(Context context) {
        return applyCount(context, 0);
    }
}
