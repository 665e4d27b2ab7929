package com.welmetix.welmetix.internal;

import android.content.Context;

import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;

import java.util.ArrayList;

/**
 * Keeps a list (of Serializable elements) in the SDK preferences under a key, as
 * ObjectSerializer text.
 */
public class ListDataManager {
    private final String TAG = "NV-LDM";
    private NVPreferenceManager prefsMgr;

    public ListDataManager(Context context) {
        prefsMgr = new NVPreferenceManager(context);
    }

    // The stored list, or null when there is none or it cannot be read.
    public ArrayList getInAppNotificationList(String key) {
        try {
            // A missing key reads as null, which deserialize turns into null without throwing.
            // Stored data that is not an ArrayList also gives null.
            Object list = ObjectSerializer.deserialize(prefsMgr.readP().getString(key, null));
            if (list instanceof ArrayList) {
                return (ArrayList) list;
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
        return null;
    }

    /**
     * Replaces whatever is stored under the key. When serializing fails, for example on an element
     * that is not Serializable, the old value stays and the failure is only logged.
     */
    public void addListToPreference(ArrayList list, String key) {
        try {
            prefsMgr.writeP(key, ObjectSerializer.serialize(list));
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }
}
