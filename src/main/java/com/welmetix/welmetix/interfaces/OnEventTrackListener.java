package com.welmetix.welmetix.interfaces;

import org.json.JSONObject;

/**
 * Receives the result of each event: {"eventName", "status", "message", "code", "type"} plus
 * "attributes" or "nid" when known. Called on the main thread.
 */
public interface OnEventTrackListener {
    /**
     * Read attributes and nid with opt; they appear only when known.
     */
    void getEventResponse(JSONObject response);
}
