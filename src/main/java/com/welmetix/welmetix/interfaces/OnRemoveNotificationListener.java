package com.welmetix.welmetix.interfaces;

/**
 * Told which adapter position was removed from the notification center list.
 */
public interface OnRemoveNotificationListener {
    /**
     * position is an index in the adapter's list, not a notification id.
     */
    void removeNotification(int position);
}
