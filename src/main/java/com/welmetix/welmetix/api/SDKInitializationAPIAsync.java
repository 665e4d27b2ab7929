/*
 * Fetches this app's SDK settings from the server in the background and applies each returned
 * section on the main thread. onPreExecute gathers request inputs into fields: manifest ids,
 * stored device and user ids, the UTC offset, location, cookies and the package name.
 * doInBackground builds the settings URL from those fields, performs the request and parses the
 * reply into a JSONObject. onPostExecute passes each known top-level key to its own setter, which
 * parses that section again and writes files, preferences or static flags. The static fields
 * senderID and WelmeTixApiCore's flags are shared with the rest of the SDK, so the order in which
 * they are set here matters to other code.
 */
package com.welmetix.welmetix.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.welmetix.welmetix.WelmeTixApi;
import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.analytics.UTMDetails;
import com.welmetix.welmetix.events.EventTracking;
import com.welmetix.welmetix.geofence.NVLocationServices;
import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVCookiesManager;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.logs.ServerLogsFormatter;
import com.welmetix.welmetix.internal.logs.ServerLogsIdentification;
import com.welmetix.welmetix.internal.prefs.NVEncryptedPreferenceManager;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;
import com.welmetix.welmetix.utilities.NVKeys;
import com.welmetix.welmetix.utilities.NVUtils;

import java.net.URL;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Fetches the SDK settings from the server and applies the returned sections.
*/
@SuppressLint("StaticFieldLeak")
public class SDKInitializationAPIAsync extends AsyncTask<Void, Void, JSONObject> implements NVKeys {

    private static final String TAG = "NV-SIAA";
    Context context;
    private NVPreferenceManager prefsMgr;
    private int bid;
    private String bid_e;
    private String device_id;
    /**
     * Stay null unless the main-thread runnable posted in onPreExecute finds a location; the lat
     * and long query parameters are added only when these are non-null at request time.
     */
    private Double currentLatitude, currentLongitude;
    private String ga_id;
    private String clickID;
    private String mode;
    private int gm_offset;
    private String packageName;
    /**
     * Static, so the latest sender id parsed from a push section is visible to every instance and
     * to other classes, not just this task.
     */
    public static String senderID;

    private String userID;
    /**
     * Collects the request URL and raw response under fixed keys; it is passed to
     * ServerLogsFormatter at the end of doInBackground whatever the outcome.
     */
    private JSONObject deviceSpecificJsonLogs;
    NVUtils nvUtils;
    private String nv_pu_clid;
    /**
     * Starts as "0" and changes only when the push section has an android key; this value is
     * written to the nvPushActive preference.
     */
    public String pushActive = "0";

    private String cookiesFromPref;
    NVCookiesManager cookiesMgr;


    /**
     * Leaves nv_pu_clid null, so onPreExecute falls back to the value stored in preferences.
     */
    public SDKInitializationAPIAsync(Context context) {
        nv_pu_clid = null;
        this.context = context;
        nvUtils = new NVUtils(context);
    }

