/*
 * Turns a click intent's extras into side effects and then a launched screen. handleClick reads
 * the payload, branches on the isFromNC and isFromInApp flags, saves the click as JSON in the SDK
 * preferences with a click_Signal flag, and hands the url and action params to openDestination.
 * openDestination picks an intent by the url's scheme, falls back to the app's launch intent, and
 * copies the params as String extras through putActionParams. putActionParams and the click record
 * both rely on parseJson. Both lifecycle entry points call finish right after handling, so the
 * activity never stays on screen.
 */
package com.welmetix.welmetix.internal;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.api.SendStatsClass;
import com.welmetix.welmetix.events.JourneyPushWorker;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;
import com.welmetix.welmetix.push.GifPN;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Activity without UI that every click of a push, geofence push, notification-center row and
 * in-app banner goes through. It removes the clicked push, sends the click stats (in-app clicks
 * were already counted by their banner), keeps the click for getClickInfoCP, opens the target and
 * finishes.
 */
public class NVClickHandler extends Activity {
    private final String TAG = "NV-CH";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleClick(getIntent());
        finish();
    }

    /**
     * Runs when an instance still exists and a new click is delivered to it. setIntent makes later
     * getIntent calls return this click instead of the first one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleClick(intent);
        finish();
    }

    private void handleClick(Intent intent) {
        // A null intent still opens something: openDestination with a null url falls back to the
        // app's launch intent.
        if (intent == null) {
            openDestination(null, null);
            return;
        }
        // nid is used as the notification id below, so it must be decimal int text. A missing or
        // non-numeric nid throws, which is caught there, and stats are still sent.
        String nid = intent.getStringExtra("nid");
        String sid = intent.getStringExtra("sid");
        String tag = intent.getStringExtra("tag");
        String type = intent.getStringExtra("type");
        String target = intent.getStringExtra("target");
        // activityToLaunch and url carry the same value; url is the fallback.
        String url = intent.hasExtra("activityToLaunch") ? intent.getStringExtra("activityToLaunch") : intent.getStringExtra("url");
        String actionParams = intent.getStringExtra("actionParamsArray");
        String actionExtra = intent.getStringExtra("actionExtra");
        String callToAction = intent.getStringExtra("callToAction");
        // Body and buttons send clickType, carousel and sticky images actionType.
        String clickType = intent.hasExtra("clickType") ? intent.getStringExtra("clickType") : intent.getStringExtra("actionType");
        // statsType defaults to "clicks" only when the extra is absent. An extra that is present
        // but null stays null.
        String statsType = intent.hasExtra("statsType") ? intent.getStringExtra("statsType") : "clicks";
        String statsUrl = intent.getStringExtra("stats_url");
        String sourceOfClick = intent.getStringExtra("sourceOfClick");
        String journeyInfo = intent.getStringExtra("journeyInfo");
        String pushClickID = intent.getStringExtra("_nv_pu_clid");
        boolean isFromNC = intent.getBooleanExtra("isFromNC", false);
        boolean isFromInApp = intent.getBooleanExtra("isFromInApp", false);
        NVPreferenceManager prefsMgr = new NVPreferenceManager(this);

        // In-app clicks skip both branches, so only the click record and the navigation run for
        // them. If both flags are set, the notification-center branch wins.
        if (!isFromNC && !isFromInApp) {
            // Push or geofence push.
            try {
                if ("5".equals(type)) {
                    // Ends the GIF loop, which would otherwise post the notification again.
                    GifPN.playNotificationCheck = false;
                }
                // Button and custom-view taps do not auto-cancel. The sticky push stays.
                if (!"11".equals(type)) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // A notification posted with a tag must be cancelled with the same tag and id.
                    // A null or empty tag uses the id-only cancel.
                    if (tag != null && !tag.isEmpty()) {
                        notificationManager.cancel(tag, Integer.parseInt(nid));
                    } else {
                        notificationManager.cancel(Integer.parseInt(nid));
                    }
                }
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            }
            sendClickStats(nid, sid, statsType, callToAction, clickType, statsUrl);
            // This is a static field, so for the rest of the process it holds the nid of the most
            // recent push or center click.
            WelmeTixApiCore.nv_lastNidClickedForEvent = nid;
            try {
                if (journeyInfo != null && !journeyInfo.isEmpty()) {
                    new JourneyPushWorker(this).storeJourneyInfo(journeyInfo);
                }
                // Sent with the next settings request.
                if (pushClickID != null && !pushClickID.isEmpty()) {
                    prefsMgr.writeP("_nv_pu_clid", pushClickID);
                }
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
            }
        } else if (isFromNC) {
            sendClickStats(nid, sid, statsType, callToAction, clickType, statsUrl);
            WelmeTixApiCore.nv_lastNidClickedForEvent = nid;
            try {
                // The center list shows these nids as read.
                if (nid != null && !nid.isEmpty()) {
                    // nv_clicked_nid_in_center holds a JSON array of nid texts. The loop keeps it
                    // free of duplicates, so clicking nid "42" twice stores it once.
                    String stored = prefsMgr.readP().getString("nv_clicked_nid_in_center", null);
                    // Stored text that is not a JSON array throws, which is logged, and the stored
                    // list is left as it was.
                    JSONArray clickedIds = (stored != null && !stored.isEmpty()) ? new JSONArray(stored) : new JSONArray();
                    boolean isStored = false;
                    for (int i = 0; i < clickedIds.length(); i++) {
                        if (nid.equals(clickedIds.optString(i))) {
                            isStored = true;
                            break;
                        }
                    }
                    if (!isStored) {
                        clickedIds.put(nid);
                        prefsMgr.writeP("nv_clicked_nid_in_center", clickedIds.toString());
                    }
                }
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
            }
        }

        try {
            // Handed out once by getClickInfoCP.
            JSONObject clickData = new JSONObject();
            clickData.put("nid", nid);
            clickData.put("sid", sid);
            clickData.put("type", type);
            clickData.put("target", target);
            clickData.put("url", url);
            clickData.put("callToAction", callToAction);
            // JSON text is stored as a parsed object or array, so the record nests it instead of
            // quoting it. JSONObject.put removes a key whose value is null, so absent extras are
            // simply missing from the record.
            clickData.put("actionParams", parseJson(actionParams));
            clickData.put("actionExtra", actionExtra);
            clickData.put("sourceOfClick", sourceOfClick);
            clickData.put("tag", tag);
            prefsMgr.writeP("click_Data", clickData.toString());
            // click_Signal is written after click_Data, so it marks that a record is waiting.
            prefsMgr.writeP("click_Signal", true);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
        }

        // Navigation runs even when recording failed, because each step above catches its own
        // errors.
        openDestination(url, actionParams);
    }

    /**
     * SendStatsClass uses the stats url of the payload when it is set and not the text "null".
     */
    private void sendClickStats(String nid, String sid, String statsType, String callToAction, String clickType, String statsUrl) {
        try {
            // Failures to build or send the request are only logged, so they never block the click
            // from opening its target.
            new SendStatsClass(this, nid, sid, statsType, callToAction, clickType, statsUrl).sendStats();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
        }
    }

    /**
     * Empty url: the app. http(s): the browser. Another scheme is a deep link, opened in this app
     * when it handles it, else in any app. Anything else is an activity class name of the app.
     * When nothing opens, the app is opened.
     */
    private void openDestination(String url, String actionParams) {
        Intent launchIntent = null;
        try {
            if (url != null && !url.isEmpty()) {
                // Uri.parse accepts any text. A class name such as com.example.MainActivity has no
                // scheme, so it goes to the class branch.
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if (scheme != null) {
                    launchIntent = new Intent(Intent.ACTION_VIEW, uri);
                    if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")) {
                        // Limiting the intent to this package first keeps a deep link inside the
                        // app when the app declares a matching filter. Otherwise the broader
                        // intent, which any app may handle, is kept.
                        Intent ownIntent = new Intent(Intent.ACTION_VIEW, uri).setPackage(getPackageName());
                        if (ownIntent.resolveActivity(getPackageManager()) != null) {
                            launchIntent = ownIntent;
                        }
                    }
                } else {
                    // Class.forName throws when the name is not a loadable class. The catch then
                    // clears the intent, which leads to the launch-intent fallback.
                    launchIntent = new Intent(this, Class.forName(url));
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 0);
            launchIntent = null;
        }
        if (launchIntent == null) {
            launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        // getLaunchIntentForPackage returns null when the app has no launcher activity. In that
        // case nothing is started.
        if (launchIntent == null) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error7 = Nothing to open.", 0);
            return;
        }
        // The params are added after the target is chosen, so every path, fallbacks included, gets
        // the same extras.
        putActionParams(launchIntent, actionParams);
        // FLAG_ACTIVITY_NEW_TASK lets the target start in its own task instead of depending on
        // this activity, which finishes at once.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(launchIntent);
        } catch (ActivityNotFoundException e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error8 = " + e, 0);
            try {
                Intent appIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (appIntent != null) {
                    putActionParams(appIntent, actionParams);
                    appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(appIntent);
                }
            } catch (Exception ex) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error9 = " + ex, 0);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error10 = " + e, 0);
        }
    }

    /**
     * The custom key/values of the click (one JSON object, or an array of them) become String
     * extras of the opened intent.
     */
    private void putActionParams(Intent launchIntent, String actionParams) {
        try {
            Object params = parseJson(actionParams);
            JSONArray paramsArray = new JSONArray();
            // A single object is wrapped so both shapes go through one loop. For example, {"a":1}
            // and [{"a":1}] both give the String extra a = "1". Plain text gives no extras.
            if (params instanceof JSONObject) {
                paramsArray.put(params);
            } else if (params instanceof JSONArray) {
                paramsArray = (JSONArray) params;
            }
            for (int i = 0; i < paramsArray.length(); i++) {
                JSONObject param = paramsArray.optJSONObject(i);
                // Array elements that are not objects, such as numbers or strings, are skipped.
                if (param == null) {
                    continue;
                }
                Iterator<String> keys = param.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // optString turns numbers and booleans into text. A key repeated in a later
                    // object overwrites the earlier extra.
                    launchIntent.putExtra(key, param.optString(key));
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error11 = " + e, 0);
        }
    }

    /**
     * JSON text as a JSONObject or JSONArray, any other value as it is.
     */
    private Object parseJson(String value) {
        try {
            // Only text that starts with { or [ after trimming is parsed. Invalid JSON is logged
            // and the raw text is returned, so callers always get the input back in some form.
            if (value != null && (value.trim().startsWith("{") || value.trim().startsWith("["))) {
                return new JSONTokener(value).nextValue();
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error12 = " + e, 0);
        }
        return value;
    }
}
