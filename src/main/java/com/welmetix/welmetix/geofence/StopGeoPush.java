package com.welmetix.welmetix.geofence;

import android.content.Context;

import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;

/**
 * Blocks geofence pushes for some hours from a given date.
 */
public class StopGeoPush {
    private final String TAG = "NV-SGP";
    Context context;

    public StopGeoPush(Context context) {
        this.context = context;
    }

    /**
     * fromTime is written as given, without parsing. Example: durationHrs 3 stores 180, and 0 or a
     * negative value stores 0. A failed write is only logged.
     */
    public void stop(String fromTime, int durationHrs) {
        try {
            NVPreferenceManager prefsMgr = new NVPreferenceManager(context);
            prefsMgr.writeP("nv_GeoTransactionalEventStoredDate", fromTime);
            // GeofenceTransitionsIntentService compares this value with the minutes passed since
            // fromTime, so the hours are stored as minutes. 0 means no block.
            long blockMinutes = durationHrs > 0 ? (long) durationHrs * 60 : 0;
            prefsMgr.writeP("nv_blockGeofencePushForHours", blockMinutes);
            NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Geofence push blocked for " + durationHrs + " hour(s) from " + fromTime, 1);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }
}