    /**
     * A non-empty nv_pu_clid given here takes priority over the stored one; null or empty still
     * falls back to preferences.
     */
    public SDKInitializationAPIAsync(Context context, String nv_pu_clid) {
        this.context = context;
        this.nv_pu_clid = nv_pu_clid;
        nvUtils = new NVUtils(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        NVLogger.nv_log(NVLogger.LogLevel.DEBUG,TAG, "Activating SIAA..", 0);
        // bid and bid_e come from NVManifestWorker; a zero bid or null bid_e stops doInBackground
        // from sending any request.
        NVManifestWorker worker =new NVManifestWorker(context);
        bid = worker.getNvBid();
        bid_e = worker.getNvBidE();

        deviceSpecificJsonLogs = new JSONObject();
        prefsMgr = new NVPreferenceManager(context);
        // Each stored value defaults to an empty string, so the later isEmpty checks never meet
        // null; an empty ANDROID_ID or mode skips the request.
        device_id = prefsMgr.readP().getString("ANDROID_ID", "");
        ga_id = prefsMgr.readP().getString("G_A_ID", "");
        userID = prefsMgr.readP().getString("userID", "");
        clickID = prefsMgr.readP().getString("nv_anal_id", "");
        mode = prefsMgr.readP().getString("mode", "");
        // The stored click id is deleted once read, so a later run does not send the same stored
        // value again unless it is written anew.
        if(nv_pu_clid == null || nv_pu_clid.isEmpty()){
            nv_pu_clid = prefsMgr.readP().getString("_nv_pu_clid", "");
            prefsMgr.deleteP("_nv_pu_clid");
        }
        // Minutes to add to local time to get UTC. The UTC raw offset is 0, so this is minus the
        // local offset; UTC+5:30 gives (0 - 19800000) / 60000 = -330. The current offset includes
        // daylight saving.
        gm_offset = (TimeZone.getTimeZone("UTC").getRawOffset() - TimeZone.getDefault().getOffset(System.currentTimeMillis())) / (60 * 1000);
        // Without location permission the runnable is never posted and the request goes out
        // without lat and long.
        final NVLocationServices nvLocationServices = new NVLocationServices(context);
        if (nvLocationServices.isLocationPermissionGranted()) {
            // location is read on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (nvLocationServices.getLocation() != null) {
                        currentLatitude = nvLocationServices.getLocation().getLatitude();
                        currentLongitude = nvLocationServices.getLocation().getLongitude();
                    }
                }
            });
        }

        // If creating the cookie manager or reading its data throws, cookiesFromPref stays null
        // and the cookieData parameter is left out.
        try {
            cookiesMgr = new NVCookiesManager(context);
            cookiesFromPref = cookiesMgr.getCookiesData();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error19 = " + e, 0);
        }

        packageName = nvUtils.getAppPackageName();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        // Stays null on any skipped request, empty body or parse failure, which makes
        // onPostExecute do nothing.
        JSONObject response = null;
        try {
            // All four inputs must be present; otherwise no URL is built and only the empty log
            // object is sent at the end.
            if (bid != 0 && bid_e != null && !device_id.isEmpty() && !mode.isEmpty()) {

                Uri.Builder builder = new Uri.Builder();
                // Scheme and authority come from NVManifestWorker; the literal host is only passed
                // to getAuthority, and whatever it returns becomes the authority.
                builder.scheme(new NVManifestWorker(context).getScheme())
                        .encodedAuthority(new NVManifestWorker(context).getAuthority("mobile.welmetix.com"))
                        .path("mobile/api_v2/settings")
                        .appendQueryParameter("bid", String.valueOf(bid))
                        .appendQueryParameter("bid_e", bid_e)
                        .appendQueryParameter("deviceID", device_id)
                        .appendQueryParameter("device", "1")
                        .appendQueryParameter("ga_id", ga_id)
                        .appendQueryParameter("userID", userID)
                        .appendQueryParameter("gmOffset", String.valueOf(gm_offset))
                        .appendQueryParameter("clickID", clickID)
                        .appendQueryParameter("mode", mode)
                        .appendQueryParameter("sdk_version", "5.4.9.4");

                // nv_pu_clid is never null here because onPreExecute replaces a null or empty
                // value with a stored string defaulting to "".
                if(!nv_pu_clid.isEmpty())
                    builder.appendQueryParameter("_nv_pu_clid", nv_pu_clid);
                if (currentLatitude != null) {
                    builder.appendQueryParameter("lat", String.valueOf(currentLatitude));
                }
                if (currentLongitude != null) {
                    builder.appendQueryParameter("long", String.valueOf(currentLongitude));
                }
                // The UTM details are read from a static field at request time and sent as their
                // JSON text only when they hold at least one key.
                if (UTMDetails.utmJSONReceivedInSDK != null && UTMDetails.utmJSONReceivedInSDK.length() > 0) {
                    builder.appendQueryParameter("utm_params", String.valueOf(UTMDetails.utmJSONReceivedInSDK));
                }
                if (cookiesFromPref != null && !cookiesFromPref.isEmpty()) {
                    builder.appendQueryParameter("cookieData", cookiesFromPref);
                }
                if (packageName != null && !packageName.isEmpty()) {
                    builder.appendQueryParameter("mobile_app_id", packageName);
                }

                try {
                    // Building the URL inside the inner try means a malformed URL is logged as
                    // Error1 rather than escaping the task.
                    URL url = new URL(builder.build().toString());
                    deviceSpecificJsonLogs.put("Settings REQ", url);

                    //setting this flag to false before sending settings api request.
                    WelmeTixApiCore.nv_checkIsSettingApiResponseAccomplished = false;

                    // HttpConnector returns the body as a string; both a null and an empty body
                    // leave response null.
                    String responsePayload = new HttpConnector(context, url, 10000, 15000).connect();

                    // The raw payload is logged before parsing, so a body that is not valid JSON
                    // is still recorded; the JSONObject constructor then throws and Error1 is
                    // logged.
                    deviceSpecificJsonLogs.put("Settings RES", responsePayload);
                    if (responsePayload != null && !responsePayload.isEmpty()) {
                        response = new JSONObject(responsePayload);
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error1 = " + e, 0);
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error2 = " + e, 0);
        }
        // Runs after both try blocks, so the collected entries are handed on even when the request
        // failed or was never made.
        ServerLogsFormatter.sendToServer(deviceSpecificJsonLogs, TAG, context);
        return response;
    }

    @SuppressLint("LongLogTag")
    @Override
    protected void onPostExecute(JSONObject response) {
        super.onPostExecute(response);
        // A null response means no section is applied and
        // WelmeTixApiCore.nv_checkIsSettingApiResponseAccomplished stays false, as set before the
        // request.
        if (response != null) {
            // Each section has its own try block, so a failure in one section never prevents the
            // later sections from being handled; the order is campaign cookie, banner, push, bot,
            // logs, then events.
            if (response.has("campaignCookie")) {
                try {
                    String obj = response.getString("campaignCookie");
                    if (!obj.isEmpty()) {
                        setCampaignCookieData(obj);
                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Found CampaignCookies info NULL.", 2);
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error20 = " + e, 0);
                }
            } else {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Response doesn't have campaignCookie key.", 2);
            }

            // Each section value is read as text and parsed again inside its setter, so a section
            // that is not a JSON object fails there and is logged by the setter.
            if (response.has("banner")) {
                try {
                    String obj = response.getString("banner");
                    if (obj != null && !obj.isEmpty()) {
                        setInAppData(obj);
                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Found Banner info NULL.", 2);
                    }
                } catch (JSONException e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error4 = " + e, 0);
                }
            } else {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Response doesn't have BANNER key.", 2);
            }

            // Unlike the other sections, push is passed on without an emptiness check here;
            // setPushSettingData performs that check itself.
            if (response.has("push")) {
                try {
                    String pushDetails = response.getString("push");
                    setPushSettingData(pushDetails);
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error5 = " + e, 0);
                }
            } else {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Response doesn't have PUSH SETTINGS key.", 2);
            }

            // Bot data is written to a file only when its own data.Authentication says success.
            if (response.has("bot")) {
                try {
                    String obj = response.getString("bot");
                    if (obj != null && !obj.isEmpty()) {
                        setBotsData(obj);
                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Found BOT info NULL.", 2);
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error7 = " + e, 0);
                }
            } else {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Response doesn't have BOT key.", 2);
            }

            if (response.has("logs")) {
                try {
                    String obj = response.getString("logs");
                    if (obj != null && !obj.isEmpty()) {
                        setLogsData(obj);
                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Found LOGS info NULL.", 2);
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error8 = " + e, 0);
                }
            } else {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Response doesn't have LOGS key.", 2);
            }

            // The accomplished flag becomes true as soon as a non-empty events section is seen,
            // before setEventsData runs and regardless of whether it succeeds.
            if (response.has("events")) {
                try {
                    String obj = response.getString("events");
                    if (obj != null && !obj.isEmpty()) {
                        //if events key is contained in response and set the flag to true.
                        WelmeTixApiCore.nv_checkIsSettingApiResponseAccomplished = true;
                        setEventsData(obj);
                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Found Events info null.", 2);
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error6 = " + e, 0);
                }
            } else {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Response doesn't have EVENTS key.", 2);
            }
        }
    }

    /**
     * Writes the banner notifications only after data.Authentication equals "success"; for bid 42
     * the array goes to nv_notifications_42.txt, so each bid has its own file.
     */
    private void setInAppData(String response) {

        try {
            JSONObject parent = new JSONObject(response);
            if (parent.has("data")) {
                JSONObject data = parent.getJSONObject("data");
                if (data.has("Authentication")) {
                    String authentication = data.getString("Authentication");
                    if (authentication != null && authentication.equals("success")) {
                        // getJSONArray throws when notifications is missing or is not an array;
                        // the outer catch logs Error10 and nothing is written.
                        JSONArray notifications = data.getJSONArray("notifications");
                        String fname = "nv_notifications_" + bid + ".txt";
                        nvUtils.writeToFile(fname, notifications.toString());

                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.INFO,TAG, "Found Authentication = " + authentication + " for InApp Banner.", 2);
                    }
                } else {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Authentication not found for InApp Banner.", 2);
                }

            } else {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Found Banner does not have data key.", 2);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error10 = " + e, 0);
        }
    }

    /**
     * Walks data, then Authentication, then push_details, logging and stopping at the first
     * missing level; only a fully successful walk updates the sender id, push state and geofences.
     */
    private void setPushSettingData(String response) {
        try {
            if (response != null && !response.isEmpty()) {
                JSONObject parent = new JSONObject(response);
                if (parent.has("data")) {
                    JSONObject data = parent.getJSONObject("data");
                    if (data.has("Authentication")) {
                        String authentication = data.getString("Authentication");
                        // Any value other than exactly "success" is logged at INFO and leaves all
                        // push state untouched.
                        if (!authentication.isEmpty() && authentication.equals("success")) {
                            if (data.has("push_details")) {
                                JSONObject pushData = data.getJSONObject("push_details");
                                try {
                                    if (pushData.has("android_gcm_id")) {
                                        // Overwrites the static senderID for every instance; if
                                        // the key is absent, the previous value is kept and later
                                        // compared against the stored one.
                                        senderID = pushData.getString("android_gcm_id");
                                    } else {
                                        NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "senderID key not found", 2);
                                    }

                                    if (pushData.has("android")) {
                                        pushActive = pushData.getString("android");
                                    } else {
                                        NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "android key not found", 2);
                                    }

                                    NVLogger.nv_log(NVLogger.LogLevel.INFO,TAG, "GotSenderID NV !!!!", 1);
                                } catch (Exception e) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error12 = " + e, 0);
                                    // Returning here skips writing nvPushActive, the registration
                                    // step and the geofence update for this response.
                                    return;
                                }
                                try {
                                    // pushActive keeps its "0" default when the android key was
                                    // missing, so push is then stored as inactive.
                                    prefsMgr.writeP("nvPushActive", pushActive);
                                } catch (Exception e) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error11 = " + e, 0);
                                }
                                try {
                                    // Registration is started only when push is active; for any
                                    // other value, such as "0", just an INFO line is logged.
                                    if (pushActive.equals("1")) {
                                        String senderId = prefsMgr.readP().getString("senderID", null);
                                        NVLogger.nv_log(NVLogger.LogLevel.DEBUG,TAG, "android_gcm_id => " + senderID + ", senderId = " + senderId, 0);
                                        // When the server's id differs from the stored one, for
                                        // example a stored null against a new id, SendToServer is
                                        // reset to false and the new id is saved before
                                        // registration starts.
                                        if (senderID != null && !senderID.equals(senderId)) {
                                            prefsMgr.writeP("SendToServer", false);
                                            prefsMgr.writeP("senderID", senderID);
                                        }
                                        //flag the push subscribe callback before the registration request is started.
                                        WelmeTixApiCore.isTriggerPushSubscribeCallback = true;

                                        // startAsync is called with false each time push is
                                        // active, whether or not the sender id changed.
                                        SendRegIDAsync regIDAsync = new SendRegIDAsync(context);
                                        regIDAsync.startAsync(false);

                                    } else {
                                        NVLogger.nv_log(NVLogger.LogLevel.INFO,TAG, "Found android = " + pushActive + " in PUSH SETTINGS.", 2);
                                    }
                                    // Geofences are updated after the push branch whether push is
                                    // active or not, but an exception from registration skips this
                                    // call.
                                    setGeofenceData(pushData);
                                } catch (Exception e) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error12 = " + e, 0);
                                }
                            } else {
                                // Without push_details, an Account entry is logged as a warning;
                                // if that is also absent, nothing is logged.
                                if (data.has("Account")) {
                                    //account message returned instead of push details
                                    String vAccount = data.getString("Account");
                                    NVLogger.nv_log(NVLogger.LogLevel.WARN, TAG, vAccount, 1);
                                }
                            }
                        } else {
                            NVLogger.nv_log(NVLogger.LogLevel.INFO,TAG, "Found Authentication = " + authentication + " for Push Settings.", 2);
                        }
                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Authentication not found for Push Settings.", 2);
                    }
                } else {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Found Push Settings does not have data key.", 2);
                }
            } else {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Found Push Settings info NULL.", 2);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error13 = " + e, 0);
        }
    }

    /**
     * A missing or non-array geofence key throws and is logged as Error15; an empty array writes
     * nothing and only logs.
     */
    private void setGeofenceData(JSONObject pushData) {
        try {
            JSONArray geofenceArray = pushData.getJSONArray("geofence");
            NVLogger.nv_log(NVLogger.LogLevel.INFO,TAG, "Geo data count = " + geofenceArray.length(), 0);
            if (geofenceArray.length() > 0) {
                // Like the notifications file, the name carries the bid, for example
                // nv_geofence_42.txt for bid 42.
                String fname = "nv_geofence_" + bid + ".txt";
                boolean isDataWrittenToFile = nvUtils.writeToFile(fname, geofenceArray.toString());
                // fetchGeofence is triggered only after the file write reports success, so it is
                // not started when the write fails.
                if (isDataWrittenToFile) {
                    WelmeTixApi.getInstance(context).fetchGeofence();
                }
            } else {
                NVLogger.nv_log(NVLogger.LogLevel.INFO,TAG, "Geofence data not found..!", 2);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error15 = " + e, 1);
        }
    }

    /**
     * Acts on data.status once Authentication is "success": "1" replays pending events, while any
     * other status clears the pending queue.
     */
    private void setEventsData(String response) {
        try {
            JSONObject parent = new JSONObject(response);
            if (parent.has("data")) {
                JSONObject data = parent.getJSONObject("data");
                if (data.has("Authentication")) {
                    String authentication = data.getString("Authentication");
                    if (authentication != null && authentication.equals("success")) {
                        if (data.has("status")) {
                            String status = data.getString("status");
                            if (status != null && status.equals("1")) {
                                // The static flag allows only the first settings response in the
                                // process to trigger the pending replay, as long as nothing else
                                // resets the flag.
                                if (!WelmeTixApiCore.isHitEventsApi) {
                                    //setting the flag to true.
                                    WelmeTixApiCore.isHitEventsApi = true;
                                    new EventTracking(context).checkAndTriggerPendingEventsOrUsers();
                                }

                            } else {
                                // A status other than "1", such as "0", drops pending event and
                                // user data but keeps one settings entry, as done in the method
                                // below.
                                deletePendingEventUserDataFromPref();
                                NVLogger.nv_log(NVLogger.LogLevel.INFO,TAG, "Found Status = " + status + " for Events.", 2);
                            }
                        } else {
                            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Status not found..!", 2);
                        }
                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.INFO,TAG, "Found Authentication = " + authentication + " for Events.", 2);
                    }
                } else {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Authentication not found for Events.", 2);
                }

            } else {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Found Events does not have data key.", 2);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error16 = " + e, 0);
        }
    }

    /**
     * Replaces the stored pending list with at most the first entry whose apiType is "settings";
     * for [events entry, settings A, settings B] the stored value becomes [settings A], and with
     * no settings entry the key is simply removed.
     */
    private void deletePendingEventUserDataFromPref() {
        try {
            NVEncryptedPreferenceManager encryptedPreferenceManager = new NVEncryptedPreferenceManager(context);
            JSONArray reTriggerJsonArray = null;

            // When the key is absent or the stored text is empty, reTriggerJsonArray stays null
            // and only the delete below runs.
            if (encryptedPreferenceManager.readPOrEditP().contains("nvPendingUserEventData")) {
                String pendingData = encryptedPreferenceManager.readPOrEditP().getString("nvPendingUserEventData", null);
                if (pendingData != null && !pendingData.isEmpty()) {
                    JSONArray jsonArray = new JSONArray(pendingData);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // getJSONObject throws for an element that is not an object, which
                            // jumps to the catch before the delete, leaving the stored data
                            // unchanged.
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            if (jsonObject.length() > 0) {
                                if (jsonObject.has("apiType")) {
                                    String apiType = jsonObject.getString("apiType");
                                    if (!apiType.isEmpty() && apiType.equals("settings")) {
                                        reTriggerJsonArray = new JSONArray();
                                        reTriggerJsonArray.put(jsonObject);
                                        // Stopping at the first match means later settings entries
                                        // are discarded along with everything else.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            //Deleting Pending Event and User Data from preferences.
            encryptedPreferenceManager.deleteP("nvPendingUserEventData");

            //Write back the pending settings api entry, if one was found.
            if (reTriggerJsonArray != null) {
                // Written only after the delete, so the key ends up holding just the kept entry as
                // a one-element JSON array.
                encryptedPreferenceManager.writeP("nvPendingUserEventData", String.valueOf(reTriggerJsonArray));
            }

        } catch (Exception e) {
            // Failures here are printed as a stack trace rather than sent through NVLogger like
            // the other setters.
            e.printStackTrace();
        }
    }

    /**
     * Stores the whole data object, Authentication field included, when Authentication is
     * "success"; the file name has no bid suffix, so each response replaces the previous bot data.
     */
    private void setBotsData(String response) {

        try {
            JSONObject parent = new JSONObject(response);
            if (parent.has("data")) {
                JSONObject data = parent.getJSONObject("data");
                if (data.has("Authentication")) {
                    String authentication = data.getString("Authentication");
                    if (authentication != null && authentication.equals("success")) {
                        try {
                            // The write result is only logged; a failed write leaves any earlier
                            // bot file as it was.
                            boolean isDataWrittenToFile = nvUtils.writeToFile("nv_chatbot_data", data.toString());
                            if (isDataWrittenToFile) {
                                NVLogger.nv_log(NVLogger.LogLevel.INFO,TAG, "Bot File written successfully!!", 1);
                            } else {
                                NVLogger.nv_log(NVLogger.LogLevel.INFO,TAG, "Bot File not written!!", 1);
                            }

                        } catch (Exception e) {
                            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error2: " + e, 1);
                        }
                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.INFO,TAG, "Found Authentication = " + authentication + " for Bot.", 2);
                    }
                } else {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Authentication not found for Bot.", 2);
                }

            } else {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Found Bot does not have data key.", 2);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error17 = " + e, 0);
        }
    }

    /**
     * Hands the whole logs section to ServerLogsIdentification and runs the error-log check before
     * the device-specific check; a parse failure is logged as Error18 and neither runs.
     */
    private void setLogsData(String response) {
        try {
            JSONObject parent = new JSONObject(response);
            ServerLogsIdentification logsIdentification = new ServerLogsIdentification(context, parent);
            logsIdentification.checkErrorLogsStatus();
            logsIdentification.checkDeviceSpecificLogs();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error18 = " + e, 0);
        }
    }

    //this method passes the campaign cookie data to the cookies manager for parsing.
    private void setCampaignCookieData(String campaignCookies) {

        try {
            // cookiesMgr is the instance created in onPreExecute; any failure here, including when
            // that creation did not succeed, is logged as Error21.
            cookiesMgr.parseCookiesData(campaignCookies);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error21 = " + e, 0);
        }
    }
}
