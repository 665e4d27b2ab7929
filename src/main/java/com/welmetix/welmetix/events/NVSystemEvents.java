package com.welmetix.welmetix.events;

import android.content.Context;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.internal.logs.NVLogger;

import org.json.JSONObject;

/**
 * Events the SDK sends on its own: app launch, install and app update.
 */
public class NVSystemEvents {
    private final String TAG = "NV-SE";
    Context context;

    public NVSystemEvents(Context context) {
        this.context = context;
    }

    public void appLaunchEvent() {
        sendEvent("app_launch");
    }

    public void installEvent() {
        sendEvent("install");
    }

    public void updateEvent() {
        sendEvent("update");
    }

    /**
     * Same gate as WelmeTixApiCore.event(): sent now while analytics is active, otherwise stored
     * and replayed once the settings response turns it on. No listener is told either way.
     */
    private void sendEvent(String eventName) {
        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "System event " + eventName, 1);
        try {
            EventTracking eventTracking = new EventTracking(context);
            // The flag is read at call time. An event stored now is replayed later by
            // checkAndTriggerPendingEventsOrUsers.
            if (WelmeTixApiCore.isHitEventsApi) {
                // No scope is given, so system events are never held back by the days rule.
                eventTracking.activate(eventName, null, null);
            } else {
                // Only the name and apiType are stored, which is all the replay uses for install
                // and update.
                JSONObject para = new JSONObject();
                para.put("eventName", eventName);
                para.put("apiType", "nv_event");
                eventTracking.addUserOrEventInPref(para);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }
}
