package com.welmetix.welmetix.internal.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's preferences: the private "WelmeTix" file of the app. readP returns the live
 * SharedPreferences of that file, so a value written anywhere is seen by every reader at once.
 */
public class NVPreferenceManager {
    private static final String PREF_FILE = "WelmeTix";
    private SharedPreferences prefs;

    public NVPreferenceManager(Context context) {
        // The application context keeps this object from holding an Activity. The given context is
        // used only when getApplicationContext returns null.
        Context appContext = context.getApplicationContext();
        prefs = (appContext != null ? appContext : context).getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public SharedPreferences readP() {
        return prefs;
    }

    // A null value removes the key.
    public void writeP(String key, String value) {
        // apply updates memory at once and writes to disk in the background. A failed disk write
        // is not reported.
        prefs.edit().putString(key, value).apply();
    }

    public void writeP(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void writeP(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void writeP(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void deleteP(String key) {
        prefs.edit().remove(key).apply();
    }
}
