package com.welmetix.welmetix.interfaces;

/**
 * Receives the unread count of each notification center tab.
 */
public interface OnTabUnreadPushCountListener {
    /**
     * All three counts arrive in one call, in tab order.
     */
    void unreadCountForTabs(int tab1Count, int tab2Count, int tab3Count);
}
