/*
 * Runs under WorkManager to turn one push payload, given as a JSON string input, into a posted
 * Android notification. doWork converts the JSON to a Bundle inside an Intent and copies its
 * fields through ParsePushData into instance fields. It then updates badge and receive-time
 * preferences, and either schedules a delayed re-delivery through AlarmManager or dispatches on
 * the push type. Standard, rich, carousel and sticky layouts are built here; other types go to
 * their own classes. Image downloads run in AsyncTasks whose main-thread callbacks post or re-post
 * later, reading the fields doWork filled.
 */
package com.welmetix.welmetix.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.R;
import com.welmetix.welmetix.api.SendStatsClass;
import com.welmetix.welmetix.badger.ShortcutBadger;
import com.welmetix.welmetix.center.NVPushAmplification;
import com.welmetix.welmetix.downloaders.BitmapImageTask;
import com.welmetix.welmetix.interfaces.BitmapAsyncResponse;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;
import com.welmetix.welmetix.push.crousel.CarouselPN;
import com.welmetix.welmetix.push.rate.RatingPN;
import com.welmetix.welmetix.push.rich.CustomRP1;
import com.welmetix.welmetix.push.timer.CustomTP;
import com.welmetix.welmetix.utilities.DateUtils;
import com.welmetix.welmetix.utilities.NVUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NVPushWorkManager extends Worker {

    private final String TAG = "NV-PWM";
    Context context;
    Intent payLoadIntent;
    JSONObject fcmPayload;
    /**
     * urlList holds the sticky icon URLs in slot order and is read by index in
     * sendStickyNotification; iconsList collects only the sticky bitmaps that downloaded.
     */
    ArrayList iconsList, urlList;
    /**
     * Filled by FetchDataFromUrl from URL positions 0 to 3, so bitmapN is always the image for
     * sticky slot N, or null when that slot had no image or failed.
     */
    private Bitmap bitmap1, bitmap2, bitmap3, bitmap4;

    /**
     * Each holds the extension of its icon URL, such as ".png" or ".jpg", and decides whether that
     * slot's icon is tinted.
     */
    private String icon1Type, icon2Type, icon3Type, icon4Type;

    int lineAfterIcon;
    /**
     * Scratch resource id shared by the get...FromFile methods; each call overwrites it, so it
     * holds only the last lookup.
     */
    private int checkValue;
    private int iconColorFilter, iconTextColor, logoIconColorFilter, iconTextVisibility, closeButtonColorFilter, iconTextSize;

    NotificationCompat.Builder mBuilder;
    Notification notification;
    /**
     * Fixed id for every sticky push, so posting a new sticky notification replaces the one
     * already shown instead of adding a second.
     */
    static int stickyNotificationID = 1123;
    private Bitmap iconLogo;
    private String logoType;
    NVUtils nvUtils;
    ParsePushData parsePushData;

    /**
     * These fields are set once in doWork from ParsePushData and read later by
     * generateNotification and by the async callbacks, which run after doWork has returned.
     */
    String nv_journeyInfo, channelDataStr, toneResource;
    Bitmap nv_appIcon;
    String btnTitleOne, btnTitleTwo, btnUrlOne, btnUrlTwo, summary, message,
            title, tag, nid = null, sid, bigURL, type, pushBigIcon, stats_url = null;
    long time = 0;
    int notiID = 0;
    JSONObject jsonLogs;
    NVPushBuilder nvBuilder;

    NotificationManager mNotificationManager;

    public NVPushWorkManager(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // A missing key gives null; then nothing is parsed or shown and the work still reports
            // success.
            String payLoadData = getInputData().getString("nv_fcm_payload");
            if (payLoadData != null) {
                // Malformed JSON throws JSONException, which reaches the outer catch and turns
                // into Result.failure.
                fcmPayload = new JSONObject(payLoadData);
                // The Bundle becomes the Intent extras read by every later step, so a key's Bundle
                // type follows its JSON type: {"notiID": 5} is stored with putInt and read back by
                // getInt, while {"notiID": "5"} is stored as a string and getInt then returns 0.
                Bundle bundle = convertJsonToBundle(fcmPayload);
                payLoadIntent = new Intent();
                payLoadIntent.putExtras(bundle);

                nvUtils = new NVUtils(context);
                nvBuilder = new NVPushBuilder();
                // ParsePushData reads the same Bundle; its getters supply the fields copied below,
                // and the Intent is used directly where a raw extra is needed.
                parsePushData = new ParsePushData(context, bundle);
                jsonLogs = new JSONObject();

                // initiate() has to succeed before any getter is used; when it returns false only
                // an error is logged and the work still succeeds.
                if (parsePushData.initiate()) {
                    nid = parsePushData.getPushNID();
                    sid = parsePushData.getSid();
                    time = parsePushData.getTime();
                    tag = parsePushData.getPushTag();
                    nv_journeyInfo = parsePushData.getJourneyInfo();
                    nv_appIcon = parsePushData.getAppIcon();
                    type = parsePushData.getPushType();
                    bigURL = parsePushData.getPushRichImage();
                    toneResource = parsePushData.getSoundResName();
                    summary = parsePushData.getSummary();
                    message = parsePushData.getMessage();
                    title = parsePushData.getTitle();
                    btnTitleOne = parsePushData.getBtnTitleOne();
                    btnUrlOne = parsePushData.getBtnTargetUrlOne();
                    btnTitleTwo = parsePushData.getBtnTitleTwo();
                    btnUrlTwo = parsePushData.getBtnTargetUrlTwo();
                    channelDataStr = parsePushData.getChannelData();
                    pushBigIcon = parsePushData.getPushBigIcon();

                    // Only a string value is parsed: "1" gives 1 and suppresses display. A numeric
                    // JSON value was stored with putInt, so getString returns null and the push
                    // counts as non-silent, as does a string that fails to parse.
                    int is_silent = 0;
                    try {
                        if (payLoadIntent.getExtras().getString("isSilent") != null) {
                            is_silent = Integer.parseInt(payLoadIntent.getExtras().getString("isSilent"));
                        }
                    } catch (Exception e) {
                        NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error51 = " + e, 0);
                    }

                    try {
                        jsonLogs.put("PUSH-NID", nid);
                        jsonLogs.put("Payload", nvUtils.formatIntentData(payLoadIntent.getExtras(), false));
                    } catch (Exception e) {
                        NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
                    }

                    // getInt returns 0 when the key is missing or not an int; this id is used only
                    // to cancel a posted copy in the delayed branch below.
                    try {
                        notiID = payLoadIntent.getExtras().getInt("notiID");
                    } catch (Exception e) {
                        NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
                    }

                    //Remove push if time is available
                    mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // A non-zero time reschedules this payload through AlarmManager. time is
                    // removed first so the rescheduled intent carries no delay. Any posted copy
                    // with this tag and id is then cancelled, and the push is shown only when
                    // the alarm fires.
                    if (time != 0) {
                        payLoadIntent.removeExtra("time");
                        showAfterSeconds(time, context, payLoadIntent);
                        try {
                            mNotificationManager.cancel(tag, notiID);
                        } catch (Exception e) {
                            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
                        }
                        return Result.success();
                    }

                    //Save Badge Count
                    final NVPreferenceManager nvPrefManager = new NVPreferenceManager(context);
                    // Set for each payload that parses and is not delayed, whether or not it is
                    // silent.
                    nvPrefManager.writeP("hitNotificationsApi", true);
                    final int badge_count = nvPrefManager.readP().getInt("badge_count", 0);
                    // The badge is incremented on every payload that parses, including silent
                    // ones; a delayed one counts when it is shown. The launcher badge below is set
                    // to this same new value.
                    nvPrefManager.writeP("badge_count", badge_count + 1);

                    if (nvPrefManager.readP().contains("nvLastPushRecTime")) {
                        nvPrefManager.deleteP("nvLastPushRecTime");
                    }
                    // The receive time is replaced with the value DateUtils returns, so it tracks
                    // the latest payload that reached this point.
                    nvPrefManager.writeP("nvLastPushRecTime", DateUtils.getDateWithAdditionalHrs(null));

                    try {
                        nvUtils.deleteStoredFile("nv_push_notifications.txt");
                    } catch (Exception e) {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
                    }

                    // The launcher badge update is posted to the main looper rather than run on
                    // this worker thread; the count is final so the Runnable can capture it.
                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ShortcutBadger.applyCount(context, badge_count + 1);
                            } catch (Exception e) {
                                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
                            }
                        }
                    });

                    try {
                        // Only a non-empty stats_url replaces the null default; sendStats also
                        // treats the literal string "null" as absent.
                        if (payLoadIntent.getExtras().containsKey("stats_url")) {
                            String statsUrl = payLoadIntent.getExtras().getString("stats_url");
                            if (statsUrl != null && !statsUrl.isEmpty()) {
                                stats_url = statsUrl;
                            }
                        }
                    } catch (Exception e) {
                        NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 0);
                    }

                    // Silent pushes and pushes without a nid stop here: no notification, no
                    // amplification record and no view stats.
                    if (is_silent == 0) {
                        if (nid != null && !nid.isEmpty()) {

                            // The nid is recorded for amplification before any notification is
                            // built, so it is stored even when building later fails.
                            new NVPushAmplification(context).storePushDataInPrefForAmplify(nid);

                            String actionParams = null;
                            try {
                                actionParams = payLoadIntent.getExtras().getString("actionParams");
                            } catch (Exception e) {
                                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error8 = " + e, 0);
                            }

                            // Dispatch by type string. Type "2" without a rich image URL falls
                            // back to standard; "6" and "3" share the carousel path, which
                            // receives the type to pass on; "4" only logs; an unlisted type shows
                            // nothing but still reaches sendStats. A null type is shown as
                            // standard.
                            if (type != null) {
                                switch (type) {
                                    case "1":
                                        generateNotification(context, payLoadIntent, null, nid, sid, actionParams); //null style for Standard Push
                                        break;
                                    case "2":
                                        if (bigURL != null && !bigURL.isEmpty()) {
                                            generateRichNotification(context, payLoadIntent, nid, sid, actionParams);
                                        } else {
                                            generateNotification(context, payLoadIntent, null, nid, sid, actionParams);
                                        }
                                        break;
                                    case "4":
                                        NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "PushGCM-Message: Modal Push currently not available..", 1);
                                        break;
                                    case "5":
                                        GifPN.getInstance(context).init(payLoadIntent, parsePushData);
                                        break;
                                    case "6":
                                    case "3":
                                        generateCarouselPush(context, payLoadIntent, type, parsePushData);
                                        break;
                                    case "8":
                                        new RatingPN(context, payLoadIntent).initiate();
                                        break;
                                    case "7":
                                        new CustomRP1(context).sendPush(payLoadIntent);
                                        break;
                                    case "11":
                                        showStickyPush();
                                        break;
                                    case "13":
                                        new CustomTP(context).sendPush(payLoadIntent);
                                        break;
                                }
                            } else {
                                generateNotification(context, payLoadIntent, null, nid, sid, actionParams); //null style for Standard Push
                            }

                            // View stats are sent right after dispatch, before any async image
                            // download or callback has posted its notification.
                            sendStats(context, nid, sid);

                        }
                    }
                } else {
                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error9 = Error in Parsing payload ", 0);
                }
            }
            return Result.success();
        } catch (Exception e) {
            return Result.failure();
        }
    }

    /**
     * With a usable push-specific URL the seven-argument constructor carries it; otherwise the
     * six-argument one is used. Both report a "views" event for this nid and sid.
     */
    private void sendStats(Context context, String nid, String sid) {
        if (stats_url != null && !stats_url.isEmpty() && !stats_url.equals("null")) {
            new SendStatsClass(context, nid, sid, "views", "", "", stats_url).sendStats();
        } else {
            new SendStatsClass(context, nid, sid, "views", "", "").sendStats();
        }
    }

    //Show Push after X seconds
    private void showAfterSeconds(long delaySeconds, Context context, Intent notificationIntent) {
        // setClass redirects the same Intent, extras included but without time, to
        // DelayedPushReceiver, so the alarm delivers the payload back as a broadcast.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        notificationIntent.setClass(context, DelayedPushReceiver.class);
        // The request code is the current time cast to int, so pushes scheduled in different
        // milliseconds get separate PendingIntents instead of one replacing another's extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Calendar alarmStartTime = Calendar.getInstance();
        alarmStartTime.set(Calendar.HOUR_OF_DAY, 12);
        alarmStartTime.set(Calendar.MINUTE, 0);
        alarmStartTime.set(Calendar.SECOND, 0);
        if (alarmManager != null) {
            // For example, delaySeconds = 30 fires at now + 30000 ms. The calendar built
            // above is not used for the trigger time.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (delaySeconds * 1000), pendingIntent);
        }
    }

    // Receives the alarm of a delayed push and hands its payload, now without the delay, to the
    // SDK as a push just arrived.
    public static class DelayedPushReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            WelmeTixApiCore.getInstance(context.getApplicationContext()).getNV_FCMPayload(intent);
        }
    }

    //For Standard Push
    public void generateNotification(Context context, Intent notificationIntent, NotificationCompat.Style notificationStyle, String nid, String sid, String actionParams) {
        // Builds and posts a notification from the fields doWork filled. A non-null
        // notificationStyle replaces the default BigTextStyle, which is how rich pushes reuse this
        // method. The first post carries the app icon as large icon; a second post from the main
        // looper, or from iconImageAsync, swaps in the pushBigIcon image under the same tag and
        // id, so it replaces the first.
        try {
            NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "Going for Standard Push", 1);

            NVPushBuilder nvBuilder = new NVPushBuilder();
            // This value is only handed to iconImageAsync; the posts themselves are keyed by nid.
            int notiId = (int) System.currentTimeMillis();
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The channel is picked from the payload's channel data; every later setting goes onto
            // the builder returned here.
            mBuilder = nvBuilder.getChannel(context, channelDataStr, "");   //getChannel Based on channel_name
            // setOnlyAlertOnce(true) keeps the later re-posts that only change the large icon from
            // sounding or vibrating again while the first post is still showing.
            mBuilder.setContentTitle(title)
                    .setContentText(message)
                    .setLargeIcon(nv_appIcon)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setOnlyAlertOnce(true);

            if (summary != null && !summary.isEmpty()) {
                mBuilder.setSubText(summary);
            }

            Boolean set_custom_push_notification_icon = false;
            // Small icon lookup order: a string resource nv_monoImageName naming a drawable, then
            // the drawable sm_push_logo. If neither resolves, this method sets no small icon.
            int nvMonoImageName = context.getResources().getIdentifier("nv_monoImageName", "string", context.getPackageName());
            if (nvMonoImageName != 0) {
                String monoImageName = context.getString(nvMonoImageName);
                int monoImageResourceId = context.getResources().getIdentifier(monoImageName, "drawable", context.getPackageName());
                if (monoImageResourceId != 0) {
                    mBuilder.setSmallIcon(monoImageResourceId);
                } else {
                    set_custom_push_notification_icon = true; //if developer has provide nv_monoImage but forget to paste it in drawable
                }
            } else {
                set_custom_push_notification_icon = true; //if developers forgot the nv_monoImage
            }

            if (set_custom_push_notification_icon == true) { //Show our Default icon if above conditions fulfill
                int smallLogoIconByDeveloper = context.getResources().getIdentifier("sm_push_logo", "drawable", context.getPackageName());
                if (smallLogoIconByDeveloper != 0) {
                    mBuilder.setSmallIcon(smallLogoIconByDeveloper);
                }
            }

            // The accent color comes from the color resource push_small_icon_background; a missing
            // resource or a failing getColor gives the fixed default.
            int smallLogoIconBackground = context.getResources().getIdentifier("push_small_icon_background", "color", context.getPackageName());
            if (smallLogoIconBackground == 0) {
                mBuilder.setColor(Color.parseColor("#a03844"));
            } else {
                try {
                    int smallLogoIconBackgroundToSet = context.getResources().getColor(smallLogoIconBackground);
                    mBuilder.setColor(smallLogoIconBackgroundToSet);    //set the background color of small icon
                } catch (Exception e) {
                    mBuilder.setColor(Color.parseColor("#a03844"));
                }
            }

            // The returned builder is kept, so every later call acts on what getVibration hands
            // back.
            mBuilder = nvBuilder.getVibration(context, mBuilder, notificationIntent.getExtras());

            //set custom sound
            Uri alarmSound = nvBuilder.getRingtone(context, toneResource);
            mBuilder.setSound(alarmSound);
            notification = mBuilder.build();

            //send Callback Clicked Stats
            PendingIntent pendingIntent = parsePushData.getPushAction("default", true);
            mBuilder.setContentIntent(pendingIntent);

            // A button is added only when both its title and target URL are non-empty; button one
            // is added before button two, so their order on screen follows that.
            if (!btnTitleOne.equals("") && !btnUrlOne.equals("")) {
                PendingIntent actionIntent1 = parsePushData.getPushAction("button1", true);
                mBuilder.addAction(0, btnTitleOne, actionIntent1);
            }

            if (!btnTitleTwo.equals("") && !btnUrlTwo.equals("")) {
                PendingIntent actionIntent2 = parsePushData.getPushAction("button2", true);
                mBuilder.addAction(0, btnTitleTwo, actionIntent2);
            }

            if (notificationStyle != null) {
                mBuilder.setStyle(notificationStyle);   //null style for Standard Push
            }

            notification = mBuilder.build();

            // With a non-empty tag the pair (tag, nid) keys the post, otherwise nid alone. nid has
            // to parse as an int, e.g. "1054" gives id 1054; a non-numeric nid throws
            // NumberFormatException, which the last catch of this method logs, and nothing is
            // posted.
            if (tag != null && !(tag.equals("")) && !tag.isEmpty()) {
                mNotificationManager.notify(tag, Integer.parseInt(nid), notification);
            } else {
                mNotificationManager.notify(Integer.parseInt(nid), notification);
            }

            final int finalNotiId = notiId;
            try {
                // The large-icon step runs from the main looper, where AsyncTask.execute is meant
                // to be called; each branch re-posts under the same key so the first post is
                // updated in place.
                Handler mainHandler = new Handler(context.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Boolean setAppIcon = false; //if pushBigIcon is Null or pushBigIcon is not Valid or pushBigIcon is valid but not able to Download
                        // Three outcomes: a value ending in .jpg, .jpeg or .png is downloaded as a
                        // URL; otherwise a drawable of that name is decoded; otherwise, or when
                        // the value is empty, the app icon is set again. For example
                        // "promo_banner" uses a drawable of that name, while a value ending in
                        // ".png" goes to iconImageAsync.
                        if (!pushBigIcon.equals("")) {
                            String bigIconName = pushBigIcon;
                            int largeLogoIcon = context.getResources().getIdentifier(bigIconName, "drawable", context.getPackageName());
                            if (bigIconName.endsWith(".jpg") || bigIconName.endsWith(".jpeg") || bigIconName.endsWith(".png")) {
                                new iconImageAsync(mBuilder, mNotificationManager, finalNotiId).execute(pushBigIcon);

                            } else {    //Display Bitmap from drawable
                                if (largeLogoIcon != 0) {
                                    Bitmap bm = BitmapFactory.decodeResource(context.getResources(), largeLogoIcon);
                                    mBuilder.setLargeIcon(bm);
                                    notification = mBuilder.build();

                                    if (tag != null && !(tag.equals("")) && !tag.isEmpty()) {
                                        mNotificationManager.notify(tag, Integer.parseInt(nid), notification);
                                    } else {
                                        mNotificationManager.notify(Integer.parseInt(nid), notification);
                                    }

                                } else {
                                    setAppIcon = true;
                                    NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "\"icon\" key not found in Payload. So, AppIcon will be displayed.", 0, jsonLogs);
                                }
                            }

                        } else {
                            setAppIcon = true;
                            NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Value in \"icon\" key is not a URL nor Drawable. So, AppIcon will be displayed.", 0, jsonLogs);
                        }

                        // The app-icon case still rebuilds and re-posts so all three outcomes end
                        // with the same key being updated.
                        if (setAppIcon.equals(true)) {    //display App icon as default icon will be set at the creation of Push
                            mBuilder.setLargeIcon(nv_appIcon);
                            notification = mBuilder.build();

                            if (tag != null && !(tag.equals("")) && !tag.isEmpty()) {
                                mNotificationManager.notify(tag, Integer.parseInt(nid), notification);
                            } else {
                                mNotificationManager.notify(Integer.parseInt(nid), notification);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error10 = " + e, 0);
            }
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error11 = " + e, 0);
        }
    }

    /**
     * Wraps the push in a BigPictureStyle whose summary is the intent's message, then shows it
     * through generateNotification. The picture is the file saved by the carousel flow when
     * bigImgBitmap is present; otherwise it is downloaded from the bigUrl extra by BigStyleAsync,
     * whose callback finishes the post.
     */
    private void generateRichNotification(Context mContext, Intent notificationIntent, String nid, String sid, String actionParams) {
        String message = notificationIntent.getStringExtra("message");
        notificationIntent.getStringExtra("summary");

        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        if (message != null && !message.isEmpty()) {
            bigPictureStyle.setSummaryText("" + message);
        }

        if (notificationIntent.hasExtra("bigImgBitmap")) {
            String bigImgName = notificationIntent.getStringExtra("bigImgBitmap");

            // The carousel path sets bigImgBitmap when exactly one image was saved, and stored it
            // under CrouselFolder, the same folder read here.
            Bitmap savedBigImgBitmap = nvUtils.loadBitmapFromInternalStorage(bigImgName, "CrouselFolder");
            bigPictureStyle.bigPicture(savedBigImgBitmap);

            generateNotification(mContext, notificationIntent, bigPictureStyle, nid, sid, actionParams);
        } else {
            String bigURL = notificationIntent.getStringExtra("bigUrl");
            // This returns at once; the notification is posted only when the download finishes.
            new BigStyleAsync(bigPictureStyle, mContext, notificationIntent, nid, sid, actionParams).execute(bigURL);
        }
    }

    //Download Big image and set Style-- Async Task-- == Download Bitmap for RichPush
    public class BigStyleAsync extends AsyncTask<String, Void, Bitmap> {

        /**
         * Holds everything onPostExecute needs to call generateNotification on the main thread
         * after the download.
         */
        NotificationCompat.BigPictureStyle notiStyle;
        Context context;
        Intent intent;
        String nid, sid, actionParamsArray;

        public BigStyleAsync(NotificationCompat.BigPictureStyle notiStyle, Context context, Intent intent, String nid, String sid, String actionParamsArray) {

            this.notiStyle = notiStyle;
            this.context = context;
            this.intent = intent;
            this.nid = nid;
            this.sid = sid;
            this.actionParamsArray = actionParamsArray;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap;
            try {
                InputStream in = new java.net.URL(params[0]).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                bitmap = null;
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error14 = " + e, 0, jsonLogs);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // A missing picture falls back to the standard layout, so a rich push is still shown
            // when its image fails.
            if (result != null) {
                notiStyle.bigPicture(result);
                generateNotification(context, intent, notiStyle, nid, sid, actionParamsArray);
            } else {
                NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "RichImage is not downloaded. So, displayed as Standard.", 0, jsonLogs);
                generateNotification(context, intent, null, nid, sid, actionParamsArray); //display standard notification
            }
        }
    }


    /**
     * Prepares a carousel: clears this nid's saved files, fills slot 0 of the icon array, then
     * parses the "crousel" extra and hands its image list to downloadCrouselImagesFromUrl. An
     * empty, missing or unparsable list shows the push as standard instead.
     */
    public void generateCarouselPush(Context mContext, Intent notificationIntent, String type, ParsePushData parsePushData) {
        // Only slot 0 is written here; the array is passed on so the icon is saved alongside the
        // carousel images.
        Bitmap[] nv_crouselIconBitmap = new Bitmap[9999]; //assign large array size

        // The intent's nid overwrites the field so the file names and every later callback use the
        // same value.
        if (notificationIntent.hasExtra("nid")) {
            nid = notificationIntent.getStringExtra("nid");
        }

        // With nid "42" the files are crousel_file_custom_42.txt and crousel_file_icon_42.txt;
        // deleting them first makes a repeated nid start from empty files.
        String nv_crouselFileName = "crousel_file_custom_" + nid + ".txt";
        String nv_crouselIconFileName = "crousel_file_icon_" + nid + ".txt";

        try {
            nvUtils.deleteStoredFile(nv_crouselFileName);
            nvUtils.deleteStoredFile(nv_crouselIconFileName);
        } catch (Exception e) {
            NVLogger.nv_log(mContext, NVLogger.LogLevel.ERROR, TAG, "Error15 = " + e, 0);
        }

        Boolean setAppIcon = false; //if pushBigIcon is Null or pushBigIcon is not Valid or pushBigIcon is valid but not able to Download
        if (notificationIntent.hasExtra("icon")) {
            String icon = notificationIntent.getExtras().getString("icon");
            // getIdentifier returns 0 when no drawable has this name, which sends a non-URL value
            // to the app-icon case below.
            int icon_res = mContext.getResources().getIdentifier(icon, "drawable", mContext.getPackageName()); //check if value in icon is Local or a Url
            if (icon != null && !icon.isEmpty()) {
                if (icon.endsWith(".jpg") || icon.endsWith(".jpeg") || icon.endsWith(".png")) {
                    // The icon download finishes later; its callback stores the bitmap, or the app
                    // icon when the result is null, into slot 0.
                    BitmapImageTask bitmapImageTask = new BitmapImageTask(new BitmapAsyncResponse() {
                        @Override
                        public void processFinish(Bitmap bitmap) {
                            try {
                                if (bitmap == null) {
                                    NVLogger.nv_log(mContext, NVLogger.LogLevel.INFO, TAG, "Crousel-\"icon\" not downloaded. So AppIcon is displayed.", 0, jsonLogs);
                                    nv_crouselIconBitmap[0] = nv_appIcon;
                                } else {
                                    nv_crouselIconBitmap[0] = bitmap;
                                }
                            } catch (Exception e) {
                                NVLogger.nv_log(mContext, NVLogger.LogLevel.ERROR, TAG, "Error16 = " + e, 0, jsonLogs);
                                nv_crouselIconBitmap[0] = nv_appIcon;
                            }
                        }
                    });

                    bitmapImageTask.execute(icon);
                } else {
                    if (icon_res != 0) {
                        nv_crouselIconBitmap[0] = BitmapFactory.decodeResource(mContext.getResources(), icon_res);

                    } else {
                        setAppIcon = true;
                        NVLogger.nv_log(mContext, NVLogger.LogLevel.INFO, TAG, "Value in Crousel-\"icon\" key is not URL or Drawable. So AppIcon is displayed.", 0, jsonLogs);
                    }
                }
            } else {
                setAppIcon = true;
                NVLogger.nv_log(mContext, NVLogger.LogLevel.INFO, TAG, "Crousel-\"icon\" key is Null/Empty. So AppIcon is displayed.", 0, jsonLogs);
            }

        } else {
            setAppIcon = true;
            NVLogger.nv_log(mContext, NVLogger.LogLevel.INFO, TAG, "Crousel-\"icon\" key is not found in Payload. So AppIcon is displayed.", 0, jsonLogs);
        }

        // Every case that found no usable icon ends here, so slot 0 holds the app icon for them.
        if (setAppIcon.equals(true)) {
            try {
                nv_crouselIconBitmap[0] = nv_appIcon;
            } catch (Exception e) {
                NVLogger.nv_log(mContext, NVLogger.LogLevel.ERROR, TAG, "Error17 = " + e, 0);
            }
        }

        String actionParamArray = null;
        String sid = null;
        try {
            actionParamArray = notificationIntent.getExtras().getString("actionParams");
        } catch (Exception e) {
            NVLogger.nv_log(mContext, NVLogger.LogLevel.ERROR, TAG, "Error18 = " + e, 0);
        }

        try {
            sid = notificationIntent.getExtras().getString("sid");
        } catch (Exception e) {
            NVLogger.nv_log(mContext, NVLogger.LogLevel.ERROR, TAG, "Error19 = " + e, 0);
        }

        // The extra is a JSON array in string form; each element is an object whose "d" field is
        // an image URL, read later by CrousalBitmapImageTask.
        String imgUrls = notificationIntent.getExtras().getString("crousel");
        if (imgUrls != null && !imgUrls.isEmpty()) {
            try {
                JSONArray imgArray = new JSONArray(imgUrls);
                if (imgArray.length() > 0) {    //Carousel is having Array
                    downloadCrouselImagesFromUrl(imgArray, nv_crouselFileName, sid, actionParamArray, notificationIntent, nv_crouselIconBitmap, nv_crouselIconFileName, type);
                } else {
                    NVLogger.nv_log(mContext, NVLogger.LogLevel.INFO, TAG, "Crousel key is not having array. So, displayed as Standard.", 0, jsonLogs);
                    setCrouselAsStandard(notificationIntent, nid, sid, actionParamArray);
                }
            } catch (JSONException e) {
                NVLogger.nv_log(mContext, NVLogger.LogLevel.ERROR, TAG, "Error20 = " + e, 0, jsonLogs);
                setCrouselAsStandard(notificationIntent, nid, sid, actionParamArray);
            }
        } else {
            NVLogger.nv_log(mContext, NVLogger.LogLevel.INFO, TAG, "Crousel key is Null/Empty. So, displayed as Standard.", 0, jsonLogs);
            setCrouselAsStandard(notificationIntent, nid, sid, actionParamArray);
        }

    }

    //Show the carousel push as a standard push
    private void setCrouselAsStandard(Intent notificationIntent, String nid, String sid, String actionParamArray) {
        generateNotification(context, notificationIntent, null, nid, sid, actionParamArray);  //Set standard Push(null style)
    }

    //Download Image and Save them in file--
    private void downloadCrouselImagesFromUrl(JSONArray imgUrls, String nv_crouselFileName, String sid, String actionParamsArray,
                                              Intent notificationIntent, Bitmap[] nv_crouselIconBitmap, String nv_crouselIconFileName, String type) {
        // Downloads all carousel images, saves them with the icon through nvUtils, then reads back
        // the saved-image file and picks the layout by its entry count: none gives standard, one
        // becomes a rich push through the bigImgBitmap extra, two or more build a CarouselPN. For
        // example, a three-URL list whose saved file lists two entries shows a carousel; one entry
        // shows a rich push.
        try {
            CrousalBitmapImageTask crousalBitmapImageTask = new CrousalBitmapImageTask(new PushIntentService.CrousalBitmapAsyncResponse() {
                @Override
                public void processFinish(Bitmap[] bitmapArray) {
                    Boolean isSaved = nvUtils.saveBitmapToInternalStorage(bitmapArray, nid, imgUrls, nv_crouselFileName, nv_crouselIconBitmap, nv_crouselIconFileName, "CrouselFolder", type);
                    if (isSaved) {
                        JSONArray crouselSavedImageArray = nvUtils.openFile(context, nv_crouselFileName, 1);
                        JSONArray crousalSavedIconArray = nvUtils.openFile(context, nv_crouselIconFileName, 1);
                        if (crouselSavedImageArray != null) {
                            NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "crouselSavedImageArray = " + crouselSavedImageArray.length(), 2);

                            if (crouselSavedImageArray.length() == 0) {
                                NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "Crousel will be display as Standard, no image is found.", 0, jsonLogs);
                            } else if (crouselSavedImageArray.length() == 1) {
                                try {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "Crousel will be display as Rich, only 1 image is downloaded.", 0, jsonLogs);
                                    JSONObject jb = crouselSavedImageArray.getJSONObject(0);
                                    String nv_bigImgBitmap = jb.getString("imageName");
                                    notificationIntent.putExtra("bigImgBitmap", nv_bigImgBitmap);
                                    generateRichNotification(context, notificationIntent, nid, sid, actionParamsArray);
                                    return;
                                } catch (JSONException e) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error21 = " + e, 0, jsonLogs);
                                }

                            } else {
                                if (crouselSavedImageArray.length() > 1) {
                                    new CarouselPN(context, notificationIntent, crouselSavedImageArray, actionParamsArray, crousalSavedIconArray, parsePushData);
                                }
                                return;
                            }
                        } else {
                            NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "Crousel will be display as Standard, no image is found..", 0, jsonLogs);
                        }
                    } else {
                        NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "Crousel will be display as Standard, no image is found...", 0, jsonLogs);
                    }
                    // Reached when saving reports false, the saved list is missing or empty, or
                    // the single-image case hits a JSON error; each successful layout returns
                    // before this line.
                    setCrouselAsStandard(notificationIntent, nid, sid, actionParamsArray);
                }
            }, imgUrls.length(), context);

            // Running on the thread pool keeps this download from waiting behind tasks started
            // with execute(), which share one serial executor.
            crousalBitmapImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgUrls);
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "Error22 = " + e, 0);
        }
    }

    // Download Image from Url
    public class CrousalBitmapImageTask extends AsyncTask<JSONArray, Void, Bitmap[]> {  //Params,progress,Result

        Bitmap[] bmImage;
        Context context;
        /**
         * Set from the URL list length so bmImage has exactly one slot per carousel entry and
         * index i always matches entry i.
         */
        int bitmapImgSize;
        public PushIntentService.CrousalBitmapAsyncResponse delegate = null;

        public CrousalBitmapImageTask(PushIntentService.CrousalBitmapAsyncResponse delegate, int bitmapImgSize, Context context) {
            this.delegate = delegate;
            this.bitmapImgSize = bitmapImgSize;
            this.context = context;
        }

        @Override
        protected Bitmap[] doInBackground(JSONArray... params) {

            // The array has one slot per carousel entry. Slots whose "d" URL is empty or fails to
            // download or decode stay null.
            bmImage = new Bitmap[bitmapImgSize];
            try {
                JSONArray imgJSONArray = params[0];
                if (imgJSONArray.length() > 0) {
                    for (int i = 0; i < imgJSONArray.length(); i++) {
                        JSONObject j = imgJSONArray.getJSONObject(i);
                        try {
                            String url = j.getString("d");
                            if (url != null && !url.isEmpty()) {
                                InputStream in = new java.net.URL(url).openStream();
                                bmImage[i] = BitmapFactory.decodeStream(in);
                                in.close();
                            }
                        } catch (Exception e) {
                            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error23 = " + e, 0, jsonLogs);
                        }
                    }
                }
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error24 = " + e, 0, jsonLogs);
            }
            return bmImage;
        }

        @Override
        protected void onPostExecute(Bitmap[] result) {
            NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "Crousel Images downloaded..", 2);
            // Runs on the main thread and hands the whole array, null slots included, to the
            // callback in downloadCrouselImagesFromUrl.
            delegate.processFinish(result);
        }
    }


    /**
     * Starts the sticky push: a logo download when a big icon URL is present, then the icon
     * downloads, whose completion builds and posts the notification. Both tasks use execute(),
     * which runs AsyncTasks one after another on a shared serial executor, so the logo download
     * ends before the icon downloads begin and iconLogo is already set when sendStickyNotification
     * reads it.
     */
    public void showStickyPush() {
        String logoUrl = parsePushData.getPushBigIcon();

        if (logoUrl != null && !logoUrl.equals("")) {
            new DowmloadLogo(logoUrl).execute();
        }

        ArrayList stickyURLList = parsePushData.getStickyUrlList();
        // Kept in the field because sendStickyNotification reads it by index to decide which icon
        // slots to fill.
        urlList = stickyURLList;
        if (stickyURLList != null && stickyURLList.size() > 0) {
            new FetchDataFromUrl(null, urlList).execute();
        } else {
            // Without a URL list no sticky notification is posted.
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error25 = Error in icons List", 0);
        }
    }

    private class FetchDataFromUrl extends AsyncTask<Void, Void, ArrayList> {

        int delay = 10;
        HttpURLConnection connection = null;
        ArrayList urlList;
        int urlLength;
        Intent autoSliderIntent;

        FetchDataFromUrl(Intent intent, ArrayList urlList) {
            this.urlList = urlList;
            this.autoSliderIntent = intent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            NVLogger.nv_log(NVLogger.LogLevel.DEBUG, TAG, "Please wait while Download images from Url", 0);
            urlLength = urlList.size();
        }

        @Override
        protected ArrayList doInBackground(Void... voids) {
            // iconsList gets only the bitmaps that downloaded, so its positions need not match
            // urlList; the layout uses the bitmap1 to bitmap4 fields, which follow URL positions.
            iconsList = new ArrayList();

            for (int i = 0; i < urlLength; i++) {
                String urlValue = urlList.get(i).toString();

                Bitmap bitmap = null;
                // A "noImage" entry leaves that slot's bitmap and type fields untouched, so the
                // slot stays empty.
                if (!urlValue.equals("noImage")) {
                    NVUtils nvUtils = new NVUtils(context);
                    URL imgUrl = nvUtils.stringToURL(urlValue);
                    try {
                        connection = (HttpURLConnection) imgUrl.openConnection();
                        connection.connect();
                        InputStream inputStream = connection.getInputStream();
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                        bitmap = BitmapFactory.decodeStream(bufferedInputStream);
                        bufferedInputStream.close();
                        connection.disconnect();
                        // The text from the last dot decides tinting later: a URL ending in
                        // home.PNG gives ".PNG" and the icon is tinted, one ending in home.jpg
                        // gives ".jpg" and it is shown as downloaded.
                        String iconType = urlValue.substring(urlValue.lastIndexOf("."));    //.jpg
                        // Only positions 0 to 3 fill slot fields; a fifth URL is still downloaded
                        // but only enters iconsList.
                        if (i == 0) {
                            bitmap1 = bitmap;
                            icon1Type = iconType;
                        }
                        if (i == 1) {
                            bitmap2 = bitmap;
                            icon2Type = iconType;
                        }
                        if (i == 2) {
                            bitmap3 = bitmap;
                            icon3Type = iconType;
                        }
                        if (i == 3) {
                            bitmap4 = bitmap;
                            icon4Type = iconType;
                        }
                        iconsList.add(bitmap);
                    } catch (IOException e) {
                        NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error27 = " + e, 0);
                    }
                }
            }
            return iconsList;
        }

        @Override
        protected void onPostExecute(ArrayList arrayList) {
            super.onPostExecute(arrayList);
            NVLogger.nv_log(NVLogger.LogLevel.DEBUG, TAG, "Images Download From Server Successfully", 0);

            // Runs on the main thread once the loop is done, whether or not any icon downloaded.
            sendStickyNotification(arrayList);
        }
    }


    /**
     * Fills the nv_sticky_push_layout RemoteViews with the logo, four icon slots with click
     * actions image1 to image4, optional labels and a close button, then posts it as an ongoing
     * low-priority notification under stickyNotificationID. urlList is read at positions 0 to 3,
     * so it needs at least four entries, with "noImage" marking an empty slot.
     */
    private void sendStickyNotification(ArrayList arrayList) {
        String text1 = parsePushData.getStickyText1();
        String text2 = parsePushData.getStickyText2();
        String text3 = parsePushData.getStickyText3();
        String text4 = parsePushData.getStickyText4();

        RemoteViews smallView = new RemoteViews(context.getPackageName(), R.layout.nv_sticky_push_layout);
        // mainPushLayout is hidden for this push type, leaving only the sticky row visible.
        smallView.setViewVisibility(R.id.mainPushLayout, View.GONE);

        Bitmap logoBitmap = null;
        if (iconLogo != null) {
            try {
                // Only a PNG logo is tinted, using nvStickyLogoColorFilter; other types are shown
                // as downloaded. logoType is set by DowmloadLogo together with iconLogo.
                if (logoType.equals(".png") || logoType.equals(".PNG")) {
                    Integer iconLogoColorToSet = getLogoColorFromFile();
                    logoBitmap = changeBitmapColor(iconLogo, iconLogoColorToSet);
                    smallView.setImageViewBitmap(R.id.logoIcon, logoBitmap);
                } else {
                    smallView.setImageViewBitmap(R.id.logoIcon, iconLogo);
                }
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error28 = " + e, 0);
            }
        }

        Bitmap iconsBitmap = null;
        // Each slot repeats the same steps: tint a PNG with the icons color, else use the bitmap
        // as is, then attach that slot's click action. A failure in one step is logged and does
        // not stop the others.
        if (!((String) urlList.get(0)).equals("noImage")) {
            try {
                if (icon1Type.equals(".png") || icon1Type.equals(".PNG")) {
                    Integer iconsColorToSet = getIconsColorFromFile();
                    iconsBitmap = changeBitmapColor(bitmap1, iconsColorToSet);
                    smallView.setImageViewBitmap(R.id.iconOneI, iconsBitmap);
                } else {
                    smallView.setImageViewBitmap(R.id.iconOneI, bitmap1);
                }
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error29 = " + e, 0);
            }
            try {
                PendingIntent stickyItemPending = parsePushData.getPushAction("image1", false);
                smallView.setOnClickPendingIntent(R.id.layoutOne, stickyItemPending);
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error30 = " + e, 0);
            }
        } else {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Image url for Icon 1 is empty!!", 0);
        }

        if (!((String) urlList.get(1)).equals("noImage")) {
            try {
                if (icon2Type.equals(".png") || icon2Type.equals(".PNG")) {
                    Integer iconsColorToSet = getIconsColorFromFile();
                    iconsBitmap = changeBitmapColor(bitmap2, iconsColorToSet);
                    smallView.setImageViewBitmap(R.id.iconTwoI, iconsBitmap);
                } else {
                    smallView.setImageViewBitmap(R.id.iconTwoI, bitmap2);
                }
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error31 = " + e, 0);
            }
            try {
                PendingIntent stickyItemPending = parsePushData.getPushAction("image2", false);
                smallView.setOnClickPendingIntent(R.id.layoutTwo, stickyItemPending);
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error32 = " + e, 0);
            }
        }
        if (!((String) urlList.get(2)).equals("noImage")) {
            try {
                if (icon3Type.equals(".png") || icon3Type.equals(".PNG")) {
                    Integer iconsColorToSet = getIconsColorFromFile();
                    iconsBitmap = changeBitmapColor(bitmap3, iconsColorToSet);
                    smallView.setImageViewBitmap(R.id.iconThreeI, iconsBitmap);
                } else {
                    smallView.setImageViewBitmap(R.id.iconThreeI, bitmap3);
                }
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error33 = " + e, 0);
            }
            try {
                PendingIntent stickyItemPending = parsePushData.getPushAction("image3", false);
                smallView.setOnClickPendingIntent(R.id.layoutThree, stickyItemPending);
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error34 = " + e, 0);
            }
        }
        if (!((String) urlList.get(3)).equals("noImage")) {
            try {
                if (icon4Type.equals(".png") || icon4Type.equals(".PNG")) {
                    Integer iconsColorToSet = getIconsColorFromFile();
                    iconsBitmap = changeBitmapColor(bitmap4, iconsColorToSet);
                    smallView.setImageViewBitmap(R.id.iconFourI, iconsBitmap);
                } else {
                    smallView.setImageViewBitmap(R.id.iconFourI, bitmap4);
                }
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error35 = " + e, 0);
            }
            try {
                PendingIntent stickyItemPending = parsePushData.getPushAction("image4", false);
                smallView.setOnClickPendingIntent(R.id.layoutFour, stickyItemPending);
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error36 = " + e, 0);
            }
        }

        try {
            // isIconTextVisible is an optional integer resource; without it the labels are
            // visible. Any positive value shows them, while 0 or a negative value hides all four.
            int visibleIcon = context.getResources().getIdentifier("isIconTextVisible", "integer", context.getPackageName());
            if (visibleIcon != 0) {
                iconTextVisibility = context.getResources().getInteger(visibleIcon);
            } else {
                iconTextVisibility = 1; //visible
            }
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error37 = " + e, 0);
        }

        if (iconTextVisibility == 1 || iconTextVisibility > 0) { //If text is visible then show data
            smallView.setTextViewText(R.id.tv1, text1);
            // Size and color are looked up again for each label. The size is in sp: a resource
            // value of 12 gives 12sp, while 20 lies outside 6 to 14 and becomes 10sp.
            smallView.setTextViewTextSize(R.id.tv1, TypedValue.COMPLEX_UNIT_SP, getTextSizeFromFile().intValue());   //int to float
            smallView.setTextColor(R.id.tv1, getIconTextColorFromFile());

            smallView.setTextViewText(R.id.tv2, text2);
            smallView.setTextViewTextSize(R.id.tv2, TypedValue.COMPLEX_UNIT_SP, getTextSizeFromFile().intValue());
            smallView.setTextColor(R.id.tv2, getIconTextColorFromFile());

            smallView.setTextViewText(R.id.tv3, text3);
            smallView.setTextViewTextSize(R.id.tv3, TypedValue.COMPLEX_UNIT_SP, getTextSizeFromFile().intValue());
            smallView.setTextColor(R.id.tv3, getIconTextColorFromFile());

            smallView.setTextViewText(R.id.tv4, text4);
            smallView.setTextViewTextSize(R.id.tv4, TypedValue.COMPLEX_UNIT_SP, getTextSizeFromFile().intValue());
            smallView.setTextColor(R.id.tv4, getIconTextColorFromFile());
        } else { //If text is not visible then hide data
            smallView.setViewVisibility(R.id.tv1, View.GONE);
            smallView.setViewVisibility(R.id.tv2, View.GONE);
            smallView.setViewVisibility(R.id.tv3, View.GONE);
            smallView.setViewVisibility(R.id.tv4, View.GONE);
        }

        // An empty label is hidden even when labels are enabled, so its slot shows only the icon.
        if (text1.equals("")) {
            smallView.setViewVisibility(R.id.tv1, View.GONE);
        }
        if (text2.equals("")) {
            smallView.setViewVisibility(R.id.tv2, View.GONE);
        }
        if (text3.equals("")) {
            smallView.setViewVisibility(R.id.tv3, View.GONE);
        }
        if (text4.equals("")) {
            smallView.setViewVisibility(R.id.tv4, View.GONE);
        }

        try {
            int visibleLine = context.getResources().getIdentifier("isLineVisibleAfterIcon", "integer", context.getPackageName());
            if (visibleLine != 0) {
                lineAfterIcon = context.getResources().getInteger(visibleLine);
            } else {
                lineAfterIcon = 0; //hides the line
            }
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error38 = " + e, 0);
        }

        String icon1Url = parsePushData.getStickyIconUrl1();
        String icon2Url = parsePushData.getStickyIconUrl2();
        String icon3Url = parsePushData.getStickyIconUrl3();
        String icon4Url = parsePushData.getStickyIconUrl4();

        // A slot is hidden when its bitmap is null, meaning no image, "noImage" or a failed
        // download, or when ParsePushData gives an empty icon URL for it.
        if (bitmap1 == null || icon1Url.equals("")) {
            smallView.setViewVisibility(R.id.layoutOne, View.GONE);
        }
        if (bitmap2 == null || icon2Url.equals("")) {
            smallView.setViewVisibility(R.id.layoutTwo, View.GONE);
        }
        if (bitmap3 == null || icon3Url.equals("")) {
            smallView.setViewVisibility(R.id.layoutThree, View.GONE);
        }
        if (bitmap4 == null || icon4Url.equals("")) {
            smallView.setViewVisibility(R.id.layoutFour, View.GONE);
        }

        // The close icon is the bundled cross_nv_new drawable, tinted below with
        // nvStickyCloseBtnColorFilter.
        Bitmap closeIcon = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.cross_nv_new)).getBitmap();

        try {
            Integer colorFiterForCloseButton = getCloseButtonColorFromFile();
            Bitmap closeButton = changeBitmapColor(closeIcon, colorFiterForCloseButton);
            smallView.setImageViewBitmap(R.id.closeBtn, closeButton);
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error39 = " + e, 0);
        }

        // A close-button value of "0" hides the close area; any other value shows it.
        if (parsePushData.getStickyCloseBtn().equals("0")) {
            smallView.setViewVisibility(R.id.layoutFive, View.GONE);
        } else {
            smallView.setViewVisibility(R.id.layoutFive, View.VISIBLE);
        }

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelData = "";
        try {
            channelData = parsePushData.getChannelData();
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error40 = " + e, 0);
        }

        NVPushBuilder nvPushBuilder = new NVPushBuilder();
        mBuilder = nvPushBuilder.getChannel(context, channelData, "");   //getChannel Based on channel_name
        // The sticky notification is ongoing and not cancelled on tap, with low priority. The
        // sound comes from the nvBuilder field created in doWork, not from the local nvPushBuilder
        // used for the channel.
        mBuilder.setSmallIcon(R.drawable.small)
                .setCustomContentView(smallView)
                .setAutoCancel(false)
                .setOngoing(true)
                .setSound(nvBuilder.getRingtone(context, toneResource)) //set custom sound
                .setPriority(Notification.PRIORITY_LOW);

        notification = mBuilder.build();

        Intent closeIntent = new Intent(context, PushIntentService.StickyPushCloseReceiver.class);
        // Tapping the close area sends this intent to PushIntentService.StickyPushCloseReceiver
        // with extra id 780 and request code 780; the fixed code means every sticky push matches
        // the same PendingIntent.
        closeIntent.putExtra("id", 780);
        PendingIntent pendingCloseIntent = PendingIntent.getService(context, 780, closeIntent, PendingIntent.FLAG_IMMUTABLE);
        smallView.setOnClickPendingIntent(R.id.layoutFive, pendingCloseIntent);

        // Posting under the fixed id replaces any sticky notification already shown.
        mNotificationManager.notify(stickyNotificationID, notification);

    }


    /**
     * Copies the bitmap and redraws it through a PorterDuff SRC_IN filter, which keeps each
     * pixel's alpha and takes its color from the given one, so an icon with transparency becomes a
     * flat shape in that color.
     */
    private Bitmap changeBitmapColor(Bitmap sourceBitmap,
                                     int color) {
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                sourceBitmap.getWidth() - 1, sourceBitmap.getHeight() - 1);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(resultBitmap, 0, 0, paint);
        return resultBitmap;
    }

    /**
     * Returns the color resource nvStickyIconsColorFiler when the app defines it, else the fixed
     * default. The value is cached in iconColorFilter; if the lookup throws, the last stored
     * value, 0 before any success, is returned.
     */
    private Integer getIconsColorFromFile() {
        try {
            checkValue = context.getResources().getIdentifier("nvStickyIconsColorFiler", "color", context.getPackageName());
            if (checkValue != 0) {
                iconColorFilter = context.getResources().getColor(checkValue);
            } else {
                iconColorFilter = Color.parseColor("#00000000");    //Display icon as it is
            }
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error41 = " + e, 0);
        }

        return iconColorFilter;
    }

    /**
     * Reads nvStickyIconsTextSize and keeps it only within 6 to 14 inclusive: 6 and 14 pass, 5 or
     * 15 become 10, and a missing resource also gives 10.
     */
    private Integer getTextSizeFromFile() {
        try {
            checkValue = 0;
            checkValue = context.getResources().getIdentifier("nvStickyIconsTextSize", "integer", context.getPackageName());
            if (checkValue != 0) {
                iconTextSize = context.getResources().getInteger(checkValue);

                if (iconTextSize < 6 || iconTextSize > 14) {
                    iconTextSize = 10;
                }
            } else {
                iconTextSize = 10;
            }
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error42 = " + e, 0);
        }

        return iconTextSize;
    }

    /**
     * Same lookup as the icons color, for the nvStickyLogoColorFilter resource; on a throw the
     * last cached logo color is returned.
     */
    private Integer getLogoColorFromFile() {
        try {
            checkValue = 0;
            checkValue = context.getResources().getIdentifier("nvStickyLogoColorFilter", "color", context.getPackageName());
            if (checkValue != 0) {
                logoIconColorFilter = context.getResources().getColor(checkValue);
            } else {
                logoIconColorFilter = Color.parseColor("#00000000"); //Display icon as it is
            }
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error43 = " + e, 0);
        }

        return logoIconColorFilter;
    }

    /**
     * Same lookup for nvStickyCloseBtnColorFilter, used to tint the close button.
     */
    private Integer getCloseButtonColorFromFile() {
        try {
            checkValue = 0;
            checkValue = context.getResources().getIdentifier("nvStickyCloseBtnColorFilter", "color", context.getPackageName());
            if (checkValue != 0) {
                closeButtonColorFilter = context.getResources().getColor(checkValue);
            } else {
                closeButtonColorFilter = Color.parseColor("#00000000"); //Display icon as it is
            }
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error44 = " + e, 0);
        }

        return closeButtonColorFilter;
    }

    /**
     * Label color comes from nvStickyIconTextColor, with a fixed dark grey when the app does not
     * define it.
     */
    private Integer getIconTextColorFromFile() {
        try {
            checkValue = 0;
            checkValue = context.getResources().getIdentifier("nvStickyIconTextColor", "color", context.getPackageName());
            if (checkValue != 0) {
                iconTextColor = context.getResources().getColor(checkValue);
            } else {
                iconTextColor = Color.parseColor("#424242"); //Dark grey color
            }
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error45 = " + e, 0);
        }

        return iconTextColor;
    }

    /**
     * Downloads the sticky logo in the background and stores it and its extension in iconLogo and
     * logoType for sendStickyNotification. On an IOException iconLogo stays null and the layout
     * shows no logo.
     */
    private class DowmloadLogo extends AsyncTask<Void, Void, Bitmap> {

        HttpURLConnection connection = null;
        String mURL;

        DowmloadLogo(String mURL) {
            this.mURL = mURL;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            try {
                NVUtils nvUtils = new NVUtils(context);
                URL imgUrl = nvUtils.stringToURL(mURL);
                connection = (HttpURLConnection) imgUrl.openConnection();
                connection.connect();
                InputStream inputStream = connection.getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

                // The type is taken from the URL before decoding: a URL ending in logo.png gives
                // ".png", which selects tinting.
                logoType = mURL.substring(mURL.lastIndexOf("."));    //.jpg
                iconLogo = BitmapFactory.decodeStream(bufferedInputStream);
                bufferedInputStream.close();
                connection.disconnect();
            } catch (IOException e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error26 = " + e, 0);
            }
            return iconLogo;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
        }
    }

    //Download Image for Standard Push Notification-- Async Task-- == Download Bitmap for StandardPush
    public class iconImageAsync extends AsyncTask<String, Void, Bitmap> {

        /**
         * Downloads the standard push's large icon and re-posts with it. The builder and manager
         * are those of the first post and the key is the same tag and nid fields, so the update
         * replaces that notification rather than adding one.
         */
        NotificationCompat.Builder mBuilder;
        NotificationManager mNotificationManager;
        InputStream in = null;
        Bitmap imgBitmap = null;
        int notiID;

        public iconImageAsync(NotificationCompat.Builder mBuilder, NotificationManager mNotificationManager, int notiID) {
            this.mBuilder = mBuilder;
            this.mNotificationManager = mNotificationManager;
            this.notiID = notiID;
        }

        protected Bitmap doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                in = url.openStream();
                imgBitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error12 = " + e, 2, jsonLogs);
            }

            return imgBitmap;
        }

        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            try {
                if (result == null) {
                    // A failed or undecodable download sets the app icon again, so the re-post
                    // still goes out.
                    mBuilder.setLargeIcon(nv_appIcon);  //default App Icon

                } else {
                    mBuilder.setLargeIcon(result);
                }

                notification = mBuilder.build();

                if (tag != null && !(tag.equals("")) && !tag.isEmpty()) {
                    mNotificationManager.notify(tag, Integer.parseInt(nid), notification);
                } else {
                    mNotificationManager.notify(Integer.parseInt(nid), notification);
                }
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error13 = " + e, 0);
            }
        }
    }

    /**
     * Copies each top-level key into a Bundle using the put method that matches the value's
     * runtime class, and turns nested JSON objects into nested Bundles by recursion. org.json
     * reads whole numbers as Integer when they fit and as Long when larger, and fractions as
     * Double, so 5 uses putInt, 3000000000 uses putLong and 1.5 uses putDouble.
     */
    public static Bundle convertJsonToBundle(JSONObject jsonObject) {
        Bundle bundle = new Bundle();
        try {
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = jsonObject.get(key);
                switch (value.getClass().getSimpleName()) {
                    case "String":
                        bundle.putString(key, (String) value);
                        break;
                    case "Integer":
                        bundle.putInt(key, (Integer) value);
                        break;
                    case "Long":
                        bundle.putLong(key, (Long) value);
                        break;
                    case "Boolean":
                        bundle.putBoolean(key, (Boolean) value);
                        break;
                    case "JSONObject":
                        JSONObject jsonObject1 = (JSONObject) value;
                        bundle.putBundle(key, convertJsonToBundle(jsonObject1));
                        break;
                    case "Float":
                        bundle.putFloat(key, (Float) value);
                        break;
                    case "Double":
                        bundle.putDouble(key, (Double) value);
                        break;
                    default:
                        bundle.putString(key, value.getClass().getSimpleName());
                }
            }
        } catch (JSONException e) {
            // A JSONException ends the loop; the keys copied before it are still in the returned
            // Bundle.
            NVLogger.nv_log(WelmeTixApiCore.getContext(), NVLogger.LogLevel.ERROR, "NV-PWM", "Error = " + e, 0);
        }
        return bundle;
    }

}
