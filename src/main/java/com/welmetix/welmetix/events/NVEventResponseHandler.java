/*
 * Each set overload builds the same base object through getResponse, adds its own extra field, and
 * hands the result to sendToListener. sendToListener reads the app's listener from
 * WelmeTixApiCore.onEventTrackListener and queues the call on the main looper, or only logs the
 * response when no listener is set. Any JSON error is logged by the overload and the listener is
 * not called.
 */
package com.welmetix.welmetix.events;

import android.os.Handler;
import android.os.Looper;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.interfaces.OnEventTrackListener;
import com.welmetix.welmetix.internal.logs.NVLogger;

import org.json.JSONObject;

/**
 * Reports the result of an event, banner or survey to the listener the app gave to
 * getEventResponse. Callers run on network and WebView threads, so the listener is called on the
 * main thread through a fresh handler (WelmeTixApiCore.handler is cleared by stopNotification).
 */
public class NVEventResponseHandler {
    private final String TAG = "NV-ERH";

    /**
     * The attributes object is nested whole under "attributes" beside the base keys, and only when
     * it is non-null.
     */
    public void set(String eventName, String status, String message, double code, JSONObject attributes, String type) {
        try {
            JSONObject response = getResponse(eventName, status, message, code, type);
            if (attributes != null) {
                response.put("attributes", attributes);
            }
            sendToListener(response);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }

    /**
     * The nid sits at the top level next to eventName, for responses that concern one push.
     */
    public void set(String eventName, String status, String message, double code, String nid, String type) {
        try {
            JSONObject response = getResponse(eventName, status, message, code, type);
            response.put("nid", nid);
            sendToListener(response);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }

    public void set(String eventName, String status, String message, double code, String type) {
        try {
            sendToListener(getResponse(eventName, status, message, code, type));
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
    }

    // A null value leaves its key out.
    private JSONObject getResponse(String eventName, String status, String message, double code, String type) throws Exception {
        JSONObject response = new JSONObject();
        response.put("eventName", eventName);
        response.put("status", status);
        response.put("message", message);
        // A NaN or infinite code makes put throw a JSONException, which the calling set catches,
        // so no response reaches the listener.
        response.put("code", code);
        response.put("type", type);
        return response;
    }

    private void sendToListener(final JSONObject response) {
        // The listener is read once into a final local, so the posted call goes to the listener
        // set at post time even if the field changes before it runs.
        final OnEventTrackListener listener = WelmeTixApiCore.onEventTrackListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.getEventResponse(response);
                }
            });
        } else {
            NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "No event listener set, response = " + response, 2);
        }
    }
}
