package com.welmetix.welmetix.events;

import android.content.Context;

import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;

/**
 * Keeps the journey info of the last clicked push (pref "nv_journeyInfo"), which events and
 * in-app stats send as their "journey" parameter.
 */
public class JourneyPushWorker {
    private final String TAG = "NV-JPW";
    Context context;

    public JourneyPushWorker(Context context) {
        this.context = context;
    }

    /**
     * Null when no journey info is stored, so the caller leaves the parameter out.
     */
    public StringBuilder fetchJourneyIdForEventTracking() {
        try {
            // An empty stored value counts as none.
            String journeyInfo = new NVPreferenceManager(context).readP().getString("nv_journeyInfo", null);
            if (journeyInfo != null && !journeyInfo.isEmpty()) {
                return new StringBuilder(journeyInfo);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
        return null;
    }

    /**
     * Stores the journey info as received; an empty value keeps the one stored before.
     */
    public void storeJourneyInfo(String journeyInfo) {
        try {
            // Null or empty never overwrites, so the stored value cannot be cleared through this
            // method.
            if (journeyInfo != null && !journeyInfo.isEmpty()) {
                new NVPreferenceManager(context).writeP("nv_journeyInfo", journeyInfo);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }
}
