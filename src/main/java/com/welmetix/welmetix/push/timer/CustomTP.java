/*
 * Shows a countdown-timer push notification built from the data carried in an intent. sendPush
 * parses the intent, turns the threshold and end time into seconds, and copies text, colour and
 * button data into fields. It then starts DownloadImage, whose onPostExecute stores the bitmap (or
 * null) and calls goForPushNotification. That method builds collapsed and expanded RemoteViews
 * with a counting-down chronometer and posts the notification with a timeout. timerRunner then
 * schedules a check just before the timeout and, if the notification is still active, re-sends the
 * intent as a standard or rich push carrying the after-timer title and message.
 */
package com.welmetix.welmetix.push.timer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.push.NVPushBuilder;
import com.welmetix.welmetix.push.ParsePushData;
import com.welmetix.welmetix.push.rich.DefaultRP;
import com.welmetix.welmetix.push.standard.DefaultSP;
import com.welmetix.welmetix.utilities.NVUtils;
import com.welmetix.welmetix.utilities.UIUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

/**
 * Holds one push's parsed values between sendPush and the later asynchronous render, so each call
 * to sendPush overwrites the fields that goForPushNotification and timerRunner read afterwards.
 */
public class CustomTP {

    private final String TAG = "NV-CTP";
    UIUtils uiUtils;
    Context context;
    private String ctaUrl1;
    private String ctaUrl2;
    private String ctaLabel2;
    private String ctaLabel1;
    private String msgTextColor;
    private String titleTextColor;
    private String pushBgColor;
    boolean checkHeader = true;
    /**
     * Notification id parsed from the push data; used both to post the notification and to find it
     * again in isNotificationInTray.
     */
    private int nid;
    /**
     * Seconds taken from the push data, or -1 when absent; goForPushNotification uses it as the
     * countdown only when it is 10 or more.
     */
    private int timerThreshold;
    /**
     * Seconds left until the pushed end time as computed by getTimerEnd, or -1 when no end time
     * was given.
     */
    private int timerEnd;
    private String nv_Msg;
    private String nv_Title;
    private String nv_Tag;
    private String nv_Summary;
    private String showHeader;
    /**
     * Set by DownloadImage.onPostExecute; null selects the text-only expanded layout and the
     * standard re-post in timerRunner.
     */
    private Bitmap richImg;
    private ParsePushData parseNotificationData;
    Intent intentInfo;
    NVPushBuilder notificationBuilder;
    /**
     * Replacement title and message copied into the intent by timerRunner before the notification
     * is re-sent.
     */
    private String titleAfterTimerEnd, msgAfterTimerEnd;
    AsyncHelper asyncHelper;
    private NotificationCompat.Builder mBuilder;
    /**
     * Static, so it is shared by all instances; sendPush reassigns it before each use.
     */
    private static NotificationManager mNotificationManager;
    NVUtils nvUtils;

    public CustomTP(Context context) {
        this.context = context;
        this.nvUtils = new NVUtils(this.context);
        uiUtils = new UIUtils(this.context);
        notificationBuilder = new NVPushBuilder();
        asyncHelper = AsyncHelper.getInstance();
    }

