package com.welmetix.welmetix.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.analytics.UTMDetails;
import com.welmetix.welmetix.events.JourneyPushWorker;
import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;

import java.net.URL;

import org.json.JSONObject;

/**
 * Sends push and notification center stats (views, inbox views, clicks) with the same parameters
 * NotifyServerAsync sends for in-app stats. A push may carry its own stats_url, used in place of
 * the platform path.
 */
public class SendStatsClass {
    private final String TAG = "NV-SSC";
    Context context;
    String nid, sid, statsType, callToAction, clickType, statsUrl;

    public SendStatsClass(Context context, String nid, String sid, String statsType, String callToAction, String clickType) {
        this(context, nid, sid, statsType, callToAction, clickType, null);
    }

    /**
     * nid may hold several ids joined with "-".
     */
    public SendStatsClass(Context context, String nid, String sid, String statsType, String callToAction, String clickType, String statsUrl) {
        this.context = context;
        this.nid = nid;
        this.sid = sid;
        this.statsType = statsType;
        this.callToAction = callToAction;
        this.clickType = clickType;
        this.statsUrl = statsUrl;
    }

    /**
     * Sends on its own thread and returns at once; the result is only logged.
     */
    public void sendStats() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                send();
            }
        }).start();
    }

    private void send() {
        try {
            SharedPreferences prefs = new NVPreferenceManager(context).readP();
            int bid = prefs.getInt("bid", 0);
            String bidE = prefs.getString("bid_e", null);
            // Same credential check as getSubscribeRequest, repeated here because the stats path
            // is built differently.
            if (bid == 0 || bidE == null) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Stats not sent, credentials not found.", 1);
                return;
            }

            Uri.Builder builder;
            // The text "null" is treated like a missing url.
            if (statsUrl != null && !statsUrl.isEmpty() && !statsUrl.equals("null")) {
                // buildUpon keeps the stats_url's own query, and the parameters below are appended
                // after it, so a key present in both is sent twice.
                builder = Uri.parse(statsUrl).buildUpon();
            } else {
                builder = new Uri.Builder()
                        .scheme(new NVManifestWorker(context).getScheme())
                        .encodedAuthority(new NVManifestWorker(context).getAuthority("mobile.welmetix.com"))
                        .path("mobile/api/stats");
            }
            builder.appendQueryParameter("bid", String.valueOf(bid))
                    .appendQueryParameter("bid_e", bidE)
                    .appendQueryParameter("notificationID", nid)
                    .appendQueryParameter("action", statsType)
                    .appendQueryParameter("subscriptionId", prefs.getString("GCM_Registration_ID", ""));
            SendRegIDAsync.appendCommonParams(context, builder, prefs.getString("ANDROID_ID", ""), prefs.getString("userID", ""), true);
            // A null sid is left out but an empty one is sent, unlike callToAction and clickType.
            if (sid != null) {
                builder.appendQueryParameter("sid", sid);
            }
            if (callToAction != null && !callToAction.isEmpty()) {
                builder.appendQueryParameter("callToAction", callToAction);
            }
            if (clickType != null && !clickType.isEmpty()) {
                builder.appendQueryParameter("clickType", clickType);
            }
            // Static value read when the thread runs, not when this object was built, so it is the
            // value at send time.
            if (WelmeTixApiCore.nv_lastNidClickedForEvent != null && !WelmeTixApiCore.nv_lastNidClickedForEvent.isEmpty()) {
                builder.appendQueryParameter("push", WelmeTixApiCore.nv_lastNidClickedForEvent);
            }
            StringBuilder journeyId = new JourneyPushWorker(context).fetchJourneyIdForEventTracking();
            if (journeyId != null) {
                builder.appendQueryParameter("journey", String.valueOf(journeyId));
            }
            if (UTMDetails.utmJSONReceivedInSDK != null && UTMDetails.utmJSONReceivedInSDK.length() > 0) {
                builder.appendQueryParameter("utm_params", String.valueOf(UTMDetails.utmJSONReceivedInSDK));
            }

            URL url = new URL(builder.build().toString());
            String response = new HttpConnector(context, url, 10000, 15000).connect();
            if (response != null && !response.isEmpty()) {
                String authentication = new JSONObject(response).optString("Authentication");
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Authentication >> " + authentication + ", " + statsType + " stats for " + nid, 2);
            } else {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "No response for " + statsType + " stats.", 1);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }
}
