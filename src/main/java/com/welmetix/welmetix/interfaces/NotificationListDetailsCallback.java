package com.welmetix.welmetix.interfaces;

import org.json.JSONArray;

/**
 * Receives the notification center items as JSON (getNotificationDataListener).
 */
public interface NotificationListDetailsCallback {
    /**
     * A callback despite the getter name; the SDK passes the items.
     */
    void getNotificationData(JSONArray data);
}
