/*
 * Sends one custom event to the tracking server and reports the result through
 * NVEventResponseHandler. The constructor only stores the event data and helpers; initiate gathers
 * the app, device, credential, cookie, click id and timezone values into fields on the calling
 * thread. If no click id is stored yet, initiate first blocks until the "ClickIdCheck" flag is
 * set. proceedWithAPI then starts a new thread that builds the query URL, sends it when a
 * connection is present, and hands the parsed JSON to handleResponse. handleResponse turns the
 * Authentication and Account values into success or a numbered failure, and saves the time of each
 * successful event whose scope is 7 or more. The request and response are gathered in a log
 * object, which is sent through ServerLogsFormatter when the thread finishes.
 */
package com.welmetix.welmetix.api;

import android.content.Context;
import android.net.Uri;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.events.JourneyPushWorker;
import com.welmetix.welmetix.events.NVEventResponseHandler;
import com.welmetix.welmetix.internal.ConnectivityHandler;
import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVCookiesManager;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.logs.ServerLogsFormatter;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;
import com.welmetix.welmetix.utilities.DateUtils;
import com.welmetix.welmetix.utilities.NVKeys;
import com.welmetix.welmetix.utilities.NVUtils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for tracking Customized Events along with its supporting parameters returned by server against applicable call.
 */
public class NVEventTrackAPI implements NVKeys {

    Context context;
    JSONObject attributes;
    private JSONObject deviceSpecificJsonLogs;
    String event_id, clickID, eventScope, lifeTimeValue, androidID, userID, mode, language;
    String encryptKey;
    private final String TAG = "NV-SSAA";
    private String activityName;
    /**
     * Stay 0 unless the event is "install" and DateUtils succeeds; a value of 0 keeps the matching
     * attribute out of the request.
     */
    private long appInstallTime = 0L, refLikClickTime = 0L;
    private String packageName;
    /**
     * brandID stays 0 when the manifest read fails, and proceedWithAPI then reports failure code 7
     * without sending anything.
     */
    int brandID, appVersion, offset;
    double osVersion;
    private JSONObject deviceInfoJson;
    private String cookiesFromPref;

    NVPreferenceManager prefsMgr;
    NVCookiesManager cookiesMgr;
    NVEventResponseHandler eventHandler;
    JourneyPushWorker journeyPushWorker;

    /**
     * This method initializer reads data from current context.
     */
    public NVEventTrackAPI(Context context, String event_id, String eventScope, JSONObject attributes, String lifeTimeValue) {
        // No reading or network work happens here; initiate must be called to send the event.
        this.context = context;
        this.event_id = event_id;
        this.eventScope = eventScope;
        this.attributes = attributes;
        this.lifeTimeValue = lifeTimeValue;
        journeyPushWorker = new JourneyPushWorker(context);
        prefsMgr = new NVPreferenceManager(context);
        cookiesMgr = new NVCookiesManager(context);
        eventHandler = new NVEventResponseHandler();
    }

    /**
     * <p>NV-SDK: This method is for validating/verifying all applicable parameters along with its values,
     *    and setting them in queries priorly before hitting applicable call to server side.</p>
     */
    public void initiate() {

        try {
            // A null event_id throws here, and the catch below logs it.
            if (event_id.equals("install")) {
                DateUtils dateUtils = new DateUtils(context);
                appInstallTime = dateUtils.getInstallTime();
                refLikClickTime = dateUtils.getClickTime();
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }

        try {
            NVUtils nvUtils = new NVUtils(context);
            // If any call in this block throws, the fields after it keep their defaults; a null
            // packageName, activityName or deviceInfoJson is then simply left out of the request.
            packageName = nvUtils.getAppPackageName();
            activityName = NVKeys.PAGE_NAME_VALUE;
            appVersion = nvUtils.getAppVersion();
            osVersion = nvUtils.getOSVersion();
            deviceInfoJson = nvUtils.getUserDeviceInfo();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }

        try {
            cookiesFromPref = cookiesMgr.getCookiesData();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }

        try {
            NVManifestWorker manifestWorker = new NVManifestWorker(context);
            // If this throws, brandID stays 0 and encryptKey stays null, so the request is
            // reported as failure code 7.
            brandID = manifestWorker.getNvBid();
            encryptKey = manifestWorker.getNvBidE();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
        }

        try {
            // A missing preference gives an empty string, which is still sent as a query value.
            androidID = prefsMgr.readP().getString("ANDROID_ID", "");
            userID = prefsMgr.readP().getString("userID", "");
            language = Locale.getDefault().getDisplayLanguage();
            mode = prefsMgr.readP().getString("mode", "");
            clickID = prefsMgr.readP().getString("nv_anal_id","");

            //if no click id yet, wait until the click id check has finished, then read it again.
            boolean clickIdFetchedFlag = prefsMgr.readP().getBoolean("ClickIdCheck",false);

            // The wait is skipped when a click id is already stored or the check has already
            // finished.
            if(clickID.isEmpty() && !clickIdFetchedFlag){

                // The loop ends only after the flag reads true, which ClickIdCheckAsync writes at
                // the end of its background task. The 500 ms sleep follows each read, so one more
                // sleep happens after the flag is seen, and the thread calling initiate is blocked
                // the whole time.
                while(!clickIdFetchedFlag){
                    clickIdFetchedFlag = prefsMgr.readP().getBoolean("ClickIdCheck",false);

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
                    }
                }

                // The id is read again after the wait; it can still be empty when the fetch
                // failed, and it is then sent empty.
                clickID = prefsMgr.readP().getString("nv_anal_id","");
            }

        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 0);
        }

