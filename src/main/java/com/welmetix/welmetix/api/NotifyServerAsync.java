/*
 * Reports one in-app notification action to a remote stats endpoint as a single GET request sent
 * from a background thread. The constructor captures the context, preferences, action and page
 * name from the reader object, plus the template from the notification details, and reads the
 * stored cookie data once. startAsync then runs the inner task, which gathers account, device,
 * locale, time-zone and app details from preferences and helpers. The task encodes those details
 * as query parameters, sends the request and only logs the server's Authentication reply. Nothing
 * is returned to the caller, and failures are logged rather than thrown.
 */
package com.welmetix.welmetix.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.analytics.UTMDetails;
import com.welmetix.welmetix.events.JourneyPushWorker;
import com.welmetix.welmetix.inapp.NotificationDetails;
import com.welmetix.welmetix.inapp.ReadInAppNotification;
import com.welmetix.welmetix.internal.NVCookiesManager;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.utilities.NVKeys;
import com.welmetix.welmetix.utilities.NVUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class NotifyServerAsync implements NVKeys {
    final String TAG = "NV-NSA";
    /**
     * These fields are filled once in the constructor and only read later on the worker thread.
     */
    Context context;
    SharedPreferences prefs;
    NotificationDetails notificationDetails;
    String action;
    String pageUrl;
    String template;
    /**
     * This is a snapshot taken at construction, so cookies stored after the object is built are
     * not sent.
     */
    String cookiesFromPref;

    /**
     * Both arguments are dereferenced here, so neither may be null.
     */
    public NotifyServerAsync(ReadInAppNotification readInApp, NotificationDetails notificationDetails) {
        this.context = readInApp.context;
        this.prefs = readInApp.prefs;
        this.notificationDetails = notificationDetails;
        this.action = readInApp.action;
        this.pageUrl = readInApp.activityName;
        this.template = notificationDetails.template;
        NVCookiesManager cookiesManager = new NVCookiesManager(context);
        cookiesFromPref = cookiesManager.getCookiesData(); // Getting cookie data from shared preferences
    }

    /**
     * Starts the network request asynchronously.
     */
    public void startAsync() {
        // Each call builds a fresh task because an AsyncTask instance can be executed only once.
        // The thread-pool executor lets several reports run in parallel instead of queuing on the
        // serial default executor.
        ApiAsync apiAsync = new ApiAsync();
        apiAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * As an inner class, the task reads the outer object's context, prefs and captured
     * notification fields directly.
     */
    public class ApiAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The defaults of 0 and null mark a missing account; the request is skipped in that
            // case by the check further down.
            int accountId = prefs.getInt("bid", 0);
            String accountKey = prefs.getString("bid_e", null);
            String mode = prefs.getString("mode","");
            String userId = prefs.getString("userID","");
            String deviceID = prefs.getString("ANDROID_ID", "");
            String language = Locale.getDefault().getDisplayLanguage();
            JourneyPushWorker journeyPushWorker = new JourneyPushWorker(context);
            String clickID = prefs.getString("nv_anal_id","");
            boolean isClickIdChecked = prefs.getBoolean("ClickIdCheck", false);
            // With no stored click id and the check flag still false, the thread polls preferences
            // every 500 ms until the flag turns true. It then rereads the click id, which may
            // still be empty. If the flag was already true, the empty id is sent as it is.
            if(clickID.equals("")){
                if (!isClickIdChecked) {
                    while (!isClickIdChecked) {
                        isClickIdChecked = prefs.getBoolean("ClickIdCheck", false);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            // An interrupt is only logged, and polling carries on.
                            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error4 = " + e,0);
                        }
                    }
                    clickID = prefs.getString("nv_anal_id","");
                }
            }
            // If the time-zone lookup throws, 0 is sent.
            int gmOffset = 0;
            try {
                TimeZone tz = TimeZone.getTimeZone("UTC");
                // Minutes to add to local time to get UTC, so the sign is the reverse of the usual
                // zone offset. For a zone at UTC+5:30 the offset is 19800000 ms, so (0 -
                // 19800000) / 60000 = -330. The current offset includes daylight saving.
                gmOffset = (tz.getRawOffset() - TimeZone.getDefault().getOffset(System.currentTimeMillis()))/60000;
            }catch (Exception e){
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e,0);
            }
            // These defaults are still sent as an empty id and zero versions when the helper
            // throws. The app id is added only if it is non-empty.
            String app_ID = "";
            int app_version = 0;
            double os_version = 0;
            try {
                NVUtils nvUtils = new NVUtils(context);
                app_version = nvUtils.getAppVersion();
                os_version = nvUtils.getOSVersion();
                app_ID = nvUtils.getAppPackageName();
            }catch (Exception e){
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e,0);
            }
            // It stays null on failure and is then left out of the query.
            JSONObject device_info = null;
            try {
                NVUtils nvUtils = new NVUtils(context);
                device_info = nvUtils.getUserDeviceInfo();
            }catch (Exception e){
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error7 = " + e,0);
            }
            String subscriptionId = prefs.getString("GCM_Registration_ID","");
            // Without both account values, nothing is sent and the task simply ends.
            if (accountId != 0 && accountKey != null) {
                HttpURLConnection urlConnection = null;
                try {
                    // Parameters are appended in this order, and each value is percent-encoded by
                    // the builder, so the JSON values added below travel as encoded text.
                    Uri.Builder builder = new Uri.Builder()
                            .scheme(new NVManifestWorker(context).getScheme())
                            .encodedAuthority(new NVManifestWorker(context).getAuthority("mobile.service-host.example"))
                            .path("mobile/api/stats")
                            .appendQueryParameter("bid", String.valueOf(accountId))
                            .appendQueryParameter("bid_e", accountKey)
                            .appendQueryParameter("notificationID", notificationDetails.notificationID)
                            .appendQueryParameter("action", action)
                            .appendQueryParameter("pageUrl", pageUrl)
                            .appendQueryParameter("template", template)
                            .appendQueryParameter("mode",mode)
                            .appendQueryParameter("userID",userId)
                            .appendQueryParameter("sdk_version","5.4.9.4")
                            .appendQueryParameter("deviceID",deviceID)
                            .appendQueryParameter("device","1")
                            .appendQueryParameter("language",language)
                            .appendQueryParameter("clickID",clickID)
                            .appendQueryParameter("subscriptionId",subscriptionId)
                            .appendQueryParameter("gmOffset",String.valueOf(gmOffset))
                            .appendQueryParameter("app_version",String.valueOf(app_version))
                            .appendQueryParameter("os_version",String.valueOf(os_version));

                    // Appending cookie data to the URL if it exists
                    if (cookiesFromPref != null && !cookiesFromPref.isEmpty()) {
                        builder.appendQueryParameter("cookieData", cookiesFromPref);
                    }
                    // This reads a static field holding the last clicked notification id; it is
                    // sent as push only when non-empty.
                    if (WelmeTixApiCore.nv_lastNidClickedForEvent != null && !WelmeTixApiCore.nv_lastNidClickedForEvent.isEmpty()){
                        builder.appendQueryParameter("push", WelmeTixApiCore.nv_lastNidClickedForEvent);
                    }
                    // The journey id arrives as a StringBuilder and is converted to plain text
                    // before appending.
                    StringBuilder journeyId = journeyPushWorker.fetchJourneyIdForEventTracking();
                    if (journeyId != null){
                        try {
                            builder.appendQueryParameter("journey", String.valueOf(journeyId));
                        }catch (Exception e){
                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e,0);
                        }
                    }
                    if(app_ID != null && !app_ID.isEmpty()){
                        builder.appendQueryParameter("mobile_app_id",app_ID);
                    }
                    // An empty JSON object is treated like a missing one and left out.
                    if (device_info != null && device_info.length() > 0){
                        builder.appendQueryParameter("device_info",device_info.toString());
                    }
                    JSONObject utmJson = UTMDetails.utmJSONReceivedInSDK;
                    if (utmJson != null && utmJson.length() > 0){
                        // The UTM data comes from shared static state and is sent as its JSON
                        // text.
                        builder.appendQueryParameter("utm_params", String.valueOf(UTMDetails.utmJSONReceivedInSDK));
                    }

                    URL url = new URL(builder.build().toString());

                    urlConnection = (HttpURLConnection) url.openConnection();
                    // Hitting either limit (10 s read, 15 s connect) throws an IOException, which
                    // is caught below.
                    urlConnection.setReadTimeout(10000 /* milliseconds */);
                    urlConnection.setConnectTimeout(15000 /* milliseconds */);
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);

                    // For an HTTP error status this throws an IOException, so the body is parsed
                    // only on success.
                    InputStream inputStream = urlConnection.getInputStream();
                    Reader reader = new InputStreamReader(inputStream, "UTF-8");
                    StringBuilder responseBuilder = new StringBuilder();
                    // The body is read in 256-character chunks until read returns -1. Only rsz
                    // characters are appended because the last chunk may be partial; a
                    // 600-character body, for example, is read as 256, 256 and 88.
                    char[] buf = new char[256];
                    while (true) {
                        int rsz = reader.read(buf);
                        if (rsz < 0) {
                            break;
                        }
                        responseBuilder.append(buf, 0, rsz);
                    }
                    // A body that is not JSON throws here and lands in the generic catch. A reply
                    // without an Authentication key is ignored.
                    JSONObject jsonResult = new JSONObject(responseBuilder.toString());
                    if (jsonResult.has("Authentication")) {
                        String authentication = jsonResult.getString("Authentication");
                        if (authentication.equals("success")) {
                            NVLogger.nv_log(NVLogger.LogLevel.INFO,TAG, "Authentication >> " + authentication + ", InApp Stats successfully sended!!",2);
                        }else {
                            NVLogger.nv_log(NVLogger.LogLevel.INFO,TAG, "Authentication >> " + authentication,2);
                        }
                    }
                    // When an exception occurs earlier, this close is skipped and only the
                    // disconnect in the finally block runs.
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    // This covers connection failures, timeouts and HTTP error statuses.
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error1 = " + e,1);
                } catch (Exception e) {
                    // This catches everything else, including JSON parse errors; the caller is
                    // never notified.
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error2 = " + e,1);
                } finally {
                    // Releases the connection and its stream on every path.
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }
            // There is no post-execute step, so this null result is never used.
            return null;
        }
    }
}
