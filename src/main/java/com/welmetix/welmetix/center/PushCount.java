package com.welmetix.welmetix.center;

import android.content.Context;
import android.content.Intent;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.interfaces.OnNotificationViewInCenter;
import com.welmetix.welmetix.interfaces.OnTabUnreadPushCountListener;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;
import com.welmetix.welmetix.utilities.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unread and viewed counts of the notification center. An item is unread until its nid is stored
 * in "nv_viewed_nid_in_center" or it was removed after it was sent ("nv_removed_notifications",
 * the rule the center uses to hide removed items).
 */
public class PushCount {
    private final String TAG = "NV-PC";
    public static OnNotificationViewInCenter onNotificationViewInCenter;
    public static OnTabUnreadPushCountListener tabCountInterface;
    // Two view checks can run at once, and both rewrite the viewed list.
    private static final Object viewedLock = new Object();
    NVPreferenceManager prefsMgr;

    public PushCount(Context context) {
        prefsMgr = new NVPreferenceManager(context);
    }

    /**
     * Reports the unread count to WelmeTixApiCore.countInterface, on the caller's thread.
     */
    public void getUnreadCount(ArrayList list) {
        int unreadCount = getUnread(list);
        try {
            if (WelmeTixApiCore.countInterface != null) WelmeTixApiCore.countInterface.getCount(unreadCount);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }

    /**
     * Reports {"totalCount"} plus "tab1Count".."tab3Count" for each tab list given to
     * WelmeTixApiCore.countInterface2.
     */
    public void getCenterUnreadCount(ArrayList list, ArrayList tab1, ArrayList tab2, ArrayList tab3, Intent configIntent) {
        JSONObject countData = new JSONObject();
        try {
            // A null tab leaves its key out rather than reporting 0, unlike getTabsUnreadCount.
            countData.put("totalCount", getUnread(list));
            if (tab1 != null) countData.put("tab1Count", getUnread(tab1));
            if (tab2 != null) countData.put("tab2Count", getUnread(tab2));
            if (tab3 != null) countData.put("tab3Count", getUnread(tab3));
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
        try {
            if (WelmeTixApiCore.countInterface2 != null) WelmeTixApiCore.countInterface2.getCount(countData);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
    }

    /**
     * Calls the listener once with the unread count of each tab; a null list counts 0.
     */
    public void getTabsUnreadCount(OnTabUnreadPushCountListener listener, ArrayList tab1, ArrayList tab2, ArrayList tab3) {
        tabCountInterface = listener;
        // A null list counts 0 here, while a null listener ends in the catch below.
        int tab1Count = getUnread(tab1), tab2Count = getUnread(tab2), tab3Count = getUnread(tab3);
        try {
            listener.unreadCountForTabs(tab1Count, tab2Count, tab3Count);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
        }
    }

    /**
     * Marks the items of the list as viewed and gives the listener the nids that were not viewed
     * before.
     */
    public void getReadCount(ArrayList list, OnNotificationViewInCenter listener) {
        onNotificationViewInCenter = listener;
        ArrayList newNids = new ArrayList();
        // Only view checks take the lock; getUnread reads the list without it and may see it
        // before or after a write.
        synchronized (viewedLock) {
            try {
                JSONArray viewedNids = getViewedNids();
                HashSet<String> viewedSet = new HashSet<>();
                // The set holds old and newly added nids, so a repeat in the list is taken once:
                // A, A, B with none viewed gives newNids [A, B].
                for (int i = 0; i < viewedNids.length(); i++) viewedSet.add(viewedNids.getString(i));
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        String nid = ((NotificationsListDetails) list.get(i)).nid;
                        // Empty nids are never stored or reported.
                        if (!nid.isEmpty() && viewedSet.add(nid)) {
                            viewedNids.put(nid);
                            newNids.add(nid);
                        }
                    }
                }
                // Written only when something was added, so a list with nothing new leaves the
                // preference untouched.
                if (!newNids.isEmpty()) prefsMgr.writeP("nv_viewed_nid_in_center", viewedNids.toString());
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
            }
        }
        try {
            // Called outside the lock so a slow listener does not hold up other view checks. It is
            // also called after an error, with whatever was collected, which may not have been
            // stored.
            listener.getViewCount(newNids.size(), newNids);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 0);
        }
    }

    private int getUnread(ArrayList list) {
        int unreadCount = 0;
        if (list == null) return 0;
        try {
            HashSet<String> viewedSet = new HashSet<>();
            JSONArray viewedNids = getViewedNids();
            for (int i = 0; i < viewedNids.length(); i++) viewedSet.add(viewedNids.getString(i));
            String removedList = prefsMgr.readP().getString("nv_removed_notifications", null);
            JSONArray removedNids = (removedList != null && !removedList.isEmpty()) ? new JSONArray(removedList) : new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                NotificationsListDetails details = (NotificationsListDetails) list.get(i);
                // An item removed after it was sent is not unread even when it was never viewed.
                if (!viewedSet.contains(details.nid) && !isRemoved(details, removedNids)) unreadCount++;
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error7 = " + e, 0);
        }
        // After an error, the count reached so far is returned.
        return unreadCount;
    }

    private JSONArray getViewedNids() throws Exception {
        String viewedList = prefsMgr.readP().getString("nv_viewed_nid_in_center", null);
        return (viewedList != null && !viewedList.isEmpty()) ? new JSONArray(viewedList) : new JSONArray();
    }

    /**
     * True when the nid was removed after the item's send time; times that do not parse leave the
     * item in.
     */
    private boolean isRemoved(NotificationsListDetails details, JSONArray removedNids) {
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        for (int i = 0; i < removedNids.length(); i++) {
            try {
                JSONObject removed = removedNids.getJSONObject(i);
                // Several entries may share a nid; any one that counts as removed is enough.
                if (removed.optString("nv_stored_nid").equals(details.nid)) {
                    Date storedTime = simpleDateFormat.parse(removed.optString("nv_stored_time"));
                    Date sendTime = simpleDateFormat.parse(details.send_time);
                    if (storedTime != null && sendTime != null && DateUtils.compareTo(storedTime, sendTime) > 0) return true;
                }
            } catch (Exception e) {
                // A bad entry is skipped and the rest are still checked.
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error8 = " + e, 0);
            }
        }
        return false;
    }
}
