/*
 * Registers the current app user with the analytics service and applies the server's reply to
 * stored preferences. The constructor keeps the user id and params. initiate() gathers app,
 * device, cookie, brand, stored-user, locale and timezone data into fields, then starts
 * proceedWithAPI(). That method builds the user-endpoint URL on a background thread, sends it
 * through HttpConnector and passes any non-empty JSON reply to handleResponse(). handleResponse()
 * updates the stored user ids, cookies, hit data and uuid, and can start the init API and a new
 * registration. Preference keys such as "userID", "prev_user_id" and "nv_prev_uuid" are state
 * shared with the rest of the SDK.
 */
package com.welmetix.welmetix.api;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.events.EventTracking;
import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVConfig;
import com.welmetix.welmetix.internal.NVCookiesManager;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.logs.ServerLogsFormatter;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;
import com.welmetix.welmetix.utilities.NVKeys;
import com.welmetix.welmetix.utilities.NVUtils;

import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NVUserTrackAPI implements NVKeys {
    Context context;
    /**
     * brandID stays 0 when the manifest lookup fails, which makes the request thread skip the
     * call; offset is in minutes, filled by initiate().
     */
    int brandID, offset;
    String androidID, clickID, userId, encryptKey, userParams, language;
    private final String TAG = "NV-SUD";
    private String cookiesFromPref, appVersion, packageName, activityName, prevUserID;
    /**
     * deviceSpecificJsonLogs collects the "User REQ" and "User RES" entries that the request
     * thread forwards to ServerLogsFormatter.
     */
    private JSONObject deviceInfoJson, deviceSpecificJsonLogs;
    NVPreferenceManager prefsMgr;
    boolean allCheckFlag;

    /**
     * A null userID becomes "", so the userID query parameter is always sent; user_params is
     * stored unchanged.
     */
    public NVUserTrackAPI(Context context, String userID, String user_params) {
        this.context = context;
        if (userID == null) {
            userID = "";
        }
        this.userId = userID;
        this.userParams = user_params;
        prefsMgr = new NVPreferenceManager(context);
    }

    /**
     * Initiate variables and parameters to create request and proceed to server.
     */
    public void initiate() {
        // Each lookup has its own try block, so one failure leaves only its own fields at their
        // defaults (null or 0) and the later steps still run.
        try {
            NVUtils nvUtils = new NVUtils(context);
            appVersion = String.valueOf(nvUtils.getAppVersion());
            packageName = nvUtils.getAppPackageName();
            activityName = PAGE_NAME_VALUE;
            deviceInfoJson = nvUtils.getUserDeviceInfo();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }

        try {
            NVCookiesManager cookiesMgr = new NVCookiesManager(context);
            cookiesFromPref = cookiesMgr.getCookiesData();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }

        // If this block throws, brandID stays 0 and encryptKey null, so proceedWithAPI() sends no
        // request and only forwards the empty log object.
        try {
            NVManifestWorker mWorker = new NVManifestWorker(context);
            brandID = mWorker.getNvBid();
            encryptKey = mWorker.getNvBidE();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
        }

        try {
            // prevUserID is read only when the key exists; otherwise it keeps its current value,
            // null on a new instance.
            if (prefsMgr.readP().contains("prev_user_id")) {
                prevUserID = prefsMgr.readP().getString("prev_user_id", null);
            }
            androidID = prefsMgr.readP().getString("ANDROID_ID", "");
            // getDisplayLanguage() gives the language's name, such as "English", not a code like
            // "en".
            language = Locale.getDefault().getDisplayLanguage();
            clickID = prefsMgr.readP().getString("nv_anal_id", "");
            allCheckFlag = prefsMgr.readP().getBoolean("ClickIdCheck", false);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
        }
        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "UserID = " + userId, 2);

        try {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            TimeZone localtz = TimeZone.getDefault();
            // UTC's raw offset is zero, so this is the negated local offset: in UTC+5:30 it gives
            // -19800000 ms, and offset becomes -330 minutes. The current local offset counts DST.
            int timeOffset = tz.getRawOffset() - localtz.getOffset(System.currentTimeMillis());//milliseconds
            // Integer division truncates toward zero, so -19800000 / 60000 gives exactly -330.
            offset = timeOffset / 60000;
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 0);
        }
        deviceSpecificJsonLogs = new JSONObject();

        // Runs last, so every field is set before the thread starts; Thread.start() makes those
        // writes visible to the new thread.
        proceedWithAPI();
    }

    /**
     * Send the user request to the server on a background thread.
     */
    private void proceedWithAPI() {
        // The network call runs off the calling thread, because Android rejects network access on
        // the main thread.
        Thread requestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Without a brand id and key the request is skipped, but sendToServer() below
                // still runs.
                if (brandID != 0 && encryptKey != null) {
                    try {
                        // Required parameters are always added, even when empty, such as an empty
                        // androidID or clickID; the builder URL-encodes every value, including the
                        // JSON device info.
                        Uri.Builder builder = new Uri.Builder().scheme(new NVManifestWorker(context).getScheme()).encodedAuthority(new NVManifestWorker(context).getAuthority("analytics.welmetix.com")).path(
                                "mobile/api/user").appendQueryParameter("bid", String.valueOf(brandID)).
                                appendQueryParameter("bid_e", encryptKey).appendQueryParameter("deviceID",
                                        androidID).appendQueryParameter("device", "1").
                                appendQueryParameter("userID", userId).appendQueryParameter("gmOffset",
                                        String.valueOf(offset)).appendQueryParameter("language", language).appendQueryParameter("clickID", clickID)
                                .appendQueryParameter("userParams", userParams).appendQueryParameter("sdk_version",
                                        "5.4.9.4");
                        // Optional parameters are added only when non-empty, so missing values
                        // leave no empty keys in the query.
                        if (appVersion != null && !appVersion.isEmpty()) {
                            builder.appendQueryParameter("app_version", appVersion);
                        }
                        if (packageName != null && !packageName.isEmpty()) {
                            builder.appendQueryParameter("mobile_app_id", packageName);
                        }
                        if (activityName != null && !activityName.isEmpty()) {
                            builder.appendQueryParameter("screen_name", activityName);
                        }
                        if (deviceInfoJson != null && deviceInfoJson.length() > 0) {
                            builder.appendQueryParameter("device_info", deviceInfoJson.toString());
                        }
                        if (cookiesFromPref != null && !cookiesFromPref.isEmpty()) {
                            builder.appendQueryParameter("cookieData", cookiesFromPref);
                        }
                        if (prevUserID != null && !prevUserID.isEmpty()) {
                            builder.appendQueryParameter("prev_user_id", prevUserID);
                        }
                        URL url = new URL(builder.build().toString());
                        String responseString = null;
                        deviceSpecificJsonLogs.put("User REQ", url);
                        HttpConnector connector = new HttpConnector(context, url, 10000, 15000);
                        responseString = connector.connect();
                        deviceSpecificJsonLogs.put("User RES", responseString);
                        // A null or empty body skips handling; a body that is not JSON makes the
                        // constructor throw, and the catch below logs it.
                        if (responseString != null && !responseString.isEmpty()) {
                            handleResponse(new JSONObject(responseString));
                        }
                    } catch (Exception e) {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error7 = " + e, 1, new JSONObject());
                    }
                }
                ServerLogsFormatter.sendToServer(deviceSpecificJsonLogs, TAG, context);
            }
        });
        requestThread.start();
    }

    /**
     * Handle response from server and store the required variables locally.
     *
     * @param response the response
     */
    private void handleResponse(JSONObject response) {
        try {
            // getString() throws when either key is missing, jumping to the catch near the end and
            // skipping every preference update; the pending-event step after it still runs.
            String authentication = response.getString("Authentication");
            String accountVerification = response.getString("Account");
            // Both values must equal "success" exactly, case included; any other reply changes
            // nothing in preferences.
            if (authentication != null && authentication.equals("success") && accountVerification != null && accountVerification.equals("success")) {
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Authentication = " + authentication, 0);
                //UserId may also be sent in the API response
                boolean userChanged = false;
                String newUser_id = null;
                // Stored "A" with reply "B": prev_user_id becomes "A", userChanged is true and
                // userID becomes "B". A reply with no userID leaves the user unchanged when a
                // non-null id is stored.
                if (response.has("userID")) {
                    newUser_id = response.getString("userID");
                }
                if (prefsMgr.readP().contains("userID")) {
                    String oldUserID = prefsMgr.readP().getString("userID", null);
                    // A stored key whose value reads back null counts as a change, and
                    // prev_user_id is left as it was.
                    if (oldUserID != null) {
                        prefsMgr.writeP("prev_user_id", oldUserID);
                        if (newUser_id != null && !newUser_id.equals(oldUserID)) {
                            userChanged = true;
                        }
                    } else {
                        userChanged = true;
                    }
                } else {
                    userChanged = true;
                    // First run with no stored userID: prev_user_id takes the reply's id, which
                    // may be null.
                    prefsMgr.writeP("prev_user_id", newUser_id);
                }
                
                // Cookie failures are logged inside this block, so they don't stop the user, hit
                // and uuid steps after it.
                if (response.has("campaignCookie")) {
                    try {
                        String cookiesData = response.getString("campaignCookie");
                        if (!cookiesData.isEmpty()) {
                            setCampaignCookieData(cookiesData, context);
                        } else {
                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Found CampaignCookies info NULL.", 2);
                        }
                    } catch (Exception e) {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error8 = " + e, 0);
                    }
                } else {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Response doesn't have campaignCookie key.", 2);
                }

                // userID is written only when the reply carried one, so a change with no new id
                // writes nothing.
                if (userChanged && newUser_id != null) {
                    prefsMgr.writeP("userID", newUser_id);
                    // A user change resets this flag in WelmeTixApiCore.
                    WelmeTixApiCore.isTriggerPushSubscribeCallback = false;
                }

                // Any value of new_user_hit starts the init API; only "2" clears the stored hit
                // data first. The flag is written before the init call starts.
                if (response.has("new_user_hit")) {//Start the init API after a successful user API call
                    String hitVal = response.getString("new_user_hit");
                    if (hitVal.equals("2")) {//Clear stored hit data before the init API call
                        prefsMgr.deleteP("nv_hit_data");
                        prefsMgr.deleteP("nv_hit_uid_data");
                    }
                    prefsMgr.writeP("hitNotificationsApi", true);
                    WelmeTixApiCore.getInstance(context).startInitializationAPI();
                } else {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Response doesn't have new_user_hit key.", 2);
                }

                // A missing or empty stored uuid counts as new. Stored "x" with reply "x" skips
                // re-registration, but NVConfig gets the uuid every time.
                if (response.has("uuid")) {//Subscribe again when the uuid differs from the stored one
                    boolean isUUIDAlreadyExist = false;
                    if (prefsMgr.readP().contains("nv_prev_uuid")) {
                        String prevUUID = prefsMgr.readP().getString("nv_prev_uuid", null);
                        if (prevUUID != null && !prevUUID.isEmpty()) {
                            isUUIDAlreadyExist = response.getString("uuid").equals(prevUUID);
                        }
                    }
                    if (!isUUIDAlreadyExist) {
                        new SendRegIDAsync(context).startAsync(true);
                        prefsMgr.deleteP("nv_prev_uuid");//DELETE PREVIOUSLY STORED UUID
                        prefsMgr.writeP("nv_prev_uuid", response.getString("uuid"));
                    }
                    NVConfig.setNvUUID(response.getString("uuid"));
                } else {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Response doesn't have uuid key.", 2);
                }

            }
        } catch (JSONException e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error9 = " + e, 0);
        }
        try {
            // The Handler on the main looper runs the pending events/users check on the main
            // thread. This runs after any reply that was handled, even when authentication failed
            // or parsing threw, and it uses WelmeTixApiCore's context rather than this one.
            final Handler handler = new Handler(context.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new EventTracking(WelmeTixApiCore.getContext()).checkAndTriggerPendingEventsOrUsers();
                }
            });
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error10 = " + e, 0);
        }
    }

    /**
     * Set the campaign cookie data found in the Response of the API.
     *
     * @param cookiesData the cookies data
     * @param context     the context
     */
    private void setCampaignCookieData(String cookiesData, Context context) {
        // Parse errors are logged here and not passed up, so handleResponse() goes on with its
        // other steps.
        try {
            NVCookiesManager cookiesManager = new NVCookiesManager(context);
            cookiesManager.parseCookiesData(cookiesData);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error11 = " + e, 0);
        }
    }
}