        try {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            // This is the UTC raw offset minus the current local offset, in minutes, so zones east
            // of UTC give a negative value; for example UTC+5:30 gives (0 - 19800000) / 60000 = -330.
            // Daylight saving time is included.
            offset = (tz.getRawOffset() - TimeZone.getDefault().getOffset(System.currentTimeMillis())) / (60 * 1000);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error7 = " + e, 0);
        }

        // A fresh log object is made for each initiate call and filled by the sending thread.
        deviceSpecificJsonLogs = new JSONObject();

        // Called last so every field is set before Thread.start; start makes those writes visible
        // to the new thread.
        proceedWithAPI();
    }

    /**
     * This method is for validating/verifying all applicable credentials used at the time of event tracking,
     *    along with the availability of internet at that time, if both are sufficed for making a call, then
     *    calls server for tracking that event.
     */
    private void proceedWithAPI() {

        // Every call starts its own thread, so the network call and response handling never run on
        // the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Only a zero brandID or a null key is rejected; an empty encryptKey still passes.
                if (brandID != 0 && encryptKey != null) {

                    try {
                        Uri.Builder builder = new Uri.Builder()
                                .scheme(new NVManifestWorker(context).getScheme())
                                .encodedAuthority(new NVManifestWorker(context).getAuthority("analytics.welmetix.com"))
                                .path("mobile/api/event")
                                .appendQueryParameter("bid", String.valueOf(brandID))
                                .appendQueryParameter("bid_e", encryptKey)
                                .appendQueryParameter("event_name", event_id)
                                .appendQueryParameter("deviceID", androidID)
                                .appendQueryParameter("device", "1")
                                .appendQueryParameter("userID", userID)
                                .appendQueryParameter("ltv", lifeTimeValue)
                                .appendQueryParameter("gmOffset", String.valueOf(offset))
                                .appendQueryParameter("clickID", clickID)
                                .appendQueryParameter("language", language)
                                .appendQueryParameter("mode", mode)
                                .appendQueryParameter("app_version", String.valueOf(appVersion))
                                .appendQueryParameter("os_version", String.valueOf(osVersion))
                                .appendQueryParameter("sdk_version", "5.4.9.4");

                        if (eventScope != null && !eventScope.isEmpty()) {
                            // Examples: "3" is sent as scope=3, "10" is sent as scope=1, and a
                            // null or empty scope also gives scope=1.
                            int scope = Integer.parseInt(eventScope);

                            //Scope of 7 or more is sent as scope=1
                            if (scope >= 7) {
                                builder.appendQueryParameter("scope", "1");
                            } else {
                                builder.appendQueryParameter("scope", eventScope);
                            }
                        } else {
                            builder.appendQueryParameter("scope", "1");
                        }

                        // This static value from WelmeTixApiCore is added as "push" only when it
                        // is non-empty.
                        if (WelmeTixApiCore.nv_lastNidClickedForEvent != null && !WelmeTixApiCore.nv_lastNidClickedForEvent.isEmpty()) {
                            builder.appendQueryParameter("push", WelmeTixApiCore.nv_lastNidClickedForEvent);
                        }

                        // When the helper returns null, the journey parameter is left out;
                        // otherwise the builder's text is sent.
                        StringBuilder journeyId = journeyPushWorker.fetchJourneyIdForEventTracking();
                        try {
                            if (journeyId != null)
                                builder.appendQueryParameter("journey", String.valueOf(journeyId));
                        } catch (Exception e) {
                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error8 = " + e, 0);
                        }

                        if (event_id.equals("install")) {
                            // For install events the caller's attributes are replaced by a new
                            // object holding up to two timestamps; that same object is later
                            // passed to eventHandler.
                            attributes = new JSONObject();
                            try {
                                if (appInstallTime > 0) {
                                    String installTimeStamp = DateUtils.convertTimeStampToDate(String.valueOf(appInstallTime));
                                    NVLogger.nv_log(NVLogger.LogLevel.DEBUG, TAG, "AppInstallTime = " + installTimeStamp, 1);
                                    if (installTimeStamp != null && !installTimeStamp.isEmpty())
                                        attributes.put("app_install_time", installTimeStamp);
                                }
                            } catch (Exception e) {
                                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error9 = " + e, 0);
                            }

                            try {
                                if (refLikClickTime > 0) {
                                    String referrerClickTime = DateUtils.convertTimeStampToDate(String.valueOf(refLikClickTime));
                                    NVLogger.nv_log(NVLogger.LogLevel.DEBUG, TAG, "ReferralLinkClickTime = " + referrerClickTime, 1);
                                    if (referrerClickTime != null && !referrerClickTime.isEmpty())
                                        attributes.put("ref_link_click_time", referrerClickTime);
                                }
                            } catch (Exception e) {
                                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error10 = " + e, 0);
                            }

                        }

                        // String.valueOf turns a null attributes object into the text "null",
                        // which is then sent as is.
                        builder.appendQueryParameter("attributes", String.valueOf(attributes));

                        if (packageName!=null && !packageName.isEmpty())
                            builder.appendQueryParameter("mobile_app_id", packageName);

                        if (activityName!=null && !activityName.isEmpty())
                            builder.appendQueryParameter("screen_name", activityName);

                        if (deviceInfoJson != null && deviceInfoJson.length() > 0)
                            builder.appendQueryParameter("device_info", deviceInfoJson.toString());

                        if (cookiesFromPref != null && !cookiesFromPref.isEmpty())
                            builder.appendQueryParameter("cookieData", cookiesFromPref);

                        Uri uri = builder.build();
                        URL url = new URL(uri.toString());

                        // The request URL is logged even when no connection is found and nothing
                        // is sent.
                        deviceSpecificJsonLogs.put("Event REQ",url);
                        if (ConnectivityHandler.isConnected(context)) {
                            HttpConnector connector = new HttpConnector(context, url, 10000, 15000);
                            String connectorResponse = connector.connect();

                            deviceSpecificJsonLogs.put("Event RES",connectorResponse);
                            // A null or empty body gives failure code 9; a body that is not JSON
                            // throws and ends in code 13.1 below.
                            if (connectorResponse != null && !connectorResponse.isEmpty()) {
                                JSONObject jsonObject = new JSONObject(connectorResponse);
                                handleResponse(jsonObject);
                            } else {
                                eventHandler.set(event_id, "fail", "No response available corresponding to this event.", 9, attributes, "event");
                            }
                        } else {
                            // With no connection, no request is made and code 16 is reported.
                            eventHandler.set(event_id, "fail", "No internet found.", 16, attributes, "event");
                        }
                    } catch (Exception e) {
                        // Any exception thrown while building or sending the request, for example
                        // from a non-numeric eventScope or a body that is not JSON, is logged and
                        // reported as a failure.
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Event-Error4 = " + e, 0, new JSONObject());
                        eventHandler.set(event_id, "fail", "Something went wrong while tracking this event.", 13.1, attributes, "event");
                    }
                } else {
                    eventHandler.set(event_id, "fail", "Wrong Credentials found. Re-check the WelmeTix' BrandID & EncryptionKey in your app's manifest file.", 7, attributes, "event");
                }

                // Runs after every branch, failures included, so the request and response log is
                // always sent.
                ServerLogsFormatter.sendToServer(deviceSpecificJsonLogs,TAG,context);
            }

        }).start();

    }

    /**
     * This method handles response returned by server against applicable call made from which calling method.
     */
    private void handleResponse(JSONObject jsonObject) {

        try {
            // An empty JSON object gives failure code 9.1.
            if (jsonObject.length() > 0) {
                if (jsonObject.has("Authentication")) {
                    String authenticationStatus = jsonObject.getString("Authentication");

                    // Outcomes: Account "success" gives code 0, the inactive-account text gives
                    // 10, any other Account value gives 11, a missing Account key gives 11.1,
                    // "Attribution tracking is disabled" gives 17, any other Authentication value
                    // gives 12, and a missing Authentication key gives 12.1.
                    if (authenticationStatus != null && authenticationStatus.equals("success")) {

                        if (jsonObject.has("Account")) {
                            String accountStatus = jsonObject.getString("Account");

                            // Only an exact, case-sensitive match counts; any other non-success
                            // text falls to code 11.
                            if (accountStatus.equals("Life cycle events inactive. Upgrade now.")) {
                                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Tracking Error : " + event_id + " Event could not be track because \"life cycle events inactive\" or your account is not upgraded. \n" +
                                        "Kindly activate lifecycle event from NotifyVisitor account or upgrade your account if required.", 1);

                                eventHandler.set(event_id, "fail", "LIFE-CYCLE Events INACTIVE or Your Account is not Upgraded. Kindly activate lifecycle event from WelmeTix Account or Upgrade your account if required.", 10, attributes, "event");
                            } else if (accountStatus.equals("success")) {

                                // A non-empty Message replaces the default text; for example,
                                // event "purchase" with Message "tracked" reports "purchase
                                // tracked.".
                                String confirmationMsg = "Tracking Conversion successful for " + event_id;

                                if (jsonObject.has("Message")) {
                                    String message = jsonObject.getString("Message");
                                    if (message != null && !message.isEmpty()) {
                                        confirmationMsg = event_id + " " + message;
                                    }
                                }
                                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, confirmationMsg + ".", 1);
                                eventHandler.set(event_id, "success", confirmationMsg + ".", 0, attributes, "event");

                                //Maintain Periodicity storage.
                                if(eventScope!=null && !eventScope.isEmpty()){
                                    // eventScope already parsed at the scope step above, so this
                                    // parse succeeds and scopes of 7 or more are timed here.
                                    if(Integer.parseInt(eventScope)>=7){
                                        // The time is formatted in the device's default time zone
                                        // as "yyyy-MM-dd HH:mm:ss", with Locale.ENGLISH keeping
                                        // the digits ASCII.
                                        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                                        // Stored under one key per event name; for example, event
                                        // "signup" uses "nv_Periodicity4Event_signup" to hold the
                                        // time of its last success.
                                        String eventPrefId = "nv_Periodicity4Event_" + event_id;
                                        if(prefsMgr.readP().contains(eventPrefId)){
                                            prefsMgr.deleteP(eventPrefId);
                                        }
                                        prefsMgr.writeP(eventPrefId,currentTime);
                                     }
                                }

                            } else {
                                eventHandler.set(event_id, "fail", "Conversion failed.", 11, attributes, "event");
                                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Tracking Failed : Conversion failed for " + event_id, 1);
                            }
                        } else {
                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Event: Account Key not found.", 0);
                            eventHandler.set(event_id, "fail", "Conversion failed.", 11.1, attributes, "event");
                        }
                    } else if (authenticationStatus != null && authenticationStatus.equals("Attribution tracking is disabled")) {
                        eventHandler.set(event_id, "fail", "Attribution tracking is disabled from NV Panel.", 17, attributes, "event");
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Attribution tracking is disabled from NV-Panel.", 0);
                    } else {
                        eventHandler.set(event_id, "fail", "Authentication error.", 12, attributes, "event");
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Event: Authentication Error ---> " + authenticationStatus, 0);
                    }
                } else {
                    eventHandler.set(event_id, "fail", "Authentication error.", 12.1, attributes, "event");
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Event: Authentication Key not found.", 0);
                }

                // A Message is logged whatever the outcome, on top of the status handling above.
                if (jsonObject.has("Message")) {
                    String message = jsonObject.getString("Message");
                    NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, event_id + " :: " + message, 1);
                }

            } else {
                eventHandler.set(event_id, "fail", "No response available corresponding to this event.", 9.1, attributes, "event");
            }
        } catch (JSONException e) {
            // Reports code 13; eventHandler may already have been called for this response before
            // the exception was thrown.
            eventHandler.set(event_id, "fail", "Something went wrong while processing with Response.", 13, attributes, "event");
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error11 = " + e, 0);
        }

        // A separate try makes the campaign cookie processing run for every parsed response, even
        // after a failure or a JSONException above.
        try{
            if(jsonObject.has("campaignCookie")){
                String campaignCookie = jsonObject.getString("campaignCookie");

                // Only a non-empty campaignCookie reaches parseCookiesData; an empty one is logged
                // and skipped.
                if(!campaignCookie.isEmpty())
                    cookiesMgr.parseCookiesData(campaignCookie);
                else
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Found CampaignCookies info NULL.", 2);
            }else{
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Response doesn't have campaignCookie key.", 2);
            }

        }catch (Exception e){
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error12 = " + e, 0);
        }

    }
}
