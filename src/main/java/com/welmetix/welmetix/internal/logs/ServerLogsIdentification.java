package com.welmetix.welmetix.internal.logs;

import android.content.Context;

import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the "logs" section of the settings response, shaped like its sibling sections:
 * {"data":{"Authentication":"success","errorLogs":"1","deviceIDs":["<device id>", …]}}.
 * "errorLogs" 1/true lets error lines go to the server logs; "deviceIDs" lists the devices
 * (ANDROID_ID or advertising id) whose requests and responses are logged. A missing section,
 * key or a failed authentication turns both off.
 */
public class ServerLogsIdentification {
    // Pref key read by ServerLogsFormatter.
    static final String DEVICE_LOGS_KEY = "nv_isDeviceSpecificLogs";
    private final String TAG = "NV-SLI";
    private Context context;
    private JSONObject logsSection;

    public ServerLogsIdentification(Context context, JSONObject logsSection) {
        this.context = context;
        this.logsSection = logsSection;
    }

    /**
     * This writes the pref on every call, so a later settings response without "errorLogs" turns
     * the logs back off.
     */
    public void checkErrorLogsStatus() {
        try {
            boolean isStop = true;
            JSONObject data = getData();
            if (data != null && data.has("errorLogs")) {
                // getString also accepts the number 1 or the boolean true, as their text. For
                // example, "1", 1, true and "TRUE" turn logs on, while "0" or "yes" stop them.
                String errorLogs = data.getString("errorLogs");
                isStop = !(errorLogs.equals("1") || errorLogs.equalsIgnoreCase("true"));
            }
            new NVPreferenceManager(context).writeP("IsStopServerLogs", isStop);
            NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Server error logs " + (isStop ? "stopped" : "on"), 2);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }

    public void checkDeviceSpecificLogs() {
        try {
            boolean isSelected = false;
            JSONObject data = getData();
            // If "deviceIDs" is not an array, getJSONArray throws. The pref is then not written
            // and keeps its earlier value.
            if (data != null && data.has("deviceIDs")) {
                NVPreferenceManager prefsMgr = new NVPreferenceManager(context);
                String androidID = prefsMgr.readP().getString("ANDROID_ID", "");
                String gaID = prefsMgr.readP().getString("G_A_ID", "");
                JSONArray deviceIDs = data.getJSONArray("deviceIDs");
                for (int i = 0; i < deviceIDs.length(); i++) {
                    String id = deviceIDs.optString(i, "");
                    // Empty entries are skipped, so an unstored id, read back as "", can never
                    // match.
                    if (!id.isEmpty() && (id.equals(androidID) || id.equals(gaID))) {
                        isSelected = true;
                        break;
                    }
                }
            }
            // False is written when nothing matched, so a device removed from the list stops
            // logging.
            new NVPreferenceManager(context).writeP(DEVICE_LOGS_KEY, isSelected);
            NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Device specific logs " + (isSelected ? "on" : "off"), 2);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }

    // The data object, only when its Authentication is "success".
    private JSONObject getData() {
        if (logsSection == null || !logsSection.has("data")) {
            return null;
        }
        JSONObject data = logsSection.optJSONObject("data");
        // The match is exact and case-sensitive: "Success" counts as failed.
        if (data == null || !data.optString("Authentication", "").equals("success")) {
            return null;
        }
        return data;
    }
}
