package com.welmetix.welmetix.internal.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the pending event/user queue ("nvPendingUserEventData"). It uses the same "WelmeTix" file
 * and the same plain key as NVPreferenceManager, so NVUtils.clearStoredEventsFromPref, which
 * deletes the key through NVPreferenceManager, clears this queue too. The value is stored as is.
 */
public class NVEncryptedPreferenceManager {
    private NVPreferenceManager prefsMgr;

    public NVEncryptedPreferenceManager(Context context) {
        prefsMgr = new NVPreferenceManager(context);
    }

    /**
     * These are the same live preferences NVPreferenceManager returns. Callers read them, and
     * write to them through edit().
     */
    public SharedPreferences readPOrEditP() {
        return prefsMgr.readP();
    }

    /**
     * A null value removes the key, as in NVPreferenceManager.
     */
    public void writeP(String key, String value) {
        prefsMgr.writeP(key, value);
    }

    public void deleteP(String key) {
        prefsMgr.deleteP(key);
    }
}
