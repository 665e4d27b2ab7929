package com.welmetix.welmetix.interfaces;

import java.util.ArrayList;

/**
 * Receives how many center notifications were newly viewed, and their nids.
 */
public interface OnNotificationViewInCenter {
    /**
     * nid is a raw list of the ids counted in viewCount.
     */
    void getViewCount(int viewCount, ArrayList nid);
}
