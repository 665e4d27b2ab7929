/*
 * Sends one GET request that asks the platform to deliver a notification at a given time. The bid,
 * bid_e, device id, user id and subscription id all come from the SharedPreferences passed in. The
 * notification fields are taken from the constructor. The reply's "Authentication" value is only
 * logged, and nothing is returned to the caller.
 */
package com.welmetix.welmetix.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.logs.NVLogger;

import java.net.URL;

import org.json.JSONObject;

/**
 * Asks the platform to send this device a notification at the given time
 * (scheduleNotification).
 */
public class ScheduleNotificationAsync {
    private final String TAG = "NV-SNA";
    Context context;
    /**
     * Holds the credentials and ids that the request needs; the reads happen on the background
     * thread when the task runs.
     */
    SharedPreferences prefs;
    String title, message, tag, url, time, image, nid;

    /**
     * Note the order differs from scheduleNotification(nid, tag, time, title, message, url, image).
     */
    public ScheduleNotificationAsync(Context context, SharedPreferences prefs, String title, String message, String tag,
                                     String url, String time, String image, String nid) {
        this.context = context;
        this.prefs = prefs;
        this.title = title;
        this.message = message;
        this.tag = tag;
        this.url = url;
        this.time = time;
        this.image = image;
        this.nid = nid;
    }

    /**
     * Runs on AsyncTask's thread pool; each call starts a new task, so two calls send two
     * requests.
     */
    public void startAsync() {
        new ScheduleAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class ScheduleAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            int bid = prefs.getInt("bid", 0);
            String bidE = prefs.getString("bid_e", null);
            // Without both credentials no request is made, and the only trace is the log line.
            if (bid == 0 || bidE == null) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Schedule not sent, credentials not found.", 1);
                return null;
            }
            try {
                Uri.Builder builder = new Uri.Builder()
                        .scheme(new NVManifestWorker(context).getScheme())
                        .encodedAuthority(new NVManifestWorker(context).getAuthority("mobile.welmetix.com"))
                        .path("mobile/api/schedule")
                        .appendQueryParameter("bid", String.valueOf(bid))
                        .appendQueryParameter("bid_e", bidE);
                // Missing preference values are sent as empty strings. The subscription id and the
                // notification fields come after the common parameters.
                SendRegIDAsync.appendCommonParams(context, builder, prefs.getString("ANDROID_ID", ""), prefs.getString("userID", ""), true)
                        .appendQueryParameter("subscriptionId", prefs.getString("GCM_Registration_ID", ""))
                        .appendQueryParameter("nid", nid)
                        .appendQueryParameter("tag", tag)
                        .appendQueryParameter("time", time)
                        .appendQueryParameter("title", title)
                        .appendQueryParameter("message", message)
                        .appendQueryParameter("url", url)
                        .appendQueryParameter("icon", image);

                // A blank reply is only logged; the schedule is not retried.
                String response = new HttpConnector(context, new URL(builder.build().toString()), 10000, 15000).connect();
                if (response != null && !response.isEmpty()) {
                    // new JSONObject throws on a reply that is not a JSON object, and that ends in
                    // Error1. A missing key logs an empty string.
                    String authentication = new JSONObject(response).optString("Authentication");
                    NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Authentication >> " + authentication + ", Schedule Notification " + nid, 1);
                } else {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "No response for Schedule Notification.", 1);
                }
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            }
            // AsyncTask<Void, Void, Void> needs a return value, and nothing reads it.
            return null;
        }
    }
}
