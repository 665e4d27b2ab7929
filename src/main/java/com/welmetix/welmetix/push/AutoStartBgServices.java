/*
 * Offers a dialog that opens a device maker's auto-start settings screen. getObject keeps one
 * instance and stores the caller's context in a static field. getAutoStartPermission then picks
 * the first installed screen from AUTO_START_SCREENS, checks two waiting periods against times
 * stored in the SDK's preferences, and posts the dialog to the UI thread. The time it records
 * after posting is what hoursPassed reads on the next call.
 */
package com.welmetix.welmetix.push;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;
import com.welmetix.welmetix.utilities.DateUtils;
import com.welmetix.welmetix.utilities.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Some device makers stop apps from starting in the background, so pushes stop arriving. On such
 * devices this asks the user, now and then, to allow auto start in the maker's settings screen.
 */
public class AutoStartBgServices {
    private final String TAG = "NV-ASBS";
    private static AutoStartBgServices instance;
    /**
     * Static, so every later call on the shared instance uses the context from the latest
     * getObject call, whoever made it.
     */
    private static Context context;

    // Auto-start settings screens of the device makers that have one.
    private static final ComponentName[] AUTO_START_SCREENS = {
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity")
    };

    /**
     * One instance; the context is replaced on every call.
     */
    public static AutoStartBgServices getObject(Context mContext) {
        if (instance == null) {
            instance = new AutoStartBgServices();
        }
        context = mContext;
        return instance;
    }

    /**
     * Shows the dialog only from an Activity, on a device with an auto-start screen, and when at
     * least nv_showDialogAfterLastAlertShown hours have passed since it was last shown and
     * nv_showDialogAfterLastPushReceived hours since the last push arrived.
     */
    public void getAutoStartPermission() {
        // A dialog needs an Activity, so any other context only logs and returns.
        if (!(context instanceof Activity)) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "AutoStart permission needs an Activity context.", 1);
            return;
        }
        final Intent autoStartIntent = getAutoStartIntent();
        if (autoStartIntent == null) {
            NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "No AutoStart settings found on this device.", 1);
            return;
        }
        UIUtils uiUtils = new UIUtils(context);
        NVPreferenceManager prefsMgr = new NVPreferenceManager(context);
        // Both waits must have passed. The resources hold the hours as strings, "0" when absent;
        // with nv_showDialogAfterLastPushReceived "24" and the last push 23.5 hours ago, the call
        // returns here.
        if (!hoursPassed(prefsMgr.readP(), "nvLastADShownTime", uiUtils.getString("nv_showDialogAfterLastAlertShown", "0"))
                || !hoursPassed(prefsMgr.readP(), "nvLastPushRecTime", uiUtils.getString("nv_showDialogAfterLastPushReceived", "0"))) {
            NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "AutoStart dialog not due yet.", 1);
            return;
        }

        // The cast holds because of the Activity check at the top.
        final Activity activity = (Activity) context;
        final String title = uiUtils.getString("nv_auto_start_dialog_title", "Allow Auto Start");
        final String description = uiUtils.getString("nv_auto_start_dialog_desc", "To receive notifications on time, allow this app to start in the background.");
        final String btnOneName = uiUtils.getString("nv_auto_start_dialog_btnOneName", "Allow");
        final String btnTwoName = uiUtils.getString("nv_auto_start_dialog_btnTwoName", "Cancel");
        // Texts and the intent are read beforehand into finals so the UI-thread Runnable and its
        // click listeners can use them.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    new AlertDialog.Builder(activity)
                            .setTitle(title)
                            .setMessage(description)
                            .setPositiveButton(btnOneName, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The intent carries FLAG_ACTIVITY_NEW_TASK; if the start
                                        // fails, the error is only logged.
                                        activity.startActivity(autoStartIntent);
                                    } catch (Exception e) {
                                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
                                    }
                                }
                            })
                            .setNegativeButton(btnTwoName, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
                }
            }
        });
        // Stamped right after the dialog is posted, not when it appears or is answered, so the
        // next alert wait counts from this call.
        prefsMgr.writeP("nvLastADShownTime", DateUtils.getDateWithAdditionalHrs(null));
    }

    private Intent getAutoStartIntent() {
        // Screens are tried in array order and the first one that resolves wins, so a device with
        // both Huawei screens gets the startup manager.
        PackageManager packageManager = context.getPackageManager();
        for (ComponentName screen : AUTO_START_SCREENS) {
            Intent intent = new Intent().setComponent(screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // An empty result means no installed activity matches this component, so the next
            // screen is tried.
            if (!packageManager.queryIntentActivities(intent, 0).isEmpty()) {
                return intent;
            }
        }
        return null;
    }

    // A missing time, or one that cannot be read, counts as passed.
    private boolean hoursPassed(SharedPreferences prefs, String key, String hours) {
        try {
            String storedTime = prefs.getString(key, null);
            if (storedTime != null) {
                Date storedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(storedTime);
                // The difference is taken as milliseconds and toHours truncates, so 5 h 50 min
                // counts as 5 and does not pass a "6" setting; a non-numeric hours string throws
                // and, like an unreadable time, counts as passed.
                return TimeUnit.MILLISECONDS.toHours(DateUtils.compareTo(new Date(), storedDate)) >= Integer.parseInt(hours.trim());
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
        return true;
    }
}
