/*
 * Wraps the PopupsLayout registered in PopupHandler and the ReadInAppNotification that chose the
 * message, so a full-screen message can pass colour, click and close handling to that layout and
 * send stats for its own message. The constructor reads the weak reference at once, so
 * setPopupsLayout must have been called and the layout must still be reachable, or the constructor
 * throws. The notify_server methods set the action field on instance before calling notifyServer,
 * which reads it.
 */
package com.welmetix.welmetix.inapp;

import android.content.Context;
import android.view.View;

import com.welmetix.welmetix.internal.logs.NVLogger;

/**
 * The PopupsLayout methods FullScreenBanner uses, under its names. FullScreenBanner is only opened
 * by PopupsLayout.fullPopup, which puts itself in PopupHandler first, so that layout does the work.
 */
public class InAppMethods {
    private final String TAG = "NV-IAM";
    Context context;
    NotificationDetails notificationDetails;
    ReadInAppNotification instance;
    PopupsLayout popupsLayout;
    public Object javaScriptInterface;

    public InAppMethods(Context context, NotificationDetails notificationDetails, ReadInAppNotification instance) {
        this.context = context;
        this.notificationDetails = notificationDetails;
        this.instance = instance;
        // get() returns null once the layout has been collected, and the next line then throws.
        popupsLayout = PopupHandler.getInstance().popupsLayout.get();
        javaScriptInterface = popupsLayout.javaScriptInterface;
    }

    public void setClickAction(NotificationDetails nd, int clickBtn) {
        popupsLayout.setClickAction(nd, clickBtn);
    }

    public void notify_server_clicks() {
        try {
            // checkIfFirstClick stores the nid, so only the first click on a message ever sends
            // "uniqueClick" and every later one sends "click".
            if (instance.checkIfFirstClick(notificationDetails.notificationID)) {
                instance.action = "uniqueClick";
            } else {
                instance.action = "click";
            }
            instance.notifyServer(notificationDetails);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }

    public void notify_server_views(boolean record) {
        try {
            // With record false the nid is not stored, so the next view of the same message still
            // counts as unique.
            if (instance.checkIfFirstView(notificationDetails.notificationID, record)) {
                instance.action = "uniqueView";
            } else {
                instance.action = "view";
            }
            instance.notifyServer(notificationDetails);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }

    public int setColors(String color, View view, boolean isTextView, boolean isFullScreenButton) {
        return popupsLayout.setColors(color, view, isTextView, isFullScreenButton);
    }

    public void setInAppShowRules(String action) {
        popupsLayout.setNotificationCloseListener(notificationDetails, instance, action, false);
    }
}
