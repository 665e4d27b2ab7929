package com.welmetix.welmetix.interfaces;

import org.json.JSONArray;

/**
 * Receives the notification center items as JSON (getNotificationCenterData).
 */
public interface OnCenterDataListener {
    /**
     * A callback despite the getter name; the SDK passes the items.
     */
    void getCenterData(JSONArray centerData);
}
