/*
 * Runs one notification center fetch on AsyncTask's thread pool. It builds a GET URL from the
 * credentials and the common device parameters and reads the reply through HttpConnector. If a
 * list comes back, it is saved to the file and parsed into detail rows that are also copied to
 * WelmeTixApiCore.detailsArrayList. Otherwise it falls back to the stored list. The request and
 * reply are then logged to the server, and onPostExecute hands the rows to the given callback or,
 * when there is none, to the open center screen.
 */
package com.welmetix.welmetix.api;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.center.NotificationsListActivity;
import com.welmetix.welmetix.center.ReadCenterData;
import com.welmetix.welmetix.interfaces.NotificationCenterInterface;
import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.logs.ServerLogsFormatter;
import com.welmetix.welmetix.utilities.NVUtils;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fetches the notification center list, stores it in "nv_push_notifications.txt" and hands it to
 * the center once, on the main thread.
 */
public class NotificationCenterApiAsync {
    private final String TAG = "NV-NCA";
    Context context;
    /**
     * A bid of 0 means no credentials, and then no request is made.
     */
    int bid;
    String bid_e, subscriptionID, android_id, userID;
    /**
     * Stays null with the six-argument constructor, so the rows go to
     * NotificationsListActivity.centerInterface.
     */
    NotificationCenterInterface callback;

    public NotificationCenterApiAsync(Context context, int bid, String bid_e, String subscriptionID, String android_id, String userID) {
        this.context = context;
        this.bid = bid;
        this.bid_e = bid_e;
        this.subscriptionID = subscriptionID;
        this.android_id = android_id;
        this.userID = userID;
    }

    /**
     * The list goes to the given callback instead of NotificationsListActivity.centerInterface.
     */
    public NotificationCenterApiAsync(Context context, int bid, String bid_e, String subscriptionID, String android_id, String userID, NotificationCenterInterface callback) {
        this(context, bid, bid_e, subscriptionID, android_id, userID);
        this.callback = callback;
    }

    /**
     * THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queueing
     * behind them on the serial executor.
     */
    public void startAsync() {
        CenterAsync centerAsync = new CenterAsync();
        centerAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class CenterAsync extends AsyncTask<Void, Void, ArrayList> {
        @Override
        protected ArrayList doInBackground(Void... voids) {
            JSONObject deviceSpecificJsonLogs = new JSONObject();
            JSONArray centerArray = null;
            // Without credentials the request is skipped, but the stored list is still read and
            // delivered.
            if (bid != 0 && bid_e != null) {
                try {
                    Uri.Builder builder = new Uri.Builder()
                            .scheme(new NVManifestWorker(context).getScheme())
                            .encodedAuthority(new NVManifestWorker(context).getAuthority("mobile.welmetix.com"))
                            .path("mobile/api/notifications")
                            .appendQueryParameter("bid", String.valueOf(bid))
                            .appendQueryParameter("bid_e", bid_e)
                            .appendQueryParameter("subscriptionId", subscriptionID);
                    // false is passed here, while the schedule request passes true.
                    SendRegIDAsync.appendCommonParams(context, builder, android_id, userID, false);
                    URL url = new URL(builder.build().toString());
                    deviceSpecificJsonLogs.put("Center REQ", url);
                    String responseString = new HttpConnector(context, url, 10000, 15000).connect();
                    deviceSpecificJsonLogs.put("Center RES", responseString);
                    // A null or empty reply leaves centerArray null, which selects the stored list
                    // below.
                    if (responseString != null && !responseString.isEmpty()) {
                        centerArray = readResponse(responseString);
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 1);
                }
            }
            ArrayList detailsList = new ArrayList();
            ReadCenterData readCenterData = new ReadCenterData(context);
            if (centerArray != null) {
                try {
                    // The stored file is what ReadCenterData and NotificationListClass read later.
                    new NVUtils(context).writeToFile("nv_push_notifications.txt", centerArray.toString());
                    // Fills detailsList in place from the fresh array.
                    readCenterData.parseCenterData(centerArray, detailsList);
                    // A copy, so removals on the center screen do not change the shared list.
                    WelmeTixApiCore.detailsArrayList = new ArrayList(detailsList);
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 1);
                }
            } else {
                // No fresh list: the stored one, if any, is shown.
                readCenterData.getStoredPushList(detailsList);
            }
            // Runs on every path, so the log also records failed requests; it holds whichever of
            // the request and reply were reached.
            ServerLogsFormatter.sendToServer(deviceSpecificJsonLogs, TAG, context);
            return detailsList;
        }

        @Override
        protected void onPostExecute(ArrayList detailsList) {
            // Runs on the main thread, as the center updates its adapter straight from the callback.
            try {
                // A caller's callback wins over the center screen's static listener.
                NotificationCenterInterface target = callback != null ? callback : NotificationsListActivity.centerInterface;
                // When no center screen is open and no callback was given, the rows are dropped.
                if (target != null) {
                    target.showNotifications(detailsList);
                }
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 1);
            }
        }
    }

    /**
     * Accepts a bare array, or an object whose "Authentication" is "success" with the array under
     * "notifications"; either key may sit at the top or under "data". Anything else gives null.
     */
    private JSONArray readResponse(String responseString) {
        // Examples: {"Authentication":"success","notifications":[…]} and
        // {"data":{"Authentication":"success","notifications":[…]}} both return the array. A
        // top-level "Authentication" takes precedence over the one under "data", so
        // {"Authentication":"fail","data":{…}} gives null. Text that is not JSON throws and is
        // caught, and also gives null.
        try {
            Object response = new JSONTokener(responseString).nextValue();
            if (response instanceof JSONArray) return (JSONArray) response;
            if (response instanceof JSONObject) {
                JSONObject responseObj = (JSONObject) response;
                JSONObject data = responseObj.optJSONObject("data");
                String authentication = responseObj.has("Authentication") ? responseObj.optString("Authentication") : (data != null ? data.optString("Authentication") : "");
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Authentication = " + authentication, 0);
                if (authentication.equals("success")) {
                    JSONArray notifications = responseObj.optJSONArray("notifications");
                    if (notifications == null && data != null) notifications = data.optJSONArray("notifications");
                    // Can be null even on "success" when there is no "notifications" array, and
                    // then the stored list is shown.
                    return notifications;
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 1);
        }
        return null;
    }
}
