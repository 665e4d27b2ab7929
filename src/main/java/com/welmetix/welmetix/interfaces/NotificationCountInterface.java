package com.welmetix.welmetix.interfaces;

/**
 * Receives the number of unread pushes in the notification center (getNotificationCount).
 */
public interface NotificationCountInterface {
    /**
     * A callback despite its name: the SDK passes the count in.
     */
    void getCount(int unreadCount);
}
