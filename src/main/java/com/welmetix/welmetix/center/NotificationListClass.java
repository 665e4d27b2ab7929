package com.welmetix.welmetix.center;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.api.NotificationCenterApiAsync;
import com.welmetix.welmetix.interfaces.NotificationCenterInterface;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;
import com.welmetix.welmetix.utilities.NVUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gives the notification center list as JSON to the app's own UI: to the
 * NotificationListDetailsCallback when an intent is given, else to the OnCenterDataListener.
 */
public class NotificationListClass {
    private final String TAG = "NV-NLC";
    /**
     * Static, so each fetch replaces it and only the latest fetch's callback is kept.
     */
    public static NotificationCenterInterface centerDataInterface;
    Context context;
    Intent intent;

    public NotificationListClass(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    /**
     * Uses the stored list unless a new push or user change asks for a fresh one, as the center
     * screen does.
     */
    public void fetchCenterData() {
        try {
            NVPreferenceManager prefsMgr = new NVPreferenceManager(context);
            // Defaults to true, so the first call always asks the server.
            boolean hitApi = prefsMgr.readP().getBoolean("hitNotificationsApi", true);
            // Both are needed: with the flag cleared but no stored file, the server is asked
            // again.
            if (!hitApi && context.getFileStreamPath("nv_push_notifications.txt").exists()) {
                sendStoredData(null);
                return;
            }
            centerDataInterface = new NotificationCenterInterface() {
                @Override
                public void showNotifications(ArrayList detailsArrayList) {
                    sendStoredData(detailsArrayList);
                }
            };
            NVManifestWorker nvManifestWorker = new NVManifestWorker(context);
            new NotificationCenterApiAsync(context, nvManifestWorker.getNvBid(), nvManifestWorker.getNvBidE(),
                    prefsMgr.readP().getString("GCM_Registration_ID", ""), prefsMgr.readP().getString("ANDROID_ID", ""),
                    prefsMgr.readP().getString("userID", ""), centerDataInterface).startAsync();
            // Cleared as soon as the request starts, not when it succeeds, so a failed fetch is
            // not retried while the file exists.
            prefsMgr.writeP("hitNotificationsApi", false);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }

    /**
     * Reads the stored file on a thread; when it is absent the given list is turned into JSON.
     * The result is delivered on the main thread.
     */
    private void sendStoredData(final ArrayList detailsArrayList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray centerData = null;
                try {
                    // The stored file wins over the list passed in; that list is used only when
                    // the file is absent or reads as null.
                    if (context.getFileStreamPath("nv_push_notifications.txt").exists()) {
                        centerData = new NVUtils(context).openFile(context, "nv_push_notifications.txt", 1);
                    }
                    if (centerData == null) centerData = toJSON(detailsArrayList);
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
                }
                // The callbacks never get null; an empty array stands for no data.
                final JSONArray result = centerData != null ? centerData : new JSONArray();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The intent only chooses the route; its contents are not read here.
                            if (intent != null) {
                                WelmeTixApiCore.getNotificationDataCallback(result);
                            } else if (WelmeTixApiCore.centerDataListener != null) {
                                WelmeTixApiCore.centerDataListener.getCenterData(result);
                            }
                        } catch (Exception e) {
                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
                        }
                    }
                });
            }
        }).start();
    }

    private JSONArray toJSON(ArrayList detailsArrayList) throws Exception {
        JSONArray centerData = new JSONArray();
        if (detailsArrayList == null) return centerData;
        for (int i = 0; i < detailsArrayList.size(); i++) {
            NotificationsListDetails details = (NotificationsListDetails) detailsArrayList.get(i);
            JSONObject item = new JSONObject();
            // JSONObject.put with a null value drops the key, so a null campaignLabel, as after a
            // Bundle round trip, leaves "campaignLabel" out.
            item.put("nid", details.nid).put("send_time", details.send_time).put("date", details.date)
                    .put("title", details.title).put("message", details.message).put("summary", details.summary)
                    .put("icon", details.icon).put("bigUrl", details.bigUrl).put("type", details.type)
                    .put("url", details.url).put("target", details.target).put("tag", details.tag)
                    .put("actionExtra", details.actionExtra).put("actionParams", details.actionParams)
                    .put("btnTitleOne", details.btnTitleOne).put("btnTitleTwo", details.btnTitleTwo)
                    .put("btnUrlOne", details.btnUrlOne).put("btnUrlTwo", details.btnUrlTwo)
                    .put("btnTargetOne", details.btnTargetOne).put("btnTargetTwo", details.btnTargetTwo)
                    .put("btnResourceOne", details.btnResourceOne).put("btnResourceTwo", details.btnResourceTwo)
                    .put("campaignLabel", details.campaignLabel);
            centerData.put(item);
        }
        return centerData;
    }
}
