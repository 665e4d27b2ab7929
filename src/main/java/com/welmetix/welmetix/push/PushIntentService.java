/*
 * Turns an incoming push intent into a system notification whose form depends on the payload
 * "type": standard, big-picture rich, carousel, sticky, or a hand-off to the rating, timer, custom
 * rich and GIF builders. onHandleWork parses the intent with ParsePushData and copies the values
 * into instance fields, which the builder methods and the inner AsyncTasks read later, so every
 * display path depends on that step running first. A nonzero "time" value sends the intent back
 * through AlarmManager instead of showing it now. Images are fetched on AsyncTasks whose
 * onPostExecute callbacks finish or re-post the notification, falling back to a plainer form or
 * the app icon when a download fails. A displayed push also bumps the launcher badge count and
 * reports a "views" stat.
 */
package com.welmetix.welmetix.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each work item arrives through onHandleWork, which overwrites the fields below with the push
 * being handled; the AsyncTask callbacks keep reading these same fields after onHandleWork has
 * returned.
 */
public class PushIntentService extends JobIntentService {
    String nid;
    String sid;
    String type;
    String bigURL;
    String tag;
    String title;
    String btnTitleOne;
    String btnUrlOne;
    String btnTitleTwo;
    String btnUrlTwo;
    String summary;
    String message;
    String toneResource;
    Bitmap nv_appIcon;
    String nv_journeyInfo;
    String channelDataStr, pushBigIcon;
    /**
     * Display delay in seconds, as multiplied by showAfterSeconds; zero means the push is shown
     * right away.
     */
    long time = 0;
    ParsePushData parsePushData;
    NVPushBuilder nvBuilder;
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotificationManager;
    NVUtils nvUtils;
    Context context;
    /**
     * Sticky-push icon URLs from ParsePushData; positions 0 to 3 map to the four icon slots, and
     * the string "noImage" marks an empty slot.
     */
    ArrayList urlList;
    Notification notification;
    private final String TAG = "NV-PIS";
    private Bitmap iconLogo;
    /**
     * Sticky icons written by FetchDataFromUrl for URL positions 0 to 3 and read by
     * sendStickyNotification together with the matching iconNType suffix fields.
     */
    private Bitmap bitmap1, bitmap2, bitmap3, bitmap4;
    JSONObject jsonLogs;
    private int iconColorFilter;
    private int logoIconColorFilter;
    private int iconTextColor;
    private String logoType;
    /**
     * Suffix of each sticky icon URL from its last dot, such as ".png"; only ".png" and ".PNG"
     * icons are recoloured.
     */
    private String icon1Type, icon2Type, icon3Type, icon4Type;
    private int iconTextSize;
    /**
     * Scratch resource id shared by the get...FromFile helpers; each helper overwrites it before
     * reading it.
     */
    private int checkValue;
    private int closeButtonColorFilter;
    private int iconTextVisibility;
    int lineAfterIcon;
    /**
     * Taken from the "notiID" extra (0 when absent) and used only to cancel an existing
     * notification when the push is delayed.
     */
    int notiID = 0;
    ArrayList iconsList;
    /**
     * Fixed id for the sticky notification, shared with StickyPushCloseReceiver so the close
     * button cancels the same entry; a new sticky push replaces the one already shown under this
     * id.
     */
    static int stickyNotificationID = 1123;
    /**
     * Endpoint override from the "stats_url" extra; while it stays null, sendStats uses the
     * SendStatsClass constructor without a URL.
     */
    String stats_url = null;

    public PushIntentService() {
    }

    /*This method handles the incoming push*/
    @Override
    protected void onHandleWork(Intent intent) {
        // The service itself serves as the Context for parsing, preferences, resources and every
        // notification built below.
        context = this;
        nvUtils = new NVUtils(context);
        nvBuilder = new NVPushBuilder();
        boolean isParsed;
        parsePushData = new ParsePushData(context, intent);
        jsonLogs = new JSONObject();
        // initiate reports whether the payload could be parsed; on false nothing is shown and only
        // an error is logged at the end of this method.
        isParsed = parsePushData.initiate();

        if (isParsed) {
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
            // Any nonzero "isSilent" value suppresses display and the view stat further down; a
            // missing or non-numeric value leaves it at 0 (the parse error is only logged), so the
            // push is shown.
            int isSilent = 0;
            try {
                if (intent.getExtras().getString("isSilent") != null) {
                    isSilent = Integer.parseInt(intent.getExtras().getString("isSilent"));
                }
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error51 = " + e, 0);
            }
            /*storing payload for NVlogger*/
            try {
                // jsonLogs carries the nid and the formatted payload and is handed to later log
                // calls, so download and parse failures are logged next to the payload that caused
                // them.
                jsonLogs.put("PUSH-NID", nid);
                jsonLogs.put("Payload", nvUtils.formatIntentData(intent.getExtras(), false));
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            }

            try {
                notiID = intent.getExtras().getInt("notiID");
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
            }
            mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            //Code to delay show push if "time" tag is present in payload
            if (time != 0) {
                // The "time" extra is stripped from the intent before it is handed to the alarm,
                // so the copy delivered later does not carry it.
                intent.removeExtra("time");
                showAfterSeconds(time, context, intent);
                try {
                    mNotificationManager.cancel(tag, notiID);
                } catch (Exception e) {
                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
                }
            } else {
                /*Push is present in payload and is ready to receive.*/
                NVPreferenceManager nvPreferenceHelper = new NVPreferenceManager(this);
                nvPreferenceHelper.writeP("hitNotificationsApi", true);
                // A final copy of the new count, so the anonymous Runnable below can capture it.
                final int badge_count;
                int BadgeCount = nvPreferenceHelper.readP().getInt("badge_count", 0);
                BadgeCount = BadgeCount + 1;
                badge_count = BadgeCount;
                nvPreferenceHelper.writeP("badge_count", BadgeCount);
                // The old timestamp is removed before the new one is written; DateUtils is given
                // null, so the stored value is derived only from the current moment.
                if (nvPreferenceHelper.readP().contains("nvLastPushRecTime")) {
                    nvPreferenceHelper.deleteP("nvLastPushRecTime");
                }
                nvPreferenceHelper.writeP("nvLastPushRecTime", DateUtils.getDateWithAdditionalHrs(null));
                //Deleting inbox if exists
                try {
                    // Removes the locally stored notifications file; a failure here is logged and
                    // does not stop the push from being shown.
                    nvUtils.deleteStoredFile("nv_push_notifications.txt");
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
                }
                // onHandleWork runs on a background worker thread; posting to the main looper
                // moves the launcher badge update onto the UI thread.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        //Code to set badge after getting push
                        try {
                            ShortcutBadger.applyCount(context, badge_count);
                        } catch (Exception e) {
                            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
                        }
                    }
                });

