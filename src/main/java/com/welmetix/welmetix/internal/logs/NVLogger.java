package com.welmetix.welmetix.internal.logs;

import android.content.Context;
import android.util.Log;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * SDK logging. Every line goes to Logcat under the caller's tag at the given level. The int flag
 * is accepted and not used to filter, so no level is ever suppressed. The JSONObject forms also
 * hand the line, with the push context it carries, to ServerLogsFormatter unless the settings
 * stopped server error logs ("IsStopServerLogs").
 * These methods never throw: they are called inside catch blocks, on any thread and before the
 * SDK is initialised.
 */
public class NVLogger {

    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARN, ERROR
    }

    /**
     * A null level logs as ERROR.
     */
    public static void nv_log(LogLevel level, String tag, String msg, int flag) {
        try {
            // A null message is logged as "null".
            String text = String.valueOf(msg);
            if (level == null) {
                level = LogLevel.ERROR;
            }
            switch (level) {
                case VERBOSE:
                    Log.v(tag, text);
                    break;
                case DEBUG:
                    Log.d(tag, text);
                    break;
                case INFO:
                    Log.i(tag, text);
                    break;
                case WARN:
                    Log.w(tag, text);
                    break;
                default:
                    Log.e(tag, text);
                    break;
            }
        } catch (Throwable ignored) {
            // Logcat itself is not available (e.g. a plain JVM); nothing else can be done here.
        }
    }

    public static void nv_log(LogLevel level, String tag, String msg, int flag, JSONObject logs) {
        nv_log(level, tag, msg, flag);
        // No context is given here, so the server path falls back to WelmeTixApiCore.getContext().
        sendToServerLogs(null, level, tag, msg, logs);
    }

    // The context is only needed for the server logs, so this form logs the same as the first.
    public static void nv_log(Context context, LogLevel level, String tag, String msg, int flag) {
        nv_log(level, tag, msg, flag);
    }

    public static void nv_log(Context context, LogLevel level, String tag, String msg, int flag, JSONObject logs) {
        nv_log(level, tag, msg, flag);
        sendToServerLogs(context, level, tag, msg, logs);
    }

    /**
     * Copies the push context in logs and adds the line to it, so the caller's object is left
     * unchanged. Skipped when there is no context or the settings did not allow error logs.
     */
    private static void sendToServerLogs(Context context, LogLevel level, String tag, String msg, JSONObject logs) {
        try {
            if (context == null) {
                context = WelmeTixApiCore.getContext();
            }
            if (context == null) {
                return;
            }
            // Until the settings say otherwise, server error logs stay off.
            if (new NVPreferenceManager(context).readP().getBoolean("IsStopServerLogs", true)) {
                return;
            }
            JSONObject json = new JSONObject();
            if (logs != null) {
                Iterator<String> keys = logs.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    json.put(key, logs.opt(key));
                }
            }
            // The line's tag, level and msg overwrite any keys of the same names copied from logs.
            json.put("tag", tag);
            json.put("level", String.valueOf(level));
            json.put("msg", msg);
            // This goes straight to deliver, so these lines skip the device-selection gate of
            // sendToServer.
            ServerLogsFormatter.deliver(json, tag, context);
        } catch (Throwable e) {
            // This uses the plain form, so a failure here cannot recurse into the server logs.
            nv_log(LogLevel.ERROR, "NV-LOG", "Error1 = " + e, 0);
        }
    }
}