    /**Method to send Timer Push Notification*/
    public void sendPush(Intent intent) {
        intentInfo = intent;
        parseNotificationData = new ParsePushData(context,intent);
        // When parsing fails, only an error is logged and nothing is shown.
        boolean initiate = parseNotificationData.initiate();
        mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (initiate) {

            // The NID string must be a decimal integer; otherwise parseInt throws out of sendPush,
            // because this part has no try block.
            nid = Integer.parseInt(parseNotificationData.getPushNID());

            String threshold = parseNotificationData.getTimerThreshold();
            String endTime = parseNotificationData.getTimerEnd();

            this.timerThreshold = getTimerThreshold(threshold);
            this.timerEnd = getTimerEnd(endTime);

            // Both timers absent means nothing to count down. A threshold below 10 with no end
            // time passes this check, but goForPushNotification then falls back to a standard
            // push.
            if (this.timerThreshold == -1 && this.timerEnd == -1) {
                NVLogger.nv_log(NVLogger.LogLevel.VERBOSE, TAG,"Timer Threshold or End time not defined. Not showing notification for NID-> "+nid, 1);
                return;
            }

            nv_Msg = parseNotificationData.getMessage();
            nv_Title = parseNotificationData.getTitle();
            nv_Tag = parseNotificationData.getPushTag();
            nv_Summary = parseNotificationData.getSummary();

            mBuilder= notificationBuilder.getChannel(context, parseNotificationData.getChannelConfig(), "");

            pushBgColor = parseNotificationData.getPushBackground();
            titleTextColor = parseNotificationData.getTitleColor();
            msgTextColor = parseNotificationData.getMsgColor();
            titleAfterTimerEnd = parseNotificationData.getTimerTitleAlt();
            msgAfterTimerEnd= parseNotificationData.getTimerMsgAlt();
            ctaLabel1 = parseNotificationData.getBtnTitleOne();
            ctaUrl1 = parseNotificationData.getBtnTargetUrlOne();
            ctaLabel2 = parseNotificationData.getBtnTitleTwo();
            ctaUrl2 = parseNotificationData.getBtnTargetUrlTwo();

            try {
                // Null when the extra is absent, which later defers to the nvShowHeaderCustomNotif
                // resource.
                showHeader = intentInfo.getStringExtra("showHeader");
            }catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error = "+e, 0);
            }

            // Rendering waits for the download: onPostExecute calls goForPushNotification whether
            // or not a bitmap was obtained.
            new DownloadImage(parseNotificationData.getPushRichImage()).execute();

        } else {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "There was an Error in Parsing Push Data.", 0);
        }
    }

    private int getTimerThreshold(String threshold) {
        int threshold_value = -1;
        // Absent values map to -1, and "30" yields 30. Any other non-numeric text makes parseInt
        // throw.
        if (threshold==null || threshold.isEmpty()){
            threshold = "-1";
        }
        threshold_value = Integer.parseInt(threshold);
        return threshold_value;
    }

    private int getTimerEnd(String endTime) {
        long endTimeValue = -1;
        // "$D_1700000100" splits into ["", "1700000100"], so parts[1] holds the epoch seconds.
        // Text before the marker is ignored, and the text after it must parse as a long.
        if (endTime!=null && !endTime.isEmpty() && endTime.contains("$D_")){
            String [] parts = endTime.split("\\$D_");
            endTime = parts[1];
        } else {
            endTime = "-1";
        }
        endTimeValue = Long.parseLong(endTime);

        // Seconds, matching the unit of the pushed end time.
        long time = System.currentTimeMillis() / 1000; //current time in seconds

        // Returns the seconds left until the end time, e.g. 1700000100 minus a current 1700000000
        // gives 100. With no "$D_" marker it returns -1, which the caller reads as no end time.
        return endTimeValue == -1 ? -1 : (int) (endTimeValue - time);
    }

    private void goForPushNotification() {
        try {
            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.nv_timer_push_coll);
            RemoteViews contentViewBig = new RemoteViews(context.getPackageName(), R.layout.nv_timer_push_exp);

            int delayInSec = 0;

            // A threshold of 10 or more wins. With threshold 5 and timerEnd 120 the countdown is
            // 120 s. With threshold -1 and timerEnd 3 the code falls back to a standard push.
            if (this.timerThreshold !=-1 && this.timerThreshold >=10){
                delayInSec = this.timerThreshold;
            } else {
                delayInSec = this.timerEnd;
                if (delayInSec < 10){
                    NVLogger.nv_log(NVLogger.LogLevel.DEBUG, TAG,"Not rendering notification as Timer as Timer End value lesser than threshold (10 seconds) from current time: "+this.timerEnd, 0);
                    // Re-sends the same intent through the standard push path, so the user still
                    // gets a plain notification.
                    new DefaultSP(context).sendPush(intentInfo);
                    return;
                }
            }

            // The countdown gets one extra second so the chronometer reaches zero before the
            // timeout; e.g. a 30 s threshold gives 31000 ms.
            long delay = (delayInSec*1000L) + 1000;

            // On Android 12 and above the header row is always hidden, overriding the intent
            // extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                showHeader = "no";
            }
            // The extra "yes" keeps the header, and any other non-empty value hides it. Without
            // the extra, the integer resource decides: 0 hides, and 1, any other value or a
            // missing resource keeps it.
            if (showHeader!=null && !showHeader.isEmpty()){
                if (showHeader.equals("yes")) {
                    checkHeader = true;
                } else {
                    checkHeader = false;
                    contentViewBig.setViewVisibility(R.id.metadata, View.GONE);
                    contentView.setViewVisibility(R.id.metadata, View.GONE);
                }
            }else {
                int key = context.getResources().getIdentifier("nvShowHeaderCustomNotif", "integer", context.getPackageName());
                if (key != 0) {
                    int showHead = context.getResources().getInteger(key);
                    if (showHead == 1) {
                        checkHeader = true;
                    } else if (showHead == 0) {
                        checkHeader = false;
                        contentViewBig.setViewVisibility(R.id.metadata, View.GONE);
                        contentView.setViewVisibility(R.id.metadata, View.GONE);
                    } else {
                        checkHeader = true;
                    }
                } else {
                    checkHeader = true;
                }
            }

            contentView.setTextViewText(R.id.title, this.nv_Title);
            contentViewBig.setTextViewText(R.id.title, this.nv_Title);

            // The collapsed view uses msg2. The expanded view's message slot is chosen below
            // depending on whether an image exists.
            contentView.setTextViewText(R.id.msg2, this.nv_Msg);

            contentView.setImageViewBitmap(R.id.small_icon, BitmapFactory.decodeResource(context.getResources(), R.drawable.sm_push_logo));
            contentViewBig.setImageViewBitmap(R.id.small_icon,BitmapFactory.decodeResource(context.getResources(), R.drawable.sm_push_logo));

            contentView.setTextViewText(R.id.subtitle, nv_Summary);
            contentViewBig.setTextViewText(R.id.subtitle, nv_Summary);

            // Hides the separator so an empty summary leaves no stray divider.
            if (nv_Summary == null || nv_Summary.isEmpty()) {
                contentView.setViewVisibility(R.id.sep_subtitle, View.GONE);
                contentViewBig.setViewVisibility(R.id.sep_subtitle, View.GONE);
            }

            // The base is in elapsedRealtime, so the countdown reaches zero after delay ms. Both
            // views get the same base and stay in step.
            contentView.setChronometer(R.id.chronometer,SystemClock.elapsedRealtime()+delay,null,true);
            contentViewBig.setChronometer(R.id.chronometer,SystemClock.elapsedRealtime()+delay,null,true);
            contentView.setChronometerCountDown(R.id.chronometer,true);
            contentViewBig.setChronometerCountDown(R.id.chronometer,true);
            // With an image, the message moves to msgS beside the picture. Without one, the image
            // view is hidden and msg shows the text.
            if (richImg != null) {
                contentViewBig.setViewVisibility(R.id.big_image, View.VISIBLE);
                contentViewBig.setImageViewBitmap(R.id.big_image,richImg);

                contentViewBig.setTextViewText(R.id.msgS, nv_Msg);
                contentViewBig.setViewVisibility(R.id.msg, View.GONE);
            } else {
                contentViewBig.setViewVisibility(R.id.big_image, View.GONE);

                contentViewBig.setTextViewText(R.id.msg, nv_Msg);
                contentViewBig.setViewVisibility(R.id.msgS, View.GONE);
            }

            // The app name comes from the manifest label, then from an "app_name" string resource,
            // and otherwise is left blank.
            int app_name_key = context.getApplicationInfo().labelRes;
            if(app_name_key != 0){
                String appName = context.getString(app_name_key);
                contentView.setTextViewText(R.id.app_name, appName);
                contentViewBig.setTextViewText(R.id.app_name, appName);
            } else {
                int name_key = context.getResources().getIdentifier("app_name","string",context.getPackageName());
                if(name_key != 0){
                    String appName = context.getResources().getString(name_key);
                    if (!appName.isEmpty()) {
                        contentView.setTextViewText(R.id.app_name, appName);
                        contentViewBig.setTextViewText(R.id.app_name, appName);
                    } else {
                        contentView.setTextViewText(R.id.app_name, "");
                        contentViewBig.setTextViewText(R.id.app_name, "");
                    }
                } else {
                    contentView.setTextViewText(R.id.app_name, "");
                    contentViewBig.setTextViewText(R.id.app_name, "");
                }
            }

            // Get current time
            final Calendar c = Calendar.getInstance();
            // Converts to a 12-hour clock: 13:07 becomes 1 PM, and 12:30 becomes hour 0, which is
            // set to 12 PM.
            int hour = c.get(Calendar.HOUR_OF_DAY);
            String am_pm = "AM";
            if (hour >= 12) {
                am_pm = "PM";
                hour -= 12;
                if (hour == 0)
                    hour = 12;
            }
            int minutes = c.get(Calendar.MINUTE);
            String currentTime = null;
            // Pads single-digit minutes, so 9:05 shows as "9:05" rather than "9:5".
            if (minutes < 10) {
                currentTime = hour + ":0" + minutes + " " + am_pm;
            } else {
                currentTime = hour + ":" + minutes + " " + am_pm;
            }
            contentView.setTextViewText(R.id.timestamp, currentTime);
            contentViewBig.setTextViewText(R.id.timestamp, currentTime);

            setCustomContentViewTitleColour(contentView, titleTextColor);
            setCustomContentViewMessageColour(contentView, msgTextColor);

            setCustomContentViewTitleColour(contentViewBig, titleTextColor);
            setCustomContentViewMessageColour(contentViewBig, msgTextColor);

            // The background colour targets different root ids in the collapsed and expanded
            // layouts.
            setCustomContentViewCollapsedBackgroundColour(contentView,pushBgColor);
            setCustomContentViewExpandedBackgroundColour(contentViewBig,pushBgColor);


            // The default action fires when the body of either layout is tapped.
            PendingIntent contentIntent = parseNotificationData.getPushAction("default", true);

            contentView.setOnClickPendingIntent(R.id.mainPushLayout, contentIntent);
            contentViewBig.setOnClickPendingIntent(R.id.mainPushLayout, contentIntent);

            PendingIntent buttonIntent;
            // A button is shown only when both its label and its URL are non-empty.
            if (ctaLabel1 == null || ctaLabel1.isEmpty() || ctaUrl1 == null || ctaUrl1.isEmpty()) {
                contentViewBig.setViewVisibility(R.id.cta1, View.GONE);
            } else {
                contentViewBig.setViewVisibility(R.id.cta1, View.VISIBLE);
                contentViewBig.setTextViewText(R.id.cta1, ctaLabel1);
                setCustomContentViewCtaColour(contentViewBig,notificationBuilder.getMonoColor(context),R.id.cta1);

                buttonIntent = parseNotificationData.getPushAction("button1", true);
                contentViewBig.setOnClickPendingIntent(R.id.cta1, buttonIntent);

            }
            if (ctaLabel2 == null || ctaUrl2 == null || ctaLabel2.isEmpty() || ctaUrl2.isEmpty()) {
                contentViewBig.setViewVisibility(R.id.cta2, View.GONE);
            } else {
                contentViewBig.setViewVisibility(R.id.cta2, View.VISIBLE);
                setCustomContentViewCtaColour(contentViewBig,notificationBuilder.getMonoColor(context),R.id.cta2);
                contentViewBig.setTextViewText(R.id.cta2, ctaLabel2);

                buttonIntent = parseNotificationData.getPushAction("button2", true);
                contentViewBig.setOnClickPendingIntent(R.id.cta2, buttonIntent);
            }

            // Requires all four button values to be empty. For example, a label with an empty URL
            // hides that button but keeps the bottom layout. When the condition holds and an image
            // exists, the full-width image replaces the bottom layout.
            if ((ctaLabel1 == null || ctaLabel1.isEmpty()) && (ctaUrl1 == null || ctaUrl1.isEmpty()) && (ctaLabel2 == null || ctaLabel2.isEmpty()) && (ctaUrl2 == null || ctaUrl2.isEmpty())) {
                if (richImg != null) {
                    contentViewBig.setViewVisibility(R.id.bottomLayout, View.GONE);
                    contentViewBig.setViewVisibility(R.id.big_image_full, View.VISIBLE);
                    contentViewBig.setImageViewBitmap(R.id.big_image_full, richImg);
                }
            }

            // setTimeoutAfter(delay) makes the system cancel the notification when the countdown
            // ends, which is why timerRunner checks just before that moment.
            mBuilder.setCustomContentView(contentView)
                    .setCustomBigContentView(contentViewBig)
                    .setContentTitle(nv_Title)
                    .setContentText(nv_Msg)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(contentIntent)
                    .setColor(notificationBuilder.getMonoColor(context))
                    .setTimeoutAfter(delay);
            // Below Android 12 the builder's own chronometer is also enabled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                mBuilder.setUsesChronometer(true);
            }
            if (nv_Summary != null && !nv_Summary.isEmpty())
                mBuilder.setSubText(nv_Summary);

            Notification builtNotification = mBuilder.build();
            // With a tag, the id and tag pair identifies the notification; isNotificationInTray
            // matches only the id.
            if (nv_Tag == null || nv_Tag.equals("") || nv_Tag.isEmpty()) {
                mNotificationManager.notify(nid, builtNotification);
            } else {
                mNotificationManager.notify(nv_Tag, nid, builtNotification);
            }
            // Scheduled only after a successful notify. Any exception above skips it and is logged
            // below.
            timerRunner(delay);
        } catch (Exception e) {
            // Any failure while building or posting ends here, so no timer notification and no
            // re-post occur.
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error2 = "+e, 0);
        }

    }

    /**
     * A null or empty colour leaves the layout's own background. "#00FFFFFF" is passed to
     * getColour alongside the pushed value.
     */
    private void setCustomContentViewExpandedBackgroundColour(RemoteViews contentView, String pushBgColor) {
        if (pushBgColor == null || pushBgColor.isEmpty()) {
            return;
        }
        // RemoteViews.setInt invokes setBackgroundColor by name on the view inside the
        // notification.
        contentView.setInt(R.id.content_view_big, "setBackgroundColor", uiUtils.getColour(pushBgColor, "#00FFFFFF"));
    }

    private void setCustomContentViewCollapsedBackgroundColour(RemoteViews contentView, String pushBgColor) {
        if (pushBgColor == null || pushBgColor.isEmpty()) {
            return;
        }
        contentView.setInt(R.id.content_view_small, "setBackgroundColor",uiUtils.getColour(pushBgColor, "#00FFFFFF"));
    }

    private void setCustomContentViewMessageColour(RemoteViews contentView, String pushMsgColor) {
        if (pushMsgColor == null || pushMsgColor.isEmpty()){
            return;
        }
        // Only R.id.msg is coloured, not msg2 or msgS.
        contentView.setTextColor(R.id.msg, uiUtils.getColour(pushMsgColor, "#000000"));
    }

    private void setCustomContentViewTitleColour(RemoteViews contentView, String pushTitleColor) {
        if (pushTitleColor == null || pushTitleColor.isEmpty()){
            return;
        }
        contentView.setTextColor(R.id.title, uiUtils.getColour(pushTitleColor, "#000000"));
    }

    /**Method to set CTA button text colour*/
    private void setCustomContentViewCtaColour(RemoteViews contentView,int pushCtaColor,int cta) {
        contentView.setTextColor(cta, pushCtaColor);
    }


    /**
     * Overwrites the intent's title and message extras with the after-timer values, so the later
     * re-post receives them.
     */
    private void timerRunner(long delay) {
        // Posts to the main thread, matching where onPostExecute already runs.
        Handler handler = new Handler(Looper.getMainLooper());
        if (titleAfterTimerEnd!=null && !titleAfterTimerEnd.isEmpty()){
            intentInfo.putExtra("title", titleAfterTimerEnd);
        }
        if (msgAfterTimerEnd!=null && !msgAfterTimerEnd.isEmpty()){
            intentInfo.putExtra("message", msgAfterTimerEnd);
        }
        // Fires 100 ms before the system timeout. For a delay of 31000 ms, the check runs at 30900
        // ms while the notification should still be active.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the user dismissed the notification earlier, nothing is re-posted.
                if (isNotificationInTray(context,nid)){
                    // Runs the re-post through the shared AsyncHelper rather than on the main
                    // thread.
                    asyncHelper.postAsyncSafely("TemplateRenderer#timerRunner", new Runnable() {
                        @Override
                        public void run() {
                            // Checks the original title and message fields, not the after-timer
                            // values.
                            if (nv_Title != null && !nv_Title.isEmpty() && nv_Msg != null && !nv_Msg.isEmpty()) {
                                if (richImg != null) {
                                    // The rich path is chosen only when the earlier download
                                    // produced a bitmap.
                                    new DefaultRP(context).sendPush(intentInfo);
                                } else {
                                    new DefaultSP(context).sendPush(intentInfo);
                                }
                            }
                        }
                    });
                }
            }
        }, delay - 100);

    }

    /**
     * Matches by id alone, ignoring any tag, and returns true at the first match.
     */
    boolean isNotificationInTray(Context context, int nid) {
        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Lists the notifications this app currently has posted.
        StatusBarNotification[] mStatusBarNotification = mNotificationManager.getActiveNotifications();

        for (StatusBarNotification sbn : mStatusBarNotification) {
            if (sbn.getId() != nid) {
                continue;
            } else {
                return true;
            }
        }
        return false;
    }

    /**Class to download bitmap image from the URL string*/
    private class DownloadImage extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Stays null if any step fails, so doInBackground then returns null.
         */
        Bitmap image_Bitmap;
        HttpURLConnection connection = null;
        String mURL;

        private DownloadImage(String aURL) {
            this.mURL = aURL;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            NVLogger.nv_log(NVLogger.LogLevel.VERBOSE,TAG, "Image Downloading Start", 2);

        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            try {
                // URL building is delegated to NVUtils. Any exception it raises lands in the catch
                // below.
                URL url = nvUtils.stringToURL(mURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStream is = connection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                // decodeStream returns null when the response is not a decodable image.
                image_Bitmap = BitmapFactory.decodeStream(bis);
                bis.close();
                connection.disconnect();


            } catch (Exception e) {
                // Errors are logged and swallowed, so the render still proceeds without an image.
                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error1 = "+e, 0);
            }
            return image_Bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Runs on the main thread. A null result clears richImg so the text-only layout is
            // used.
            if (result != null) {
                NVLogger.nv_log(NVLogger.LogLevel.INFO,TAG, "Image Downloading finish.", 2);
                richImg = result;
            } else {
                richImg = null;
                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "NULL Bitmap Image going for simple push.", 2);

            }

            // The only caller of goForPushNotification, so the notification appears only after the
            // download attempt completes.
            goForPushNotification();
        }
    }
}