                try {
                    // The override is taken only when the extra is present and non-empty;
                    // otherwise stats_url keeps whatever value it already holds.
                    if (intent.getExtras().containsKey("stats_url")){
                        String statsUrl = intent.getExtras().getString("stats_url");
                        if (statsUrl != null && !statsUrl.isEmpty()) {
                            stats_url = statsUrl;
                        }
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 0);
                }

                // Display needs both a non-silent push and a non-empty nid; the nid is stored for
                // amplification before any notification is built.
                if (isSilent == 0) {
                    if (nid != null && !nid.isEmpty()) {
                        NVPushAmplification nvPushAmplification = new NVPushAmplification(PushIntentService.this);
                        nvPushAmplification.storePushDataInPrefForAmplify(nid);

                        String actionParamsArray = null;
                        try {
                            actionParamsArray = intent.getExtras().getString("actionParams");
                        } catch (Exception e) {
                            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error8 = " + e, 0);
                        }
                        if (type != null) {
                            /*Routing to Different push types according to type in payload*/
                            switch (type) {
                                case "1":
                                    generateNotification(context, intent, null, nid, sid, actionParamsArray);
                                    break;
                                case "2":
                                    if (bigURL == null || bigURL.isEmpty()) {
                                        generateNotification(context, intent, null, nid, sid, actionParamsArray);
                                    } else {
                                        generateRichNotification(context, intent, nid, sid, actionParamsArray);
                                    }
                                    break;
                                case "3":
                                case "6":
                                    generateCarouselPush(context, intent, type, parsePushData);
                                    break;
                                case "4":
                                    NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "PushGCM-Message: Modal Push currently not available..", 1);
                                    break;
                                case "8":
                                    new RatingPN(context, intent).initiate();
                                    break;
                                case "13":
                                    new CustomTP(context).sendPush(intent);
                                    break;
                                case "7":
                                    new CustomRP1(context).sendPush(intent);
                                    break;
                                case "11":
                                    showStickyPush();
                                    break;
                                case "5":
                                    GifPN.getInstance(context).init(intent, parsePushData);
                                    break;
                            }
                        } else {
                            generateNotification(context, intent, null, nid, sid, actionParamsArray);
                        }
                        // Sent right after dispatch, before any image download finishes, so a view
                        // is reported even when the notification is only posted later from a
                        // callback.
                        sendStats(context, nid, sid);
                    }
                }
            }
        } else {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error9 = Error in Parsing payload ", 0);
        }
    }

    /**
     * A stats_url holding the literal text "null" counts as absent, like null or empty, and
     * selects the constructor without a URL; the event name is always "views".
     */
    private void sendStats(Context context, String nid, String sid) {
        if (stats_url != null && !stats_url.isEmpty() && !stats_url.equals("null")) {
            SendStatsClass sendStatsClass = new SendStatsClass(context, nid, sid, "views", "", "", stats_url);
            sendStatsClass.sendStats();
        } else {
            SendStatsClass sendStatsClass = new SendStatsClass(context, nid, sid, "views", "", "");
            sendStatsClass.sendStats();
        }
    }

    /**
     * Schedules the same intent to be delivered again, as a broadcast to
     * NVPushWorkManager.DelayedPushReceiver, after the given delay.
     */
    private void showAfterSeconds(long time, Context context, Intent intent) {
        // The request code comes from the current time cast to int, so pushes scheduled at
        // different moments get separate PendingIntents instead of replacing one another. The
        // intent is retargeted to DelayedPushReceiver, so the alarm delivers it as a broadcast.
        int requestID = (int) System.currentTimeMillis();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        intent.setClass(context, NVPushWorkManager.DelayedPushReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestID, intent, PendingIntent.FLAG_IMMUTABLE);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        if (alarmManager != null) {
            // RTC_WAKEUP fires at wall-clock now plus the delay and can wake the device; for
            // example a delay of 30 gives 30 * 1000 = 30000 ms. A null AlarmManager skips
            // scheduling without any log.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time * 1000, pendingIntent);
        }
    }

    /**
     * This method is used to create standard push.
     */
    public void generateNotification(Context context, Intent intent, NotificationCompat.Style notificationStyle, final String nid, final String sid, final String actionParamsArray) {
        try {
            NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "Going for Standard Push", 1);
            NVPushBuilder nvBuilder = new NVPushBuilder();
            // This time-based id only goes to iconImageAsync; the notification itself is posted
            // under Integer.parseInt(nid), so nid must be a decimal int string. Otherwise the
            // NumberFormatException reaches the outer catch, is logged as Error11, and no
            // notification appears.
            final int notiID = (int) System.currentTimeMillis();
            mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            // getChannel supplies a builder bound to the channel described by channelDataStr; the
            // initial BigTextStyle shows the full message when expanded.
            mBuilder = nvBuilder.getChannel(context, channelDataStr, "");
            mBuilder.setContentTitle(title).setContentText(message)
                    .setLargeIcon(nv_appIcon)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message)).setAutoCancel(true).setPriority(Notification.PRIORITY_MAX).setOnlyAlertOnce(true);
            if (summary != null) {
                if (!summary.isEmpty()) {
                    mBuilder.setSubText(summary);
                }
            }
            // Small icon lookup: the string resource "nv_monoImageName" names a drawable in the
            // host app; if the string or that drawable is missing, "sm_push_logo" is tried, and if
            // neither exists no small icon is set.
            Boolean monoIconMissing = false;
            int nv_monoId = context.getResources().getIdentifier("nv_monoImageName", "string", context.getPackageName());
            if (nv_monoId != 0) {
                String monoImageName = context.getString(nv_monoId);
                int smallIconId = context.getResources().getIdentifier(monoImageName, "drawable", context.getPackageName());
                if (smallIconId != 0) {
                    mBuilder.setSmallIcon(smallIconId);
                } else {
                    monoIconMissing = true;
                }
            } else {
                monoIconMissing = true;
            }
            if (monoIconMissing == true) {
                int id = context.getResources().getIdentifier("sm_push_logo", "drawable", context.getPackageName());
                if (id != 0) {
                    mBuilder.setSmallIcon(id);
                }
            }
            // Accent colour comes from the host app's "push_small_icon_background" colour
            // resource; the fixed fallback is used when the resource is absent or cannot be read.
            int iconBgColorId = context.getResources().getIdentifier("push_small_icon_background", "color", context.getPackageName());
            if (iconBgColorId != 0) {
                try {
                    int iconBgColor = context.getResources().getColor(iconBgColorId);
                    mBuilder.setColor(iconBgColor);
                } catch (Exception e) {
                    mBuilder.setColor(Color.parseColor("#a03844"));
                }
            } else {
                mBuilder.setColor(Color.parseColor("#a03844"));
            }

            // Vibration settings are read from the intent extras and the sound from the resource
            // named in the payload, both through NVPushBuilder.
            mBuilder = nvBuilder.getVibration(context, mBuilder, intent.getExtras());
            mBuilder.setSound(nvBuilder.getRingtone(context, toneResource));
            notification = mBuilder.build();
            /*Default Click Action*/
            PendingIntent defaultClick = parsePushData.getPushAction("default", true);
            mBuilder.setContentIntent(defaultClick);
            if (!btnTitleOne.equals("") && !btnUrlOne.equals("")) {
                PendingIntent btn1 = parsePushData.getPushAction("button1", true);
                mBuilder.addAction(0, btnTitleOne, btn1);
            }
            if (!btnTitleTwo.equals("") && !btnUrlTwo.equals("")) {
                PendingIntent btn2 = parsePushData.getPushAction("button2", true);
                mBuilder.addAction(0, btnTitleTwo, btn2);
            }
            // A style passed in, such as the BigPictureStyle from the rich path, replaces the
            // BigTextStyle set above.
            if (notificationStyle != null) {
                mBuilder.setStyle(notificationStyle);
            }
            notification = mBuilder.build();
            // An empty tag posts by id alone; otherwise by tag and id. Posting again with the same
            // tag and id replaces the earlier notification, and the later large-icon updates rely
            // on that.
            if (tag == null || tag.equals("") || tag.isEmpty()) {
                mNotificationManager.notify(Integer.parseInt(nid), notification);
            } else {
                mNotificationManager.notify(tag, Integer.parseInt(nid), notification);
            }

            try {
                // Second pass on the main looper: the notification is already visible with
                // nv_appIcon, and this block chooses the large icon from pushBigIcon. A value
                // ending in .jpg, .jpeg or .png (for example "promo.png") is downloaded by
                // iconImageAsync; a drawable name found in the package is decoded directly;
                // anything else falls back to the app icon. Each case re-posts under the same tag
                // and nid.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        //CODE TO show pushBigIcon in Large Icon.
                        Boolean displayLargeAppIcon = false;
                        if (!pushBigIcon.equals("")) {
                            String logoName = pushBigIcon;
                            int id = context.getResources().getIdentifier(logoName, "drawable", context.getPackageName());
                            if (logoName.endsWith(".jpg") || logoName.endsWith(".jpeg") || logoName.endsWith(".png")) {
                                //Logo is a URL
                                iconImageAsync task = new iconImageAsync(mBuilder, mNotificationManager, notiID);
                                task.execute(logoName);
                            } else if (id != 0) {
                                //Logo is a drawable
                                Bitmap pushLargeIcon = BitmapFactory.decodeResource(context.getResources(), id);
                                mBuilder.setLargeIcon(pushLargeIcon);
                                notification = mBuilder.build();
                                if (tag == null || tag.equals("") || tag.isEmpty()) {
                                    mNotificationManager.notify(Integer.parseInt(nid), notification);
                                } else {
                                    mNotificationManager.notify(tag, Integer.parseInt(nid), notification);
                                }
                            } else {
                                //Not a URL nor Drawable
                                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "\"icon\" key not found in Payload. " + "So, AppIcon will be displayed.", 0, jsonLogs);
                                displayLargeAppIcon = true;
                            }
                        } else {
                            //Empty in payload
                            NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Value in \"icon\" key is not a URL nor Drawable. " + "So, AppIcon will be displayed.", 0, jsonLogs);
                            displayLargeAppIcon = true;
                        }
                        if (displayLargeAppIcon == true) {
                            //display appIcon
                            mBuilder.setLargeIcon(nv_appIcon);
                            notification = mBuilder.build();
                            if (tag == null || tag.equals("") || tag.isEmpty()) {
                                mNotificationManager.notify(Integer.parseInt(nid), notification);
                            } else {
                                mNotificationManager.notify(tag, Integer.parseInt(nid), notification);
                            }
                        }
                    }
                });//End of Handler
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error10 = " + e, 0);
            }
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error11 = " + e, 0);
        }
    }

    /**
     * This method is used to create rich push.
     */
    private void generateRichNotification(Context context, Intent intent, final String nid, final String sid, final String actionParamsArray) {
        // The "message" extra becomes the summary line under the big picture. A "bigImgBitmap"
        // extra names an image already saved in the internal "CrouselFolder" (set by the
        // single-image carousel path), so the notification is built at once; otherwise "bigUrl" is
        // downloaded asynchronously first.
        String bigImageSource = null;
        String message = intent.getStringExtra("message");
        String summary = intent.getStringExtra("summary");
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
        if (message != null) {
            if (!message.isEmpty()) {
                bigPictureStyle.setSummaryText(message + "");
            }
        }
        if (intent.hasExtra("bigImgBitmap")) {
            bigImageSource = intent.getStringExtra("bigImgBitmap");
            Bitmap bigImage = nvUtils.loadBitmapFromInternalStorage(bigImageSource, "CrouselFolder");
            bigPictureStyle.bigPicture(bigImage);
            generateNotification(context, intent, bigPictureStyle, nid, sid, actionParamsArray);
        } else {
            bigImageSource = intent.getStringExtra("bigUrl");
            BigStyleAsync asyncTask = new BigStyleAsync(bigPictureStyle, context, intent, nid, sid, actionParamsArray);
            asyncTask.execute(bigImageSource);
        }
    }

    /**
     * Holds the arguments generateNotification needs, so that the notification can be built from
     * onPostExecute once the picture has been downloaded.
     */
    public class BigStyleAsync extends AsyncTask<String, Void, Bitmap> {
        NotificationCompat.BigPictureStyle notiStyle;
        Context context;
        Intent intent;
        String nid, sid,actionParamsArray;

        public BigStyleAsync(NotificationCompat.BigPictureStyle bigPictureStyle, Context context, Intent intent, String nid, String sid, String actionParamsArray) {
            this.notiStyle = bigPictureStyle;
            this.context = context;
            this.intent = intent;
            this.nid = nid;
            this.sid = sid;
            this.actionParamsArray=actionParamsArray;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String url = params[0];
            Bitmap mBitmap = null;
            try {
                java.net.URL aURL = new java.net.URL(url);
                InputStream in = aURL.openStream();
                mBitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error14 = " + e, 0, jsonLogs);
            }
            return mBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                notiStyle.bigPicture(result);
                generateNotification(context, intent, notiStyle, nid, sid, actionParamsArray);
            } else {
                NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "RichImage is not downloaded. So, displayed as Standard.", 0, jsonLogs);
                generateNotification(context, intent, null, nid, sid, actionParamsArray);
            }
        }
    }

    /**
     * Carousel path: the carousel icon is resolved into slot 0 of a shared Bitmap array, the
     * "crousel" JSON array is validated, and the image downloads are started; an empty, missing or
     * unparsable array falls back to a standard notification.
     */
    public void generateCarouselPush(final Context context, final Intent intent, final String type, ParsePushData parsedPushData) {
        //Array to store the crousel icon
        final Bitmap nv_crouselIconBitmap[] = new Bitmap[9999];
        if (intent.hasExtra("nid")) {
            // The "nid" extra, when present, overwrites the nid field, which the carousel
            // callbacks read later.
            nid = intent.getStringExtra("nid");
        }
        // File names are keyed by nid, for example nid "42" gives "crousel_file_custom_42.txt" and
        // "crousel_file_icon_42.txt"; both are deleted first so files left from an earlier push
        // with the same nid are not read back.
        final String nv_crouselFileName = "crousel_file_custom_" + nid + ".txt";
        final String nv_crouselIconFileName = "crousel_file_icon_" + nid + ".txt";
        try {
            deleteFile(nv_crouselFileName);
            deleteFile(nv_crouselIconFileName);
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error15 = " + e, 0);
        }
        Boolean displayLargeAppIcon = false;
        // Icon choice: an empty value or one that is neither a URL nor a known drawable falls back
        // to the app icon, a .jpg/.jpeg/.png value is downloaded with the app icon as fallback,
        // and a drawable name is decoded directly.
        if (intent.hasExtra("icon")) {
            String imageURL = intent.getExtras().getString("icon");
            int id = context.getResources().getIdentifier(imageURL, "drawable", context.getPackageName());
            if (imageURL == null || imageURL.isEmpty()) {
                //Not found in payload or null or Empty
                NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "Crousel-\"icon\" key is Null/Empty. So AppIcon is displayed.", 0, jsonLogs);
                displayLargeAppIcon = true;
            } else if (imageURL.endsWith(".jpg") || imageURL.endsWith(".jpeg") || imageURL.endsWith(".png")) {
                //Value is a URL
                BitmapImageTask bitmapImageTask = new BitmapImageTask(new BitmapAsyncResponse() {
                    @Override
                    public void processFinish(Bitmap output) {
                        try {
                            if (output == null) {
                                NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "Crousel-\"icon\" not downloaded. So AppIcon is displayed.", 0, jsonLogs);
                                nv_crouselIconBitmap[0] = nv_appIcon;
                            } else {
                                nv_crouselIconBitmap[0] = output;
                            }
                        } catch (Exception e) {
                            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error16 = " + e, 0, jsonLogs);
                            nv_crouselIconBitmap[0] = nv_appIcon;
                        }
                    }
                });
                // The downloaded icon is written to slot 0 only when this callback runs,
                // independently of the carousel image downloads started below.
                bitmapImageTask.execute(imageURL);
            } else if (id != 0) {
                //Value is a drawable
                nv_crouselIconBitmap[0] = BitmapFactory.decodeResource(context.getResources(), id);
            } else {
                //not a URL nor Drawable
                NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "Value in Crousel-\"icon\" key is not URL or Drawable. So AppIcon is displayed.", 0, jsonLogs);
                displayLargeAppIcon = true;
            }
        } else {
            NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "Crousel-\"icon\" key is not found in Payload. So AppIcon is displayed.", 0, jsonLogs);
            displayLargeAppIcon = true;
        }
        if (displayLargeAppIcon == true) {
            try {
                nv_crouselIconBitmap[0] = nv_appIcon;
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error17 = " + e, 0);
            }
        }
        String actionParamsArray = null;
        try {
            actionParamsArray = intent.getExtras().getString("actionParams");
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error18 = " + e, 0);
        }

        String sid = null;
        try {
            sid = intent.getExtras().getString("sid");
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error19 = " + e, 0);
        }
        // Each element of the "crousel" array is an object whose "d" key holds an image URL, as
        // read by CrousalBitmapImageTask.
        String crousel = intent.getExtras().getString("crousel");
        if (crousel == null || crousel.isEmpty()) {
            //Crousel key not present or Null
            NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "Crousel key is Null/Empty. So, displayed as Standard.", 0, jsonLogs);
            setCrouselAsStandard(intent, nid, sid, actionParamsArray);
        } else {
            try {
                JSONArray imgArray = new JSONArray(crousel);
                if (imgArray.length() > 0) {
                    downloadCrouselImagesFromUrl(imgArray, nv_crouselFileName, sid, actionParamsArray,
                            intent, nv_crouselIconBitmap, nv_crouselIconFileName, type);
                } else {
                    NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "Crousel key is not having array. So, displayed as Standard.", 0, jsonLogs);
                    setCrouselAsStandard(intent, nid, sid, actionParamsArray);
                }
            } catch (JSONException e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error20 = " + e, 0, jsonLogs);
                setCrouselAsStandard(intent, nid, sid, actionParamsArray);
            }
        }
    }

    private void setCrouselAsStandard(Intent intent, String nid, String sid, String actionParamsArray) {
        generateNotification(this, intent, null, nid, sid, actionParamsArray);
    }

    /**
     * Downloads run on the thread pool executor, so they do not wait behind other AsyncTasks on
     * the default serial executor. The callback saves the bitmaps, reads the saved list back, and
     * the entry count decides: 0 is shown as standard, 1 as a rich push using the saved
     * "imageName", 2 or more as a carousel through CarouselPN. A failed save or an unreadable file
     * also gives standard.
     */
    private void downloadCrouselImagesFromUrl(final JSONArray imgArray, final String nv_crouselFileName, final String sid, final String actionParamsArray, final Intent intent, final Bitmap[] nv_crouselIconBitmap, final String nv_crouselIconFileName, final String type) {
        try {
            final CrousalBitmapImageTask crousalBitmapImageTask = new CrousalBitmapImageTask(new CrousalBitmapAsyncResponse() {
                @Override
                public void processFinish(Bitmap[] outputList) {
                    //Saving the Bitmap array in a text file in Internal Storage
                    if (nvUtils.saveBitmapToInternalStorage(outputList, nid, imgArray, nv_crouselFileName,
                            nv_crouselIconBitmap, nv_crouselIconFileName, "CrouselFolder", type)) {
                        final JSONArray crouselSavedImageArray = nvUtils.openFile(PushIntentService.this, nv_crouselFileName, 1);
                        final JSONArray crouselIconSavedImageArray = nvUtils.openFile(PushIntentService.this, nv_crouselIconFileName, 1);
                        if (crouselSavedImageArray != null) {
                            NVLogger.nv_log(PushIntentService.this, NVLogger.LogLevel.INFO, TAG, "crouselSavedImageArray = " + crouselSavedImageArray.length(), 2);
                            if (crouselSavedImageArray.length() == 0) {
                                NVLogger.nv_log(PushIntentService.this, NVLogger.LogLevel.INFO, TAG, "Crousel will be display as Standard, no image is found.", 0, jsonLogs);
                                setCrouselAsStandard(intent, nid, sid, actionParamsArray);
                            } else if (crouselSavedImageArray.length() > 1) {
                                new CarouselPN(PushIntentService.this, intent, crouselSavedImageArray, actionParamsArray, crouselIconSavedImageArray, parsePushData);
                            } else if (crouselSavedImageArray.length() == 1) {
                                try {
                                    NVLogger.nv_log(PushIntentService.this, NVLogger.LogLevel.INFO, TAG, "Crousel will be display as Rich, only 1 image is downloaded.", 0, jsonLogs);
                                    JSONObject jsonObject = crouselSavedImageArray.getJSONObject(0);
                                    String fileName = jsonObject.getString("imageName");
                                    // Storing the saved file name as "bigImgBitmap" makes
                                    // generateRichNotification load it from internal storage
                                    // instead of downloading "bigUrl".
                                    intent.putExtra("bigImgBitmap", fileName);
                                    generateRichNotification(PushIntentService.this, intent, nid, sid, actionParamsArray);
                                } catch (JSONException e) {
                                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error21 = " + e, 0, jsonLogs);
                                    setCrouselAsStandard(intent, nid, sid, actionParamsArray);
                                }
                            }
                        } else {
                            //crousel will behave as Standard, no image is found.
                            NVLogger.nv_log(PushIntentService.this, NVLogger.LogLevel.INFO, TAG, "Crousel will be display as Standard, no image is found..", 0, jsonLogs);
                            setCrouselAsStandard(intent, nid, sid, actionParamsArray);
                        }
                    } else {
                        //crousel will behave as Standard, No image is saved.
                        NVLogger.nv_log(PushIntentService.this, NVLogger.LogLevel.INFO, TAG, "Crousel will be display as Standard, no image is found...", 0, jsonLogs);
                        setCrouselAsStandard(intent, nid, sid, actionParamsArray);
                    }
                }
            }, imgArray.length(), PushIntentService.this);
            // The JSONArray is passed as the single parameter, and its length was given to the
            // constructor to size the result array.
            crousalBitmapImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imgArray);
        } catch (Exception e) {
            NVLogger.nv_log(PushIntentService.this, NVLogger.LogLevel.INFO, TAG, "Error22 = " + e, 0);
        }

    }

    /**
     * The logo and icon tasks both use execute(), the process-wide serial executor, so the logo
     * download finishes before the icon download starts; sendStickyNotification, called from the
     * icon task's onPostExecute, therefore sees iconLogo once its download has succeeded. With no
     * icon URLs no sticky notification is posted.
     */
    public void showStickyPush() {
        String logoUrl = parsePushData.getPushBigIcon();
        if (logoUrl != null && !logoUrl.equals("")) {
            DowmloadLogo logoTask = new DowmloadLogo(logoUrl);
            logoTask.execute();
        }
        urlList = parsePushData.getStickyUrlList();
        if (urlList != null && urlList.size() > 0) {
            FetchDataFromUrl stickyIconTask = new FetchDataFromUrl(null, urlList);
            stickyIconTask.execute();
        } else {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error25 = " + "Error in icons List", 0);
        }
    }

    /**
     * Builds the sticky layout from the fields set by the two download tasks: optional logo, up to
     * four tappable icon slots with captions, and a close button, then posts it as an ongoing
     * notification under stickyNotificationID.
     */
    private void sendStickyNotification(ArrayList iconList) {
        String text1 = parsePushData.getStickyText1();
        String text2 = parsePushData.getStickyText2();
        String text3 = parsePushData.getStickyText3();
        String text4 = parsePushData.getStickyText4();

        String url1, url2, url3, url4;

        RemoteViews stickyViews = new RemoteViews(context.getPackageName(), R.layout.nv_sticky_push_layout);
        // The main push area of the shared layout is hidden; only the sticky icon row is shown.
        stickyViews.setViewVisibility(R.id.mainPushLayout, View.GONE);

        // A logo with a PNG suffix is tinted with the logo colour resource; other formats are
        // shown unchanged, and a missing logo leaves the view as the layout defines it.
        if (iconLogo != null) {
            try {
                if (logoType.equals(".png") || logoType.equals(".PNG")) {
                    Bitmap icon = changeBitmapColor(iconLogo, getLogoColorFromFile());
                    stickyViews.setImageViewBitmap(R.id.logoIcon, icon);
                } else {
                    stickyViews.setImageViewBitmap(R.id.logoIcon, iconLogo);
                }
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error28 = " + e, 0);
            }
        }

        // Positions 0 to 3 of urlList are read here, so the list must hold at least four entries;
        // a "noImage" slot gets neither an image nor a click target.
        if (!((String) urlList.get(0)).equals("noImage")) {
            try {

                if (icon1Type.equals(".png") || icon1Type.equals(".PNG")) {
                    Bitmap icon = changeBitmapColor(bitmap1, getIconsColorFromFile());
                    stickyViews.setImageViewBitmap(R.id.iconOneI, icon);
                } else {
                    stickyViews.setImageViewBitmap(R.id.iconOneI, bitmap1);
                }
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error29 = " + e, 0);
            }

            try {
                // Slot clicks come from ParsePushData under "image1" to "image4"; the false
                // argument is passed the same way for every sticky slot.
                PendingIntent pendingIntentOne = parsePushData.getPushAction("image1", false);
                stickyViews.setOnClickPendingIntent(R.id.layoutOne, pendingIntentOne);
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error30 = " + e, 0);
            }

        } else {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Image url for Icon 1 is empty!!", 0);
        }

        if (!((String) urlList.get(1)).equals("noImage")) {
            try {
                if (icon2Type.equals(".png") || icon2Type.equals(".PNG")) {
                    Bitmap icon = changeBitmapColor(bitmap2, getIconsColorFromFile());
                    stickyViews.setImageViewBitmap(R.id.iconTwoI, icon);
                } else {
                    stickyViews.setImageViewBitmap(R.id.iconTwoI, bitmap2);
                }
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error31 = " + e, 0);
            }

            try {
                PendingIntent pendingIntentTwo = parsePushData.getPushAction("image2", false);
                stickyViews.setOnClickPendingIntent(R.id.layoutTwo, pendingIntentTwo);
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error32 = " + e, 0);
            }
        }


        if (!((String) urlList.get(2)).equals("noImage")) {

            try {
                if (icon3Type.equals(".png") || icon3Type.equals(".PNG")) {
                    Bitmap icon = changeBitmapColor(bitmap3, getIconsColorFromFile());
                    stickyViews.setImageViewBitmap(R.id.iconThreeI, icon);
                } else {
                    stickyViews.setImageViewBitmap(R.id.iconThreeI, bitmap3);
                }
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error33 = " + e, 0);
            }

            try {
                PendingIntent pendingIntentThree = parsePushData.getPushAction("image3", false);
                stickyViews.setOnClickPendingIntent(R.id.layoutThree, pendingIntentThree);
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error34 = " + e, 0);
            }
        }

        if (!((String) urlList.get(3)).equals("noImage")) {
            try {
                if (icon4Type.equals(".png") || icon4Type.equals(".PNG")) {
                    Bitmap icon = changeBitmapColor(bitmap4, getIconsColorFromFile());
                    stickyViews.setImageViewBitmap(R.id.iconFourI, icon);
                } else {
                    stickyViews.setImageViewBitmap(R.id.iconFourI, bitmap4);
                }
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error35 = " + e, 0);
            }

            try {
                PendingIntent pendingIntentFour = parsePushData.getPushAction("image4", false);
                stickyViews.setOnClickPendingIntent(R.id.layoutFour, pendingIntentFour);
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error36 = " + e, 0);
            }
        }

        try {
            // "isIconTextVisible" is an integer resource in the host app, defaulting to 1 when
            // absent; captions are hidden only for values of zero or below, so 0 hides them and 2
            // shows them.
            int textVisibilityId = context.getResources().getIdentifier("isIconTextVisible", "integer", context.getPackageName());
            if (textVisibilityId != 0) {
                iconTextVisibility = context.getResources().getInteger(textVisibilityId);
            } else {
                iconTextVisibility = 1;
            }
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error37 = " + e, 0);
        }

        if (iconTextVisibility != 1 && iconTextVisibility <= 0) {
            stickyViews.setViewVisibility(R.id.tv1, View.GONE);
            stickyViews.setViewVisibility(R.id.tv2, View.GONE);
            stickyViews.setViewVisibility(R.id.tv3, View.GONE);
            stickyViews.setViewVisibility(R.id.tv4, View.GONE);
        } else {
            // set the texts when icon text is visible
            stickyViews.setTextViewText(R.id.tv1, text1);
            // Size and colour are looked up again for every caption; each lookup gives the same
            // result, because it reads the same resource.
            stickyViews.setTextViewTextSize(R.id.tv1, TypedValue.COMPLEX_UNIT_SP, getTextSizeFromFile());
            stickyViews.setTextColor(R.id.tv1, getIconTextColorFromFile());

            stickyViews.setTextViewText(R.id.tv2, text2);
            stickyViews.setTextViewTextSize(R.id.tv2, TypedValue.COMPLEX_UNIT_SP, getTextSizeFromFile());
            stickyViews.setTextColor(R.id.tv2, getIconTextColorFromFile());

            stickyViews.setTextViewText(R.id.tv3, text3);
            stickyViews.setTextViewTextSize(R.id.tv3, TypedValue.COMPLEX_UNIT_SP, getTextSizeFromFile());
            stickyViews.setTextColor(R.id.tv3, getIconTextColorFromFile());

            stickyViews.setTextViewText(R.id.tv4, text4);
            stickyViews.setTextViewTextSize(R.id.tv4, TypedValue.COMPLEX_UNIT_SP, getTextSizeFromFile());
            stickyViews.setTextColor(R.id.tv4, getIconTextColorFromFile());
        }

        // hide the texts that are empty
        if (text1.equals(""))
            stickyViews.setViewVisibility(R.id.tv1, View.GONE);
        if (text2.equals(""))
            stickyViews.setViewVisibility(R.id.tv2, View.GONE);
        if (text3.equals(""))
            stickyViews.setViewVisibility(R.id.tv3, View.GONE);
        if (text4.equals(""))
            stickyViews.setViewVisibility(R.id.tv4, View.GONE);


        try {
            // The "isLineVisibleAfterIcon" integer resource is stored in lineAfterIcon, defaulting
            // to 0 when absent.
            int lineVisibilityId = context.getResources().getIdentifier("isLineVisibleAfterIcon", "integer", context.getPackageName());
            if (lineVisibilityId != 0) {
                lineAfterIcon = context.getResources().getInteger(lineVisibilityId);
            } else {
                lineAfterIcon = 0;
            }

        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error38 = " + e, 0);
        }
        url1 = parsePushData.getStickyIconUrl1();
        url2 = parsePushData.getStickyIconUrl2();
        url3 = parsePushData.getStickyIconUrl3();
        url4 = parsePushData.getStickyIconUrl4();

        // A slot is hidden when its bitmap is null or its URL is empty, so a failed download
        // removes the slot instead of leaving a blank space.
        if (bitmap1 == null || url1.equals("")) {
            stickyViews.setViewVisibility(R.id.layoutOne, View.GONE);
        }
        if (bitmap2 == null || url2.equals("")) {
            stickyViews.setViewVisibility(R.id.layoutTwo, View.GONE);
        }
        if (bitmap3 == null || url3.equals("")) {
            stickyViews.setViewVisibility(R.id.layoutThree, View.GONE);
        }
        if (bitmap4 == null || url4.equals("")) {
            stickyViews.setViewVisibility(R.id.layoutFour, View.GONE);
        }

        // The close icon is a bundled drawable tinted with the close-button colour resource; a
        // tint failure is logged and leaves the layout's own image.
        Bitmap icon = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.cross_nv_new)).getBitmap();

        try {
            Bitmap coloredCloseBtn = changeBitmapColor(icon, getCloseButtonColorFromFile());
            stickyViews.setImageViewBitmap(R.id.closeBtn, coloredCloseBtn);
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error39 = " + e, 0);
        }

        // A close flag of "0" hides the close button; any other value shows it.
        if (parsePushData.getStickyCloseBtn().equals("0")) {
            stickyViews.setViewVisibility(R.id.layoutFive, View.GONE);
        } else {
            stickyViews.setViewVisibility(R.id.layoutFive, View.VISIBLE);
        }

        mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        String channelDataStr = "";
        try {
            channelDataStr = parsePushData.getChannelData();
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error40 = " + e, 0);
        }
        NVPushBuilder nvBuilder = new NVPushBuilder();
        mBuilder = nvBuilder.getChannel(context, channelDataStr, "");
        // The notification is ongoing and not auto-cancelled, so it stays until the close button
        // cancels it; it uses a fixed small icon and low priority, and takes its sound from the
        // nvBuilder field set in onHandleWork.
        mBuilder.setSmallIcon(R.drawable.small).setCustomContentView(stickyViews).setAutoCancel(false).setOngoing(true).setSound(this.nvBuilder.getRingtone(context, toneResource)).setPriority(Notification.PRIORITY_LOW);
        notification = mBuilder.build();
        Intent closeIntent = new Intent(context, StickyPushCloseReceiver.class);
        closeIntent.putExtra("id", 780);
        // The close tap starts StickyPushCloseReceiver as a service under request code 780, and
        // that service cancels stickyNotificationID.
        PendingIntent pendingCloseIntent = PendingIntent.getService(context, 780, closeIntent, PendingIntent.FLAG_IMMUTABLE);
        stickyViews.setOnClickPendingIntent(R.id.layoutFive, pendingCloseIntent); // to close the push when cross button is clicked
        mNotificationManager.notify(stickyNotificationID, notification);
    }

    /**
     * Recolours through a SRC_IN PorterDuff filter, which paints the given colour wherever the
     * image has alpha; callers wrap this in try/catch and log when it throws.
     */
    private Bitmap changeBitmapColor(Bitmap sourceBitmap, int color) {
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth() - 1, sourceBitmap.getHeight() - 1);
        Paint paint = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(filter);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(resultBitmap, 0, 0, paint);
        return resultBitmap;
    }


    /**
     * Reads the "nvStickyIconsColorFiler" colour resource or uses the fixed fallback; on an
     * exception the previous field value is returned unchanged.
     */
    private Integer getIconsColorFromFile() {
        try {
            checkValue = context.getResources().getIdentifier("nvStickyIconsColorFiler", "color", context.getPackageName());
            if (checkValue != 0) {
                iconColorFilter = context.getResources().getColor(checkValue);
            } else {
                iconColorFilter = Color.parseColor("#00000000");
            }
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error41 = " + e, 0);
        }
        return iconColorFilter;

    }

    /**
     * "nvStickyIconsTextSize" is accepted only from 6 to 14 sp; anything outside, or a missing
     * resource, gives 10. For example 12 stays 12 and 20 becomes 10.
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
     * Tint for PNG logos, from the "nvStickyLogoColorFilter" colour resource or the fixed
     * fallback.
     */
    private Integer getLogoColorFromFile() {
        try {
            checkValue = 0;
            checkValue = context.getResources().getIdentifier("nvStickyLogoColorFilter", "color", context.getPackageName());
            if (checkValue != 0) {
                logoIconColorFilter = context.getResources().getColor(checkValue);
            } else {
                logoIconColorFilter = Color.parseColor("#00000000");
            }

        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error43 = " + e, 0);
        }
        return logoIconColorFilter;
    }

    /**
     * Tint for the close button, from "nvStickyCloseBtnColorFilter" or the fixed fallback.
     */
    private Integer getCloseButtonColorFromFile() {
        try {
            checkValue = 0;
            checkValue = context.getResources().getIdentifier("nvStickyCloseBtnColorFilter", "color", context.getPackageName());
            if (checkValue != 0) {
                closeButtonColorFilter = context.getResources().getColor(checkValue);
            } else {
                closeButtonColorFilter = Color.parseColor("#00000000");
            }

        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error44 = " + e, 0);
        }
        return closeButtonColorFilter;
    }

    /**
     * Caption colour, from "nvStickyIconTextColor" or a fixed grey fallback.
     */
    private Integer getIconTextColorFromFile() {
        try {
            checkValue = 0;
            checkValue = context.getResources().getIdentifier("nvStickyIconTextColor", "color", context.getPackageName());
            if (checkValue != 0) {
                iconTextColor = context.getResources().getColor(checkValue);
            } else {
                iconTextColor = Color.parseColor("#424242");
            }
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error45 = " + e, 0);
        }
        return iconTextColor;
    }

    /**
     * Started by the close button's PendingIntent: it cancels the sticky notification by the
     * shared static id and stops itself for this start id.
     */
    public static class StickyPushCloseReceiver extends Service {

        Context context;
        NotificationManager mNotificationManager;
        private final String TAG = "NV_StickyPush";

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            try {
                context = this;
                mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(stickyNotificationID);
                }
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error46 = " + e, 0);
            }
            stopSelf(startId);
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /**
     * Downloads the sticky logo on the serial executor, storing the bitmap in iconLogo and the URL
     * suffix in logoType; a URL ending in "logo.PNG" gives ".PNG", which sendStickyNotification
     * recolours.
     */
    private class DowmloadLogo extends AsyncTask<Void, Void, Bitmap> {
        String mURL;
        HttpURLConnection connection = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        DowmloadLogo(String mURL) {
            this.mURL = mURL;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            try {
                // Only IOException is caught; on that failure iconLogo keeps its previous value.
                URL connectURL = new NVUtils(context).stringToURL(mURL);
                connection = (HttpURLConnection) connectURL.openConnection();
                connection.connect();
                InputStream in = connection.getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
                logoType = mURL.substring(mURL.lastIndexOf("."));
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

    /**
     * Downloads the sticky icons in URL order and then builds the notification from onPostExecute;
     * the constructor's intent argument is passed null by showStickyPush.
     */
    private class FetchDataFromUrl extends AsyncTask<Void, Void, ArrayList> {
        HttpURLConnection connection = null;
        Intent autoSliderIntent;
        ArrayList urlList;
        int urlLength, delay = 10;

        FetchDataFromUrl(Intent autoSliderIntent, ArrayList urlList) {
            this.urlList = urlList;
            this.autoSliderIntent = autoSliderIntent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("Msg", "Please wait while Download images from Url");
            // The count is taken before the background work starts, so the loop walks exactly the
            // entries present at that moment.
            urlLength = urlList.size();
        }

        @Override
        protected ArrayList doInBackground(Void... voids) {
            iconsList = new ArrayList<>();
            for (int i = 0; i < urlLength; i++) {
                String imageURL = urlList.get(i).toString();
                // "noImage" entries are skipped, leaving their bitmap field untouched; indexes 0
                // to 3 fill bitmap1 to bitmap4 and their suffixes, and every decoded bitmap is
                // also appended to iconsList. A failed download is logged and its slot stays
                // unchanged.
                if (!imageURL.equals("noImage")) {
                    URL connectURL = new NVUtils(context).stringToURL(imageURL);
                    try {
                        connection = (HttpURLConnection) connectURL.openConnection();
                        connection.connect();
                        InputStream in = connection.getInputStream();
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
                        Bitmap bitmap = BitmapFactory.decodeStream(bufferedInputStream);
                        bufferedInputStream.close();
                        connection.disconnect();
                        String tempType = imageURL.substring(imageURL.lastIndexOf("."));
                        if (i == 0) {
                            bitmap1 = bitmap;
                            icon1Type = tempType;

                        }
                        if (i == 1) {
                            bitmap2 = bitmap;
                            icon2Type = tempType;
                        }
                        if (i == 2) {
                            bitmap3 = bitmap;
                            icon3Type = tempType;
                        }
                        if (i == 3) {
                            bitmap4 = bitmap;
                            icon4Type = tempType;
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
            Log.i("Msg", "Images Download From Server Successfully");
            sendStickyNotification(arrayList);
        }
    }

    /**
     * Downloads carousel images on a worker thread into an array sized by the element count passed
     * in, so result index i matches array position i. An element whose "d" is missing, empty or
     * fails to load stays null while the rest continue; onPostExecute hands the array to the
     * delegate.
     */
    public class CrousalBitmapImageTask extends AsyncTask<JSONArray, Void, Bitmap[]> {
        Bitmap[] bmImage;
        public CrousalBitmapAsyncResponse delegate;
        int bitmapImgSize;
        Context context;

        public CrousalBitmapImageTask(CrousalBitmapAsyncResponse delegate, int bitmapImgSize, Context context) {
            this.delegate = delegate;
            this.bitmapImgSize = bitmapImgSize;
            this.context = context;
        }

        @Override
        protected Bitmap[] doInBackground(JSONArray... params) {
            bmImage = new Bitmap[bitmapImgSize];
            try {
                JSONArray imgArray = params[0];
                if (imgArray.length() > 0) {
                    for (int i = 0; i < imgArray.length(); i++) {
                        JSONObject jsonObject = imgArray.getJSONObject(i);
                        try {
                            String imageUrl = jsonObject.getString("d");
                            if (imageUrl != null && !imageUrl.isEmpty()) {
                                // A failed download of one image is caught per item, so it
                                // stays null and the images after it are still fetched.
                                InputStream in = new java.net.URL(imageUrl).openStream();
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
            NVLogger.nv_log(PushIntentService.this, NVLogger.LogLevel.INFO, TAG, "Crousel Images downloaded..", 2);
            delegate.processFinish(result);
        }
    }

    /**
     * Callback for CrousalBitmapImageTask; the array it receives may contain null entries for
     * images that were not fetched.
     */
    public interface CrousalBitmapAsyncResponse {
        void processFinish(Bitmap[] output);
    }

    /**
     * Downloads the standard push's large icon and re-posts it under the tag and nid fields,
     * replacing the notification generateNotification already posted; the stored notiID is not
     * used for posting.
     */
    public class iconImageAsync extends AsyncTask<String, Void, Bitmap> {
        NotificationCompat.Builder mBuilder;
        NotificationManager mNotificationManager;
        int notiID;
        InputStream in = null;
        Bitmap imgBitmap = null;

        public iconImageAsync(NotificationCompat.Builder mBuilder, NotificationManager mNotificationManager, int notiID) {
            this.mBuilder = mBuilder;
            this.mNotificationManager = mNotificationManager;
            this.notiID = notiID;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // Any exception leaves imgBitmap null, and onPostExecute then uses nv_appIcon.
            try {
                String imgUrl = params[0];
                in = new java.net.URL(imgUrl).openStream();
                imgBitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error12 = " + e, 2, jsonLogs);
            }
            return imgBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            try {
                if (bitmap == null) {
                    mBuilder.setLargeIcon(nv_appIcon);
                } else {
                    mBuilder.setLargeIcon(bitmap);
                }
                // The builder passed in is the one generateNotification configured, so the rebuilt
                // notification keeps its style, actions and sound and only the large icon changes.
                notification = mBuilder.build();
                if (tag == null || tag.equals("") || tag.isEmpty())
                    mNotificationManager.notify(Integer.parseInt(nid), notification);
                else
                    mNotificationManager.notify(tag, Integer.parseInt(nid), notification);
            } catch (Exception e) {
                NVLogger.nv_log(PushIntentService.this, NVLogger.LogLevel.ERROR, TAG, "Error13 = " + e, 0);
            }
        }
    }
}
