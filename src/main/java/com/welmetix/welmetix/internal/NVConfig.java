package com.welmetix.welmetix.internal;

import android.content.Context;
import android.provider.Settings;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;

public class NVConfig {
    private static final String TAG = "NV-CFG";

    /**
     * Stores the device's Android ID as "ANDROID_ID" before returning, because the settings
     * request started right after reads it. Nothing is stored when the device gives none, so the
     * next setup tries again.
     */
    public static void fetchAndroidID(Context context) {
        try {
            // On Android 8 and later the value differs per app-signing key and user, so other apps
            // see a different id.
            String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidID != null && !androidID.isEmpty()) {
                new NVPreferenceManager(context).writeP("ANDROID_ID", androidID);
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "DeviceID = " + androidID, 1);
            } else {
                NVLogger.nv_log(NVLogger.LogLevel.WARN, TAG, "DeviceID not available.", 1);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }

    // The uuid of the user response, returned by WelmeTixApiCore.getNvUid().
    public static void setNvUUID(String uuid) {
        // Kept only in a static field, so it is lost when the process ends.
        WelmeTixApiCore.nv_UUID = uuid;
    }
}
