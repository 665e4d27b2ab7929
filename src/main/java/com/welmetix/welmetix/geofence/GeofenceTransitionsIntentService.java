/*
 * Turns location fence enter and exit events into local notifications built from a payload file
 * stored for the app's bid. onHandleIntent checks a stored block window once per event, polls
 * getFileDetails until the payload array can be read, and for each triggering request ID outside
 * its two-hour cooldown finds the matching payload entry and passes it to broadcastNotification.
 * broadcastNotification picks plain, big-picture or carousel rendering by the payload's type,
 * records the nid's send time in preferences for the cooldown, and sends a views stat. Rendering
 * ends in generateNotification, either directly or after BigStyleAsync downloads a picture, and
 * ImageAsync may fetch the large icon before posting. The fields type, tag and crouselArray are
 * written by the earlier steps and read later by generateNotification and the async tasks.
 */
package com.welmetix.welmetix.geofence;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.welmetix.welmetix.R;
import com.welmetix.welmetix.api.SendStatsClass;
import com.welmetix.welmetix.internal.NVBitmapMethods;
import com.welmetix.welmetix.internal.NVClickHandler;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;
import com.welmetix.welmetix.push.NVPushBuilder;
import com.welmetix.welmetix.utilities.DateUtils;
import com.welmetix.welmetix.utilities.NVUtils;
import com.welmetix.welmetix.utilities.UIUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceTransitionsIntentService extends IntentService {
    private final String TAG = "NV-GTIS";
    /**
     * Set to the service itself at the start of each onHandleIntent call; the helper methods use
     * it for preference lookups and logging.
     */
    Context context;
    /**
     * Result of shouldSendGeofencePush for the current event; when false, no payload file is read
     * and nothing is posted for any fence in the event.
     */
    Boolean shouldActivateBroadcast;
    JSONArray timeAndNidStoredJson;
    /**
     * Log context for the current event: onHandleIntent adds the triggering nid and the matched
     * payload, and it is handed to several log calls, including those made from the async tasks
     * after onHandleIntent may have returned.
     */
    JSONObject logsJSOn;
    /**
     * Payload tag stored by broadcastNotification. When non-empty it forms the notification key
     * together with the numeric nid, and it is also added to click intents. ImageAsync reads it
     * when the download finishes, so it holds whatever the latest broadcastNotification call
     * stored.
     */
    String tag;
    /**
     * Payload type string; "1", "2" and "3" are the handled cases. generateNotification checks it
     * for "3" to build carousel controls, so broadcastNotification must set it before any
     * rendering starts.
     */
    String type = null;
    /**
     * Numeric id from the manifest, or from preferences when the manifest gives 0; it is the only
     * varying part of the payload file name.
     */
    int bid;
    /**
     * Carousel slides. generateCarouselPush replaces this with the payload's slides, and
     * generateNotification later reads slide 0's k and v when the type is "3".
     */
    JSONArray crouselArray = new JSONArray();
    /**
     * Parsed payload array for the current event; it stays null until getFileDetails succeeds.
     */
    JSONArray geofenceFileData = null;
    boolean broadcastPushCheck = false;
    /**
     * Payload file name in the form nv_geofence_<bid>.txt; the carousel file uses this same name
     * with crousel_ in front.
     */
    String filename;
    NVPreferenceManager prefsMgr;
    /**
     * Request IDs of all fences that triggered the current event, in the order the event lists
     * them.
     */
    ArrayList<String> geofencesIdsList;
    /**
     * Working copy of the stored nid/time list while broadcastNotification checks it and appends
     * to it.
     */
    JSONArray storedNidTimes;
    /**
     * The name passed to super labels the worker thread on which IntentService runs
     * onHandleIntent.
     */
    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. Each call rebuilds the
     * preference manager, bid, file name and log object, so the only per-event state carried over
     * from earlier intents is what lives in preferences and files. A null event, an event with an
     * error, and transitions other than enter and exit all end the call without a notification.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        context = this;

        NVLogger.nv_log(this,NVLogger.LogLevel.INFO,
                TAG, "InGeoService!!!!!",0);

        prefsMgr = new NVPreferenceManager(context);
        NVManifestWorker manifestWorker = new NVManifestWorker(context);

        bid = manifestWorker.getNvBid();

        // A manifest bid of 0 falls back to the value saved under "bid" in preferences, which
        // itself defaults to 0.
        if(bid == 0){
            bid = prefsMgr.readP().getInt("bid",0);
        }

        // Example: bid 42 gives nv_geofence_42.txt, which getFileDetails opens from the app's
        // private file storage.
        filename = "nv_geofence_"+bid+".txt";
        timeAndNidStoredJson = new JSONArray();

        logsJSOn = new JSONObject();

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (geofencingEvent != null) {
            if (geofencingEvent.hasError()) {
                NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                        TAG, "////---------Geofence Error--------////",
                        1,logsJSOn);
                return;
            }
            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                    || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                // Get the geofences that were triggered. A single event can trigger multiple geofences.
                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
                // The block window is checked once per event and before any file reading, so a
                // blocked event returns at once without the retry wait below.
                shouldActivateBroadcast = shouldSendGeofencePush();
                if (shouldActivateBroadcast) {
                    boolean geofenceRes = false;
                    // The geofence payload file may not be written yet, so retry for a while.
                    for (int i = 0; i < 20; i++) {
                        // Up to 20 attempts, with a one-second sleep after each miss. A missing or
                        // unparsable file therefore holds this worker thread for about 20 seconds
                        // before the event is dropped. An interrupt is only logged, and the loop
                        // goes on to the next attempt.
                        geofenceFileData = getFileDetails(filename);
                        if (geofenceFileData != null) {
                            geofenceRes = true;
                            NVLogger.nv_log(this,NVLogger.LogLevel.VERBOSE,
                                    TAG, "Data fetched from file.",
                                    0);
                            break;
                        } else {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException ei) {
                                NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                                        TAG, "Error1 = " + ei,0);
                            }
                        }
                    }
                    // When every attempt fails, geofenceRes stays false and the event ends without
                    // a notification or a log of the outcome.
                    if (geofenceRes) {
                        geofencesIdsList = new ArrayList<>();
                        for (Geofence geofence : triggeringGeofences) {
                            geofencesIdsList.add(geofence.getRequestId());
                        }
                        // Each triggered fence is handled on its own, so one event can post
                        // several notifications, and one fence in its cooldown does not stop the
                        // others.
                        for (int i = 0; i < geofencesIdsList.size(); i++) {
                            String nidFromIntent = geofencesIdsList.get(i);
                            // The nid is the text of the request ID before the first hyphen; for
                            // example, a request ID of "1057-home" gives the nid "1057".
                            nidFromIntent = nidFromIntent.substring(0, nidFromIntent.indexOf("-"));
                            String nid = "";

                            try {
                                // Only the last nid handled in this event remains in the log
                                // object, because each put replaces the same key.
                                logsJSOn.put("Geo-PUSH-NID",nidFromIntent);
                            } catch (JSONException e) {
                                NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                                        TAG, "Error73 = " + e,0);
                            }

                            // True means this nid was sent less than two hours ago, so this fence
                            // is skipped and its payload is not looked up.
                            Boolean twoHourCheckResult = twoHourCheckforNidRestriction(nidFromIntent);
                            NVLogger.nv_log(this,NVLogger.LogLevel.INFO,
                                    TAG, "NidRestricted = " + twoHourCheckResult,0);

                            if (twoHourCheckResult) {
                                continue;
                            }
                            // Linear scan of the payload array. The first entry whose nid equals
                            // the fence's nid is posted, and the break keeps any later entries
                            // with the same nid from being posted.
                            for (int j = 0; j < geofenceFileData.length(); j++) {
                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = geofenceFileData.getJSONObject(j);
                                } catch (JSONException e) {
                                    NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                                            TAG, "Error2 = " + e,0);
                                }
                                try {
                                    nid = jsonObject.getString("nid");
                                } catch (JSONException e) {
                                    // An entry without a readable nid is compared as the empty
                                    // string.
                                    nid = "";
                                    NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                                            TAG, "Error3 = " + e,0);
                                }
                                try {
                                    // The notification is built before the payload is logged. If
                                    // broadcastNotification throws, the Geo-Payload put and the
                                    // break are skipped, the error is logged, and the scan
                                    // continues with the later entries.
                                    if (nid.equals(nidFromIntent)) {
                                        broadcastNotification(jsonObject);
                                        logsJSOn.put("Geo-Payload",jsonObject);
                                        break;
                                    }
                                } catch (Exception e) {
                                    NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                                            TAG, "Error5 = " + e,0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides whether a nid is still in its two-hour cooldown, and prunes the stored list as a
     * side effect. The list is a JSON array of {nv_nid, nv_time} objects under
     * nv_GeofenceNidAndTime, appended to by broadcastNotification. Entries for other nids are kept
     * unchanged; an entry for this nid is kept only while its window is open. Dropping an expired
     * entry is what lets broadcastNotification record a fresh time on the next send.
     */
    private Boolean twoHourCheckforNidRestriction(String nidFromIntent) {
        JSONArray keptEntries = new JSONArray();
        String storedNidAndTime = prefsMgr.readP().getString("nv_GeofenceNidAndTime", "");

        boolean returnFlag = false;
        // With no stored list there is nothing to check, so the result is false and preferences
        // are left untouched.
        if (storedNidAndTime != null && !storedNidAndTime.isEmpty()) {
            try {
                JSONArray storedEntries = new JSONArray(storedNidAndTime);

                for (int j = 0; j < storedEntries.length(); j++) {
                    JSONObject entry = storedEntries.getJSONObject(j);
                    String storedNid = entry.getString("nv_nid");
                    // If several entries share this nid, each is tested in turn and the flag
                    // reflects the last of them.
                    if (storedNid.equals(nidFromIntent)) {
                        long time = entry.getLong("nv_time");

                        long twoHoursMs = 7200000L;
                        long currentTime = System.currentTimeMillis();
                        // diff is the time left in the window. Example: stored at T, now T +
                        // 1,800,000 ms (30 minutes): diff = T + 7,200,000 − (T + 1,800,000) =
                        // 5,400,000 ms, which is positive, so the push is held and the log reports
                        // 90 minutes.
                        long diff = (time + twoHoursMs) - currentTime;
                        if (diff > 0L) {
                            returnFlag = true;
                            keptEntries.put(entry);
                            try {
                                long min = (diff / 1000) / 60;
                                NVLogger.nv_log(context, NVLogger.LogLevel.INFO,
                                        TAG, "Push will resume after " + min
                                                + " minutes", 1);
                            } catch (Exception e) {
                                NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                                        TAG, "Error6 = " + e,0);
                            }
                            NVLogger.nv_log(context, NVLogger.LogLevel.VERBOSE,
                                    TAG, "Geofence ---> 2hr check activated.",
                                    0);
                        } else {

                            // Expired: the entry is not copied into keptEntries, so it disappears
                            // when the list is written back.
                            returnFlag = false;
                        }
                    } else {


                        keptEntries.put(entry);
                    }
                }

            } catch (JSONException e) {
                NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                        TAG, "Error7 = " + e,0);
            }

            // The list is written back even after a parse error; in that case it holds only the
            // entries copied before the error.
            prefsMgr.writeP("nv_GeofenceNidAndTime", keptEntries.toString());
        }

        return returnFlag;
    }

    /**
     * Reads the common payload fields, dispatches to the renderer for the payload's type, then
     * records the send time for the cooldown and sends a views stat. Each field is read in its own
     * try, so a missing key leaves that value null without stopping the rest. Rendering for types
     * "2" and "3" finishes asynchronously, so the time record and the stat are written before
     * those notifications appear, whether or not a notification is finally posted.
     */
    private void broadcastNotification(JSONObject jsonObjResponse) {
        broadcastPushCheck = false;
        String bigUrl = null, nid = null, sid = null, actionParamsArray = null;
        String stats_url = null;
        try {
            actionParamsArray = jsonObjResponse.getString("actionParams");
        } catch (Exception e) {
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error8 = " + e,0);
        }
        try {
            // type and tag are fields rather than locals, so they stay set for
            // generateNotification and the async tasks after this method returns.
            type = jsonObjResponse.getString("type");
        } catch (JSONException e) {
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error9 = " + e,0);
        }
        try {
            nid = jsonObjResponse.getString("nid");
        } catch (JSONException e) {
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error10 = " + e,0);
        }
        try {
            sid = jsonObjResponse.getString("sid");
        } catch (JSONException e) {
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error11 = " + e,0);
        }
        try {
            bigUrl = jsonObjResponse.getString("bigUrl");
        } catch (JSONException e) {
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error12 = " + e,0);
        }

        try {
            String temp_stat_url = jsonObjResponse.getString("stats_url");
            // The literal text "null" is treated like a missing value, which leaves stats_url null
            // and makes sendStats use the call without a URL.
            if (temp_stat_url != null && !temp_stat_url.isEmpty() && !temp_stat_url.equals("null")){
                stats_url = temp_stat_url;
            }
        } catch (Exception e) {
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error71 = "+e,0);
        }
        try {
            tag = jsonObjResponse.getString("tag");
        } catch (Exception e) {
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error13 = " + e,0);
        }

        // Dispatch: "1" is plain; "2" is a big picture when bigUrl is non-empty and plain
        // otherwise; "3" is the carousel. A null type is shown plain. Any other value matches no
        // case and posts nothing, though the time record and stat below still run.
        if (type != null) {
            switch (type) {
                case "1":
                    generateNotification(this, jsonObjResponse, null, nid, sid,
                            actionParamsArray);
                    break;
                case "2":
                    if (bigUrl != null && !bigUrl.isEmpty()) {
                        generateRichNotification(this, jsonObjResponse, nid, sid, actionParamsArray);
                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.INFO,
                                TAG, "\"bigurl\" is NULL/EMpty. So, push will be shown as Standard."
                                , 2,logsJSOn);
                        generateNotification(this, jsonObjResponse, null, nid, sid,
                                actionParamsArray);
                    }
                    break;
                case "3":
                    generateCarouselPush(this, jsonObjResponse);
                    break;
            }
        }else{
            NVLogger.nv_log(NVLogger.LogLevel.INFO,
                    TAG, "\"type\" is NULL. So, push will be shown as Standard."
                    , 2,logsJSOn);
            generateNotification(this, jsonObjResponse, null, nid, sid,
                    actionParamsArray);
        }

        // A {nv_nid, nv_time=now} entry is added only when no entry for this nid exists yet, so an
        // existing entry keeps its original time. twoHourCheckforNidRestriction has already
        // removed an expired entry for this nid, so after a cooldown ends a new time is stored
        // here.
        try {
            JSONObject timeNidObj = new JSONObject();
            String storedNidAndTime = prefsMgr.readP().getString("nv_GeofenceNidAndTime", "");
            if (storedNidAndTime != null && !storedNidAndTime.isEmpty()) {
                storedNidTimes = new JSONArray(storedNidAndTime);
                boolean found = false;
                for (int j = 0; j < storedNidTimes.length(); j++) {
                    JSONObject entry = storedNidTimes.getJSONObject(j);
                    String storedNid = entry.getString("nv_nid");
                    if (storedNid.equals(nid)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    timeNidObj.put("nv_nid", nid);
                    timeNidObj.put("nv_time", System.currentTimeMillis());
                    storedNidTimes.put(timeNidObj);
                }
            } else {
                storedNidTimes = new JSONArray();
                timeNidObj.put("nv_nid", nid);
                timeNidObj.put("nv_time", System.currentTimeMillis());
                storedNidTimes.put(timeNidObj);
            }
            prefsMgr.writeP("nv_GeofenceNidAndTime", storedNidTimes.toString());
        } catch (Exception e) {
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error14 = " + e,0);
        }
        sendStats(this, nid, sid, stats_url);
    }

    /**
     * This downloads every carousel image into the array and saves the slides in a file of their
     * own, beside the bid payload file, which keeps the geofence list.
     */
    public void generateCarouselPush(Context context, JSONObject payload) {
        try {
            // The slides are read as text and parsed into an array. A failure here jumps to the
            // outer catch, so the method ends without writing the file or posting anything.
            String crousel = payload.getString("crousel");
            crouselArray = new JSONArray(crousel);
            String firstSlideUrl = null, actionParamsArray = null;
            try {
                // The first slide's URL is taken before the loop, because the loop overwrites each
                // slide's d with the downloaded image text.
                firstSlideUrl = crouselArray.getJSONObject(0).getString("d");
            } catch (JSONException e) {
                NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                        TAG, "Error15 = " + e,0);
            }
            try {
                actionParamsArray = payload.getString("actionParams");
            } catch (Exception e) {
                NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                        TAG, "Error16 = " + e,0);
            }
            // Each slide is rebuilt as {k, v, d}, with d replaced by the result of
            // downloadBitmapToString; only slide 0 also carries actnPrmsAry. A slide that fails
            // keeps its original object in the array, and the remaining slides are still
            // processed.
            for (int i = 0; i < crouselArray.length(); i++) {
                try {
                    JSONObject slide = new JSONObject();
                    if (i == 0)
                        slide.put("actnPrmsAry", actionParamsArray);
                    slide.put("k", crouselArray.getJSONObject(i).getString("k"));
                    slide.put("v", crouselArray.getJSONObject(i).getString("v"));
                    String bigImage = NVBitmapMethods.downloadBitmapToString(crouselArray.getJSONObject(i)
                            .getString("d"));
                    slide.put("d", bigImage);
                    crouselArray.put(i, slide);
                } catch (Exception e) {
                    NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                            TAG, "Error17 = " + e,0);
                }
            }

            NVUtils nvUtils = new NVUtils(context);
            // For example, bid 42 gives the file crousel_nv_geofence_42.txt, holding the rebuilt
            // slides as JSON text.
            nvUtils.writeToFile("crousel_" + filename, crouselArray.toString());
            String title = null, message = null, nid = null, sid = null;

            try {
                title = payload.getString("title");
            } catch (Exception e) {
                NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                        TAG, "Error18 = " + e,0);
            }
            try {
                message = payload.getString("message");
            } catch (Exception e) {
                NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                        TAG, "Error19 = " + e,0);
            }
            try {
                nid = payload.getString("nid");
            } catch (Exception e) {
                NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                        TAG, "Error20 = " + e,0);
            }
            try {
                sid = payload.getString("sid");
            } catch (Exception e) {
                NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                        TAG, "Error21 = " + e,0);
            }

            // The style shows the first slide's image once BigStyleAsync has downloaded it;
            // because type is "3", generateNotification then adds the Previous and Next actions.
            NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
            notiStyle.setBigContentTitle(title);
            notiStyle.setSummaryText(message);

            // This needs at least one slide. With an empty carousel, firstSlideUrl is null, the URL
            // cannot be built, and the notification falls back to Standard.
            new BigStyleAsync(notiStyle, context, payload, nid, sid, actionParamsArray).execute(firstSlideUrl);

        } catch (Exception e) {
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error22 = " + e,0);
        }
    }

    /**
     * Reports a views event for the nid and sid. A usable stats_url selects the constructor that
     * takes the URL; otherwise the six-argument one is used.
     */
    private void sendStats(Context context, String nid, String sid, String stats_url) {
        if (stats_url != null && !stats_url.isEmpty() && !stats_url.equals("null")){
            SendStatsClass sendStatsClass = new SendStatsClass(context, nid, sid, "views", "", "", stats_url);
            sendStatsClass.sendStats();
        }else {
            SendStatsClass sendStatsClass = new SendStatsClass(context,nid,sid,"views","","");
            sendStatsClass.sendStats();
        }
    }

    /**
     * Prepares the big-picture style from the title and message and hands the download of bigUrl
     * to BigStyleAsync, which posts the notification. This method returns before the picture
     * arrives.
     */
    private void generateRichNotification(final Context context, final JSONObject jsonObject, final String nid, final String sid, final String actionParamsArray) {

        String title = null, message = null, bigUrl = null;
        try {
            title = jsonObject.getString("title");
        } catch (JSONException e) {
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error25 = " + e,0);
        }
        try {
            bigUrl = jsonObject.getString("bigUrl");
        } catch (JSONException e) {
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error26 = " + e,0);
        }
        try {
            message = jsonObject.getString("message");
        } catch (JSONException e) {
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error27 = " + e,0);
        }
        // summary is read here only so that a missing key is logged; generateNotification reads it
        // again for the subtext.
        try {
            jsonObject.getString("summary");
        } catch (JSONException e) {
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error28 = " + e,0);
        }

        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        bigPictureStyle.setBigContentTitle(title);
        // The summary text is set only for a non-empty message, so an empty message leaves just
        // the title in the expanded view.
        if (message != null && !message.isEmpty())
            bigPictureStyle.setSummaryText(message + "");

        new BigStyleAsync(bigPictureStyle, context, jsonObject, nid, sid, actionParamsArray).execute(bigUrl);
    }

    /**
     * Downloads one image off the calling thread, then posts the notification: with the image as a
     * big picture on success, or as a plain notification when the result is null. Everything
     * needed to build it is captured in the constructor.
     */
    public class BigStyleAsync extends AsyncTask<String, Void, Bitmap> {
        NotificationCompat.BigPictureStyle notiStyle;
        Context context;
        JSONObject jsonObject;
        String nid, sid, actionParamsArray;

        public BigStyleAsync(NotificationCompat.BigPictureStyle notiStyle, Context context, JSONObject jsonObject,
                             String nid, String sid, String actionParamsArray) {
            this.notiStyle = notiStyle;
            this.context = context;
            this.jsonObject = jsonObject;
            this.nid = nid;
            this.sid = sid;
            this.actionParamsArray = actionParamsArray;
        }

        @Override
        protected Bitmap doInBackground(String... strings) {
            InputStream in = null;
            // A bad or null URL leaves the stream null; decodeStream then returns null, which
            // sends onPostExecute to the plain fallback.
            try {
                in = new URL(strings[0]).openStream();
            } catch (IOException e) {
                NVLogger.nv_log(GeofenceTransitionsIntentService.this,NVLogger.LogLevel.ERROR,
                        TAG, "Error29 = " + e,0,logsJSOn);
            }
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            try {
                if (in != null) in.close();
            } catch (IOException e) {
                NVLogger.nv_log(GeofenceTransitionsIntentService.this,NVLogger.LogLevel.ERROR,
                        TAG, "Error74 = " + e,0,logsJSOn);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            if (bitmap != null){
                notiStyle.bigPicture(bitmap);
                generateNotification(context, jsonObject, notiStyle, nid, sid,
                        actionParamsArray);
            }else {
                NVLogger.nv_log(NVLogger.LogLevel.INFO,
                        TAG, "Downloaded Rich bitmap is NULL. So, push will be shown as Standard."
                        ,0,logsJSOn);
                generateNotification(context, jsonObject, null, nid, sid,
                        actionParamsArray);
            }
        }
    }

    /**
     * Builds and posts one notification from the payload fields. It posts nothing and calls
     * stopSelf unless message, title and target are all non-empty. Taps go through NVClickHandler
     * with extras that tell the body (callToAction "0") from the two buttons ("1" and "2"). The
     * numeric nid is the notification id, paired with tag when tag is non-empty, so a later post
     * with the same nid and tag replaces the earlier one.
     */
    private void generateNotification(Context context, JSONObject jsonObject, NotificationCompat.Style style,
                                      String nid, String sid, String actionParamsArray) {
        String title = null, summary, message;
        String btnUrlOne, btnUrlTwo, btnTitleOne, btnTitleTwo, icon, url = "", actionExtra, target;
        String btnTargetOne, btnTargetTwo;
        String channelName = "";
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int NOTIFICATION_ID = (int) System.currentTimeMillis();
        String stats_url = null;

        try {
            message = jsonObject.getString("message");
        } catch (Exception e) {
            message = null;
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error30 = " + e,0);
        }
        try {
            summary = jsonObject.getString("summary");
        } catch (Exception e) {
            summary = null;
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error31 = " + e,0);
        }
        try {
            btnTargetOne = jsonObject.getString("btnTargetOne");
        } catch (Exception e) {
            btnTargetOne = null;
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error32 = " + e,0);
        }
        try {
            btnTargetTwo = jsonObject.getString("btnTargetTwo");
        } catch (Exception e) {
            btnTargetTwo = null;
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error33 = " + e,0);
        }
        try {
            actionExtra = jsonObject.getString("actionExtra");
        } catch (Exception e) {
            actionExtra = null;
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error34 = " + e,0);
        }
        // Missing message, title and target become empty strings, so the single check below can
        // reject all three cases.
        if (message == null)
            message = "";

        try {
            title = jsonObject.getString("title");
        } catch (Exception e) {
            title = null;
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error35 = " + e,0);
        }
        if (title == null)
            title = "";

        try {
            String temp_stat_url = jsonObject.getString("stats_url");
            if (temp_stat_url != null && !temp_stat_url.isEmpty() && !temp_stat_url.equals("null")){
                stats_url = temp_stat_url;
            }
        } catch (Exception e) {
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error72 = "+e,0);
        }

        try {
            icon = jsonObject.getString("icon");
        } catch (JSONException e) {
            icon = null;
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error36 = " + e,0);
        }
        try {
            url = jsonObject.getString("url");
        } catch (JSONException e) {
            url = null;
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error37 = " + e,0);
        }
        if (url == null)
            url = "";
        try {
            target = jsonObject.getString("target");
        } catch (JSONException e) {
            target = null;
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error38 = " + e,0);
        }
        if (target == null)
            target = "";

        if (!message.equals("") && !title.equals("") && !target.equals("")) {
            NOTIFICATION_ID = (int) System.currentTimeMillis();
            try {
                btnTitleOne = jsonObject.getString("btnTitleOne");
            } catch (JSONException e) {
                btnTitleOne = null;
                NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                        TAG, "Error39 = " + e,0);
            }
            try {
                btnUrlOne = jsonObject.getString("btnUrlOne");
            } catch (JSONException e) {
                btnUrlOne = null;
                NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                        TAG, "Error40 = " + e,0);
            }
            try {
                btnTitleTwo = jsonObject.getString("btnTitleTwo");
            } catch (JSONException e) {
                btnTitleTwo = null;
                NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                        TAG, "Error41 = " + e,0);
            }
            try {
                btnUrlTwo = jsonObject.getString("btnUrlTwo");
            } catch (JSONException e) {
                btnUrlTwo = null;
                NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                        TAG, "Error42 = " + e,0);
            }
            // Vibration is opt-in: only the value "1" enables it, and a missing key keeps the
            // default "0".
            String setVib = "0";
            try {
                if (jsonObject.has("setVib"))
                    setVib = jsonObject.getString("setVib");
            } catch (Exception e) {
                NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                        TAG, "Error43 = " + e,0);
            }
            try {
                channelName = jsonObject.getString("channel");
            }catch (Exception e){
                NVLogger.nv_log(context,NVLogger.LogLevel.ERROR,
                        TAG, "Error70 = "+e,0);
            }

            NVPushBuilder nvPushBuilder = new NVPushBuilder();
            // The builder comes from NVPushBuilder for the payload's channel name, which stays
            // empty when the key is missing.
            NotificationCompat.Builder mBuilder= nvPushBuilder.getChannel(this,channelName, "");

            mBuilder.setContentTitle(title)
                    .setContentText(message+"")
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message))
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setOnlyAlertOnce(true);
            if (summary != null && !summary.isEmpty()){
                mBuilder.setSubText(summary+"");
            }
            mBuilder.setSmallIcon(R.drawable.sm_push_logo);
            mBuilder.setColor(getResources().getColor(R.color.push_small_icon_background));
            AudioManager am = (AudioManager) context.getSystemService(AUDIO_SERVICE);
            // Payload vibration is applied only when the ringer is in vibrate mode and setVib is
            // "1"; in any other case this block adds none.
            if (am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                if (setVib.equals("1")) {
                    try {
                        if (jsonObject.has("vibMode")) {
                            String vibMode = jsonObject.getString("vibMode");
                            if (vibMode != null && !vibMode.equals("null") && !vibMode.equals("") && !vibMode.isEmpty()) {
                                if (vibMode.startsWith("p(")) {

                                    // Custom pattern given as "p(a,b,c,...)"
                                    String delims = ",";
                                    // Example: "p(0,500,200,500)" gives {0, 500, 200, 500}: wait 0
                                    // ms, vibrate 500, pause 200, vibrate 500, played once because
                                    // the repeat index is -1. This vibrates the device directly
                                    // while the notification is being built, not through the
                                    // builder. A token that is not a number throws, is logged, and
                                    // leaves no vibration.
                                    String pattern = vibMode.substring(vibMode.indexOf("(") + 1, vibMode.lastIndexOf(")"));
                                    String[] tokens = pattern.split(delims);
                                    long[] vibrateArray = new long[tokens.length];
                                    for (int i = 0; i < tokens.length; i++) {
                                        vibrateArray[i] = Long.parseLong(tokens[i]);
                                    }
                                    Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                                    if (v.hasVibrator()) {
                                        v.vibrate(vibrateArray, -1);
                                    }

                                } else {
                                    // Any other non-empty mode, an empty or "null" mode, or a
                                    // missing key falls back to the builder's fixed pattern of
                                    // 1000 ms steps.
                                    mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                                }
                            } else {
                                mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                            }
                        } else {
                            mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
                        }
                    } catch (Exception e) {
                        NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                                TAG, "Error44 = " + e,0);
                    }
                }
            }
            // The default notification sound is set on every post, whatever the ringer mode.
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(alarmSound);

            Intent intent = null;
            try {
                // For carousels, the Next action launches UpdateNotificationService, loaded by
                // name, with nextId 1. The body tap uses slide 0's k and v as target and url. If
                // nid does not parse or slide 0 is missing, this try ends early and no content
                // intent is set.
                if ("3".equals(type)) {
                    intent = new Intent(context, Class.forName("com.welmetix.welmetix.UpdateNotificationService"));
                    intent.putExtra("nextId", 1);
                    intent.putExtra("notiID", Integer.parseInt(nid));
                    target = crouselArray.getJSONObject(0).getString("k");
                    url = crouselArray.getJSONObject(0).getString("v");
                }
                Intent newintent = null;
                try {
                    newintent = new Intent(context, NVClickHandler.class);
                    newintent.putExtra("activityToLaunch", url);
                    newintent.putExtra("actionParamsArray", actionParamsArray);
                    newintent.putExtra("target", target);
                    newintent.putExtra("url", url);
                    newintent.putExtra("sourceOfClick", "source-geofence");
                    newintent.putExtra("type", type);
                    newintent.putExtra("journeyInfo", "");
                    newintent.putExtra("stats_url",stats_url);
                } catch (Exception e) {
                    NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                            TAG, "Error45 = " + e,0);
                }
                try {
                    newintent.putExtra("callToAction", "0");
                } catch (Exception e) {
                    NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                            TAG, "Error46 = " + e,0);
                }
                try {
                    if (nid != null)
                        newintent.putExtra("nid",
                                nid);
                    if (sid != null)
                        newintent.putExtra("sid",
                                sid);
                } catch (Exception e) {
                    NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                            TAG, "Error47 = " + e,0);
                }
                try {
                    newintent.putExtra("tag",
                            tag);
                } catch (Exception e) {
                    NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                            TAG, "Error48 = " + e,0);
                }
                try {
                    newintent.putExtra("actionExtra", actionExtra);
                } catch (Exception e) {
                    NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                            TAG, "Error49 = " + e,0);
                }
                try{
                    newintent.putExtra("isFromNC",false);
                    newintent.putExtra("clickType","0");
                }catch (Exception e){
                    NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                            TAG, "Error50 = "+e,0);
                }
                // The request code is the current time in milliseconds cut to an int.
                // PendingIntents made at different times therefore stay distinct and keep their
                // own extras, rather than matching an earlier one that differs only in extras.
                newintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pend = PendingIntent.getActivity(context,
                        (int) System.currentTimeMillis(), newintent,
                        PendingIntent.FLAG_IMMUTABLE);
                mBuilder.setContentIntent(pend);
            } catch (Exception e) {
                NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                        TAG, "Error51 = " + e,0);
            }
            // Carousel controls use the default titles Previous and Next. The Previous action has
            // no PendingIntent. The Next one uses the time plus 1 as its request code, so it
            // differs from the body intent made in the same millisecond.
            if ("3".equals(type)) {
                if (btnTitleOne == null)
                    btnTitleOne = "Previous";
                if (btnTitleTwo == null)
                    btnTitleTwo = "Next";
                mBuilder.addAction(R.drawable.small,
                        btnTitleOne, null);
                PendingIntent pend = PendingIntent.getActivity(context,
                        (int) System.currentTimeMillis() + 1, intent,
                        PendingIntent.FLAG_IMMUTABLE);
                mBuilder.addAction(R.drawable.small,
                        btnTitleTwo, pend);
            } else {
                // Each custom button needs both a non-empty title and a non-empty URL. Its click
                // intent carries callToAction and clickType "1" for the first button and "2" for
                // the second.
                if (btnTitleOne != null && btnUrlOne != null && !btnTitleOne.isEmpty()
                        && !btnUrlOne.isEmpty()) {
                    try {
                        intent = new Intent(context, NVClickHandler.class);
                        intent.putExtra("activityToLaunch",
                                btnUrlOne);
                        intent.putExtra("actionParamsArray", actionParamsArray);
                        intent.putExtra("target",
                                btnTargetOne);
                        intent.putExtra("url",
                                btnUrlOne);
                        intent.putExtra("type", type);
                        intent.putExtra("stats_url",stats_url);
                        intent.putExtra("sourceOfClick","source-geofence");
                        try{
                            intent.putExtra("journeyInfo", "");
                            intent.putExtra("isFromNC",false);
                            intent.putExtra("clickType","0");
                        }catch (Exception e){
                            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                                    TAG, "Error52 = "+e,0);
                        }
                        try {
                            intent.putExtra("callToAction", "1");
                            // clickType is put twice on this intent; this later "1" replaces the
                            // "0" set just above.
                            intent.putExtra("clickType","1");
                        } catch (Exception e) {
                            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                                    TAG, "Error53 = " + e,0);
                        }
                        try {
                            intent.putExtra("actionExtra", actionExtra);
                        } catch (Exception e) {
                            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                                    TAG, "Error54 = " + e,0);
                        }
                        if (nid != null)
                            intent.putExtra(
                                    "nid", nid);
                        if (tag != null)
                            intent.putExtra("tag",
                                    tag);
                        if (sid != null)
                            intent.putExtra("sid",
                                    sid);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent pend = PendingIntent.getActivity(context,
                                (int) System.currentTimeMillis(), intent,
                                PendingIntent.FLAG_IMMUTABLE);
                        mBuilder.addAction(0, btnTitleOne, pend);
                    } catch (Exception e) {
                        NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                                TAG, "Error55 = " + e,0);
                    }
                }
                if (btnTitleTwo != null && btnUrlTwo != null && !btnTitleTwo.isEmpty()
                        && !btnUrlTwo.isEmpty()) {
                    try {
                        try {
                            intent = new Intent(context, NVClickHandler.class);
                            intent.putExtra("activityToLaunch",
                                    btnUrlTwo);
                            intent.putExtra("actionParamsArray", actionParamsArray);
                            intent.putExtra("target",
                                    btnTargetTwo);
                            intent.putExtra("url",
                                    btnUrlTwo);

                            intent.putExtra("stats_url",stats_url);
                            intent.putExtra("sourceOfClick","source-geofence");
                        } catch (Exception e) {
                            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                                    TAG, "Error57 = " + e,0);
                        }
                        try {
                            intent.putExtra("journeyInfo", "");
                            intent.putExtra("isFromNC",false);
                            intent.putExtra("clickType","2");
                        } catch (Exception e) {
                            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                                    TAG, "Error57.1 = " + e,0);
                        }
                        try {
                            intent.putExtra("callToAction", "2");
                        } catch (Exception e) {
                            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                                    TAG, "Error58 = " + e,0);
                        }
                        try {
                            intent.putExtra("actionExtra", actionExtra);
                        } catch (Exception e) {
                            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                                    TAG, "Error59 = " + e,0);
                        }
                        if (nid != null)
                            intent.putExtra("nid",
                                    nid);
                        if (tag != null)
                            intent.putExtra("tag", tag);
                        if (sid != null)
                            intent.putExtra("sid", sid);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent pend = PendingIntent.getActivity(context,
                                (int) System.currentTimeMillis(), intent,PendingIntent.FLAG_IMMUTABLE);
                        mBuilder.addAction(0, btnTitleTwo, pend);
                    } catch (Exception e) {
                        NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                                TAG, "Error60 = " + e,0);
                    }
                }
            }
            // The style is applied after the big text style set earlier, so a big picture passed
            // in replaces it.
            if (style != null) {
                mBuilder.setStyle(style);
            }

            // Without an icon URL, the app icon becomes the large icon and the notification is
            // posted now; with one, ImageAsync posts after the download. In both cases nid must
            // parse as an int, since it is the notification id.
            if (icon == null) {
                mBuilder.setLargeIcon(new UIUtils(context).getAppIcon(context.getPackageManager(), context.getPackageName()));
                if (tag != null && !tag.equals("") && !tag.isEmpty()){
                    mNotificationManager.notify(tag, Integer.parseInt(nid), mBuilder.build());
                }else {
                    mNotificationManager.notify(Integer.parseInt(nid), mBuilder.build());
                }
            } else {
                new ImageAsync(mBuilder, mNotificationManager, Integer.parseInt(nid)).execute(icon);
            }
        } else {
            // Rejected payloads end here with stopSelf and no notification.
            this.stopSelf();
        }
    }

    /**
     * Downloads the large icon, then posts the prepared builder under notiID, adding the tag
     * field's current value when it is non-empty. On a download error the bitmap is null and the
     * notification is still posted, without a downloaded icon.
     */
    public class ImageAsync extends AsyncTask<String, Void, Bitmap> {
        InputStream in = null;
        Bitmap imgBitmap = null;
        NotificationCompat.Builder mBuilder;
        NotificationManager mNotificationManager;
        int notiID;

        public ImageAsync(NotificationCompat.Builder mBuilder,
                          NotificationManager mNotificationManager, int notiID) {
            this.mBuilder = mBuilder;
            this.mNotificationManager = mNotificationManager;
            this.notiID = notiID;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                in = new URL(params[0]).openStream();
                imgBitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                NVLogger.nv_log(GeofenceTransitionsIntentService.this,NVLogger.LogLevel.ERROR,
                        TAG, "Error61 = " + e,0,logsJSOn);
            }
            return imgBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            try {
                mBuilder.setLargeIcon(bitmap);
                if (tag != null && !tag.equals("") && !tag.isEmpty()){
                    mNotificationManager.notify(tag, notiID, mBuilder.build());
                }else {
                    mNotificationManager.notify(notiID, mBuilder.build());
                }
            } catch (Exception e) {
                NVLogger.nv_log(GeofenceTransitionsIntentService.this,NVLogger.LogLevel.ERROR,
                        TAG, "Error62 = " + e,0);
            }
        }
    }

    /**
     * Reads the whole private file as text and parses it as a JSON array. Lines are joined without
     * separators, which JSON tolerates because line breaks only occur between tokens. Every
     * failure, from a missing file to an Error, is logged and yields null, which onHandleIntent
     * treats as not ready yet and retries.
     */
    public JSONArray getFileDetails(String fileName) {
        JSONArray jsonArray = null;
        try {
            InputStream inputStream = openFileInput(fileName);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                String content = stringBuilder.toString();
                // An empty file gives an empty string, which does not parse as a JSONArray, so the
                // result is null and the caller keeps waiting.
                jsonArray = new JSONArray(content);
            }
        } catch (FileNotFoundException e) {
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error63 = " + e,0);
        } catch (IOException e) {
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error64 = " + e,0);
        } catch (JSONException e) {
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error65 = " + e,0);
        } catch (Exception e) {
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error66 = " + e,0);
        } catch (StackOverflowError soe) {
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error67 = " + soe,0);
        } catch (Throwable t) {
            NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                    TAG, "Error68 = " + t,0);

        }
        return jsonArray;
    }

    /**
     * Returns false only while a block window is running. That needs a stored event date under
     * nv_GeoTransactionalEventStoredDate, a positive value under nv_blockGeofencePushForHours, and
     * fewer elapsed minutes than that value. A missing key, a value of 0 or less, or a date that
     * fails to parse all allow the push.
     */
    public Boolean shouldSendGeofencePush() {

        String storedEventLastDate = prefsMgr.readP().
                getString("nv_GeoTransactionalEventStoredDate", "");

        NVLogger.nv_log(this,NVLogger.LogLevel.INFO,
                TAG, "EventStoredLastDate = " + storedEventLastDate,
                2);

        if (storedEventLastDate != null && !storedEventLastDate.isEmpty()
                && prefsMgr.readP().contains("nv_blockGeofencePushForHours")) {

            // The stored value is compared below against elapsed minutes, so it acts as a count of
            // minutes here.
            long blockMinutes = prefsMgr.readP().getLong("nv_blockGeofencePushForHours", 0);
            NVLogger.nv_log(this,NVLogger.LogLevel.INFO,
                    TAG, "Geo Push blocked for " + blockMinutes + " hrs.",0);

            if (blockMinutes > 0) {
                // The pattern is derived from the stored date text, and the current time is
                // formatted and re-parsed with that same pattern. The difference is therefore
                // measured at the pattern's precision; for example, a date-only pattern turns the
                // current time into midnight of today.
                String receivedDateFormat = DateUtils.checkDateFormat(storedEventLastDate);
                NVLogger.nv_log(this,NVLogger.LogLevel.INFO,
                        TAG, "Geo-DateFormat-Style = " + receivedDateFormat,0);
                try {
                    String currentDate;
                    long difference, minDiff;
                    Calendar cal = Calendar.getInstance();

                    SimpleDateFormat sdf = new SimpleDateFormat(receivedDateFormat, Locale.ENGLISH);
                    currentDate = sdf.format(cal.getTime());

                    Date fromDate;
                    Date toDate;

                    fromDate = sdf.parse(storedEventLastDate);
                    toDate = sdf.parse(currentDate);

                    difference = toDate.getTime() - fromDate.getTime();
                    // toMinutes truncates, so 119,999 ms counts as 1 minute.
                    minDiff = (TimeUnit.MILLISECONDS.toMinutes(difference));

                    NVLogger.nv_log(this,NVLogger.LogLevel.INFO,
                            TAG, "difference = " + difference + "     minDiff = " + minDiff,
                            2);

                    // Example: block 180 and 100 minutes elapsed: 100 < 180, so 80 minutes remain.
                    // Since 80 > 60, the log reports 80 / 60 = 1 hour(s) left of a 180 / 60 = 3
                    // hour(s) block, and false is returned.
                    if (minDiff >= blockMinutes) {
                        return true;
                    } else {
                        String timeUnit = " min(s)";
                        long durationLeft = blockMinutes - minDiff;
                        if (durationLeft > 60) {
                            timeUnit = " hour(s)";
                            durationLeft = durationLeft / 60;
                        }
                        NVLogger.nv_log(this,NVLogger.LogLevel.INFO,
                                TAG, "Geofence push has been stopped for " + (blockMinutes / 60)
                                        + " hour(s). It will be resumed in " + (durationLeft) + timeUnit,
                                1);
                        return false;
                    }
                } catch (ParseException e) {
                    NVLogger.nv_log(this,NVLogger.LogLevel.ERROR,
                            TAG, "Error69 = " + e,0);
                }
            }
        }
        // Reached when no block applies, or when parsing the dates fails, so the push is allowed.
        return true;
    }
}
