package com.welmetix.welmetix.inapp;

import java.io.Serializable;

/**
 * How often an in-app message has been shown in this launch; kept as a list under "NotificationLists".
 */
public class StoredListDetails implements Serializable {
    private static final long serialVersionUID = 1L;
    public String notificationID;
    /**
     * Compared with nv_perLaunchLimit; countShowing adds one per show.
     */
    public int notificationCountLaunch;
}
