package com.welmetix.welmetix.interfaces;

import org.json.JSONObject;

/**
 * Receives the center counts (getNotificationCenterCount): {"totalCount"} plus "tab1Count",
 * "tab2Count", "tab3Count" when tabs are configured.
 */
public interface OnCenterCountListener {
    /**
     * Read the tab counts with opt, since they are absent without tabs.
     */
    void getCount(JSONObject countData);
}
