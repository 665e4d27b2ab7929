package com.welmetix.welmetix.interfaces;

import java.util.ArrayList;

/**
 * Receives the notification center list fetched from the server; the list may be null or empty.
 */
public interface NotificationCenterInterface {
    /**
     * A raw list: check it for null before iterating.
     */
    void showNotifications(ArrayList detailsArrayList);
}
