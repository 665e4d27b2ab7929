package com.welmetix.welmetix.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVCookiesManager;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;
import com.welmetix.welmetix.permission.NVCheckConditions;
import com.welmetix.welmetix.utilities.NVUtils;

import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Gets this device's FCM token, stores it as "GCM_Registration_ID" and registers it with the
 * platform. "SendToServer" records that the stored token was registered, so it is sent again only
 * when the token or the sender id changes, or when forced.
 */
public class SendRegIDAsync {
    private final String TAG = "NV-SRIA";
    Context context;
    NVPreferenceManager prefsMgr;

    public SendRegIDAsync(Context context) {
        this.context = context;
        prefsMgr = new NVPreferenceManager(context);
    }

    /**
     * Runs on its own thread, since waiting for the token must not block the caller.
     */
    public void startAsync(final boolean forceSend) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                register(forceSend);
            }
        }).start();
    }

    private void register(boolean forceSend) {
        String token = null;
        try {
            // Tasks.await blocks until the token task ends and throws when called on the main
            // thread, which is why register only runs from startAsync's thread.
            token = Tasks.await(FirebaseMessaging.getInstance().getToken());
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
        // A failed await leaves token null, so this covers both a failure and an empty token;
        // nothing is stored or sent then.
        if (token == null || token.isEmpty()) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Push registration token not found.", 1);
            return;
        }

        try {
            // A new token is stored and its SendToServer flag cleared before the flag is checked,
            // so a changed token is always sent even without forceSend.
            if (!token.equals(prefsMgr.readP().getString("GCM_Registration_ID", null))) {
                prefsMgr.writeP("GCM_Registration_ID", token);
                prefsMgr.writeP("SendToServer", false);
            }
            if (!forceSend && prefsMgr.readP().getBoolean("SendToServer", false)) {
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Push token already registered.", 2);
                return;
            }
        } catch (Exception e) {
            // A preference failure falls through to the send below rather than skipping it.
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }

        try {
            Uri.Builder builder = getSubscribeRequest(context, token);
            // Null when bid or bid_e is missing; SendToServer stays false, so a later call tries
            // again.
            if (builder == null) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Push token not registered, credentials not found.", 1);
                return;
            }
            // The stored sender id wins over the static default; the parameter is left out only
            // when both are null.
            String senderId = prefsMgr.readP().getString("senderID", SDKInitializationAPIAsync.senderID);
            if (senderId != null) {
                builder.appendQueryParameter("senderID", senderId);
            }
            // Sent as an empty value when no G_A_ID is stored.
            builder.appendQueryParameter("ga_id", prefsMgr.readP().getString("G_A_ID", ""));

            String response = new HttpConnector(context, new URL(builder.build().toString()), 10000, 15000).connect();
            if (response != null && !response.isEmpty()) {
                String authentication = new JSONObject(response).optString("Authentication");
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Authentication >> " + authentication + ", Push Registration.", 1);
                // optString gives "" for a missing key, so only an exact "success" marks the token
                // as registered; any other reply leaves SendToServer false and the next call sends
                // again. A reply that is not JSON throws and ends in the catch below.
                if (authentication.equals("success")) {
                    prefsMgr.writeP("SendToServer", true);
                    // Tells the app's push permission listener, when the registration followed
                    // fresh push settings rather than a preference or user change.
                    if (WelmeTixApiCore.isTriggerPushSubscribeCallback) {
                        new NVCheckConditions().handleCallback("success", "Push subscription successful.");
                    }
                }
            } else {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "No response for Push Registration.", 1);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
    }

    /**
     * The subscribe request, shared with SendSenderId. Null when no credentials are stored.
     */
    static Uri.Builder getSubscribeRequest(Context context, String subscriptionId) {
        SharedPreferences prefs = new NVPreferenceManager(context).readP();
        int bid = prefs.getInt("bid", 0);
        String bidE = prefs.getString("bid_e", null);
        // 0 is the default of a missing bid, so it counts as no credentials.
        if (bid == 0 || bidE == null) {
            return null;
        }
        Uri.Builder builder = new Uri.Builder()
                .scheme(new NVManifestWorker(context).getScheme())
                .encodedAuthority(new NVManifestWorker(context).getAuthority("mobile.welmetix.com"))
                .path("mobile/api/subscribe")
                .appendQueryParameter("bid", String.valueOf(bid))
                .appendQueryParameter("bid_e", bidE)
                .appendQueryParameter("subscriptionId", subscriptionId);
        return appendCommonParams(context, builder, prefs.getString("ANDROID_ID", ""), prefs.getString("userID", ""), true);
    }

    /**
     * The parameters every platform request of this package sends. deviceID and userID are given,
     * as the center request sends the values its caller read; details adds the language, the app
     * and OS versions and the device info, which the center request does not send.
     */
    static Uri.Builder appendCommonParams(Context context, Uri.Builder builder, String deviceID, String userID, boolean details) {
        SharedPreferences prefs = new NVPreferenceManager(context).readP();
        NVUtils nvUtils = new NVUtils(context);
        builder.appendQueryParameter("deviceID", deviceID)
                .appendQueryParameter("device", "1")
                .appendQueryParameter("userID", userID)
                .appendQueryParameter("mode", prefs.getString("mode", ""))
                .appendQueryParameter("sdk_version", "5.4.9.4")
                .appendQueryParameter("gmOffset", String.valueOf((TimeZone.getTimeZone("UTC").getRawOffset() - TimeZone.getDefault().getRawOffset()) / 60000))
                .appendQueryParameter("clickID", prefs.getString("nv_anal_id", ""));
        if (details) {
            // getDisplayLanguage names the language in the default locale, such as "English", not
            // a code.
            builder.appendQueryParameter("language", Locale.getDefault().getDisplayLanguage())
                    .appendQueryParameter("app_version", String.valueOf(nvUtils.getAppVersion()))
                    .appendQueryParameter("os_version", String.valueOf(nvUtils.getOSVersion()));
            JSONObject deviceInfo = nvUtils.getUserDeviceInfo();
            // An empty device info object is left out rather than sent as "{}".
            if (deviceInfo != null && deviceInfo.length() > 0) {
                builder.appendQueryParameter("device_info", deviceInfo.toString());
            }
        }
        String packageName = nvUtils.getAppPackageName();
        if (packageName != null && !packageName.isEmpty()) {
            builder.appendQueryParameter("mobile_app_id", packageName);
        }
        String cookiesFromPref = new NVCookiesManager(context).getCookiesData();
        if (cookiesFromPref != null && !cookiesFromPref.isEmpty()) {
            builder.appendQueryParameter("cookieData", cookiesFromPref);
        }
        return builder;
    }
}
