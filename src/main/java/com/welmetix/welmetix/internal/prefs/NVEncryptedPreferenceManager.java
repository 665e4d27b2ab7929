package com.welmetix.welmetix.internal.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the pending event/user queue ("nvPendingUserEventData"). It uses the same "WelmeTix" file
 * and the same plain key as NVPreferenceManager, so NVUtils.clearStoredEventsFromPref, which
 * deletes the key through NVPreferenceManager, clears this queue too. The value is stored as is.
 */
public class NVEncryptedPreferenceManager {
    private SharedPreferences prefs;

    public NVEncryptedPreferenceManager(Context context) {
        prefs = new NVPreferenceManager(context).readP();
    }

    public SharedPreferences readPOrEditP() {
        return prefs;
    }

    public void writeP(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void deleteP(String key) {
        prefs.edit().remove(key).apply();
    }
}
