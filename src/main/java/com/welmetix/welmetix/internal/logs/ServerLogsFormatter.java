package com.welmetix.welmetix.internal.logs;

import android.content.Context;

import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Formats the request/response pairs the api classes collect ("Event REQ"/"Event RES", …) into
 * one record with the tag, time and device id. Records go out only for a device the settings
 * selected for device-specific logs (ServerLogsIdentification). The platform has no log request,
 * so the record is written to Logcat under "NV-SLOGS".
 */
public class ServerLogsFormatter {
    private static final String TAG = "NV-SLOGS";

    /**
     * Nothing is written for null or empty logs, a null context, or a device not selected. The
     * pref defaults to false, so a device stays unselected until checkDeviceSpecificLogs writes
     * true.
     */
    public static void sendToServer(JSONObject logs, String tag, Context context) {
        try {
            if (logs == null || logs.length() == 0 || context == null) {
                return;
            }
            if (!new NVPreferenceManager(context).readP().getBoolean(ServerLogsIdentification.DEVICE_LOGS_KEY, false)) {
                return;
            }
            // The caller's logs object is only read, never changed.
            deliver(logs, tag, context);
        } catch (Throwable e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }

    /**
     * Adds tag, time and device id and writes the record. Also used by NVLogger for error lines,
     * which are gated by "IsStopServerLogs" instead. It logs only through the plain NVLogger
     * form, so it never calls back into the server logs.
     */
    static void deliver(JSONObject logs, String tag, Context context) {
        try {
            JSONObject record = new JSONObject();
            record.put("tag", tag);
            // Uses the device's local time zone on a 24-hour clock. The format is made per call
            // because SimpleDateFormat is not thread-safe.
            record.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
            // This is an empty string when no ANDROID_ID has been stored.
            record.put("deviceID", new NVPreferenceManager(context).readP().getString("ANDROID_ID", ""));
            JSONObject data = new JSONObject();
            Iterator<String> keys = logs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values such as the request URL are kept as their text.
                data.put(key, String.valueOf(logs.opt(key)));
            }
            record.put("logs", data);
            // The record is written at INFO whatever level the line it carries had.
            NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, record.toString(), 2);
        } catch (Throwable e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }
}
