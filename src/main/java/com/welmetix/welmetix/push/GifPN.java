/*
 * Builds a rich push notification whose expanded view plays an animation made from a list of
 * downloaded images. init saves the incoming intent to preferences, reads the image URLs and an
 * optional delay, and starts a background download. When the download finishes, the frames are
 * string-encoded, written to gif_file.txt, and gotoNextForNotification builds and posts the
 * notification with the first frame. A worker thread then re-posts it under the same id with each
 * next frame until playNotificationCheck is cleared, and playPauseFunction toggles that flag. If
 * the image list cannot be parsed or converted, the push is handed to simplePush instead.
 */
package com.welmetix.welmetix.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.NVBitmapMethods;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.utilities.NVUtils;
import com.welmetix.welmetix.utilities.UIUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used as a process-wide singleton, and most of its state is static, so the worker thread, the
 * pause handler and any later getInstance caller all act on the same notification and frames.
 */
public class GifPN {

    private static GifPN instance = null;
    private final String TAG = "NV-GIS";

    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    public static int iGifNid;
    public static String tag = "";
    private static String nid = "";

    private static Context context;
    private Intent pushIntent;
    /**
     * The view, the built notification and the manager are static so mPauseGif and the animation
     * thread reach the posted notification through whichever caller got the instance.
     */
    private static RemoteViews bigRemoteView;
    /**
     * This play/pause flag is shared with the animation thread: the loop in mPlayGif ends at its
     * next check once it is false, and playPauseFunction reads it to choose which way to toggle.
     */
    public static Boolean playNotificationCheck = false;
    private String iconUrl = null;
    private Bitmap iconbmp;
    private static Notification gifNotification;
    public static NotificationManager gifNotificationManager;
    private JSONObject jsonLogs;
    private JSONArray mainFileData;
    private JSONArray imagesUrlArray;
    private ArrayList urlList;
    private NVPushBuilder nvBuilder;
    private ParsePushData parsePushData;
    /**
     * Frame interval in milliseconds, kept as a string. It is null after init when the payload has
     * no "t", and gotoNextForNotification then fills it so that it ends up between 500 and 5000.
     */
    private static String animationDelay = null;
    /**
     * Serves only as an indexed frame container read with getFrame. Its own 800 ms frame durations
     * never drive the timing; the loop sleeps for animationDelay instead.
     */
    private static AnimationDrawable animationDrawable;
    boolean checkHeader = true;
    String nv_journeyInfo;
    String actionExtra = "";
    String sid = "";

    /**
     * Creates the singleton on the first call but replaces the shared context on every call, so
     * later work runs against the most recent caller's context.
     */
    public static GifPN getInstance(Context mContext) {
        if (instance == null) {
            instance = new GifPN();
        }
        context = mContext;
        return instance;
    }

    /**
     * Starts the flow for one push and does nothing for a null intent. The notification appears
     * later, from DownloadBitMaps.onPostExecute, not before this method returns.
     */
    void init(final Intent intent, ParsePushData pData) {

        if (intent != null) {
            this.pushIntent = intent;
            settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            editor = settings.edit();
            // The intent is saved as a URI so that gotoNextForNotification can rebuild it with
            // Intent.parseUri when the in-memory push data is gone.
            String intentUri = intent.toUri(Intent.URI_INTENT_SCHEME);
            editor.putString("GifData", intentUri);
            editor.apply();
            parsePushData = pData;
            NVUtils objNVUtils = new NVUtils(context);

            nvBuilder = new NVPushBuilder();

            try {
                nid = pData.getPushNID();
                // jsonLogs holds the NID and the formatted payload, which are passed as extra
                // context to the error logs of the download and conversion steps.
                jsonLogs = new JSONObject();
                jsonLogs.put("PUSH-NID", nid);
                jsonLogs.put("Payload", objNVUtils.formatIntentData(intent.getExtras(), false));

            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error20 = " + e, 0);

            }


            //Read crousel Images URL array from intent
            String imagesJson = "";
            try {
                imagesJson = intent.getStringExtra("crousel");

            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);

            }



            try {
                iconUrl = intent.getStringExtra("icon");
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);

            }

            try {
                // The carousel extra is expected to be an array of objects, each with a URL under
                // "d" and an optional delay under "t". For example, [{"d":u1},{"d":u2,"t":"1200"}]
                // yields two URLs and a delay of "1200"; if several objects carry "t", the last
                // one wins.
                imagesUrlArray = new JSONArray(imagesJson);
                urlList = new ArrayList();
                // Reset here so that a delay from an earlier push is not carried over when this
                // payload has no "t".
                animationDelay = null;
                for (int i = 0; i < imagesUrlArray.length(); i++) {
                    JSONObject jsonimagesUrlObj = imagesUrlArray.getJSONObject(i);
                    String imgUrl = jsonimagesUrlObj.getString("d");
                    urlList.add(imgUrl);
                    if (jsonimagesUrlObj.has("t")) {
                        animationDelay = jsonimagesUrlObj.getString("t");
                    }
                }
                //download images from url and create bitmap array
                DownloadBitMaps downLoadBitmapObj = new DownloadBitMaps(urlList);
                // Runs asynchronously; the flow continues in onPostExecute on the main thread.
                downLoadBitmapObj.execute();

            } catch (Exception e) {
                // A parse failure here, such as a malformed array or an element without "d",
                // switches to the plain push path instead of the animated notification.
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
                simplePush(pushIntent, context);
            }

        }
    }


    // download bitmaps from URL in background
    private class DownloadBitMaps extends AsyncTask<Void, Void, ArrayList> {
        /**
         * URLs in payload order. Each URL that downloads becomes the next bitmap in
         * bitmapArrayList, so a URL that fails moves every later frame down one index.
         */
        private ArrayList mUrlList;
        int urlLength;
        HttpURLConnection connection = null;
        ArrayList bitmapArrayList;

        private DownloadBitMaps(ArrayList urlList) {
            mUrlList = urlList;
        }


        /**
         * Runs on the main thread before doInBackground, fixing the loop count and creating the
         * result list.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            urlLength = mUrlList.size();
            bitmapArrayList = new ArrayList();
        }

        @Override
        protected ArrayList doInBackground(Void... params) {

            InputStream input = null;
            // Downloads run one after another on the background thread. An error on one URL is
            // logged and the loop moves on, so the result can hold fewer frames than there were
            // URLs.
            for (int i = 0; i < urlLength; i++) {

                String urlInArray = (String) mUrlList.get(i);
                URL url = new NVUtils(context).stringToURL(urlInArray);
                try {
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();
                    InputStream isr = connection.getInputStream();
                    input = new BufferedInputStream(isr);
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    bitmapArrayList.add(bitmap);
                    input.close();
                    connection.disconnect();

                } catch (Exception e) {
                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0, jsonLogs);
                }

            }
            try {
                // The large icon is fetched only after all the frames, and a failure here is
                // logged without affecting the frames already collected.
                if (iconUrl != null) {
                    NVUtils objnvUtils = new NVUtils(context);
                    URL iconStringToUrl = objnvUtils.stringToURL(iconUrl);
                    connection = (HttpURLConnection) iconStringToUrl.openConnection();
                    connection.connect();
                    InputStream iconInputStream = connection.getInputStream();
                    InputStream iconinput = new BufferedInputStream(iconInputStream);
                    iconbmp = BitmapFactory.decodeStream(iconinput);
                    iconinput.close();
                    connection.disconnect();

                }
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0, jsonLogs);
            }

            return bitmapArrayList;
        }

        @Override
        protected void onPostExecute(ArrayList result) {
            super.onPostExecute(result);
            try {
                if (iconbmp != null) {
                    settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    editor = settings.edit();
                    String iconString = NVBitmapMethods.bitmapToString(iconbmp);
                    editor.putString("iconBmp", iconString);
                    editor.apply();
                }
                if (result != null) {
                    replaceUrlsWithImages(result);
                }
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 0);

            }

        }
    }


    /**
     * Convert bitmaps array to string array
     *
     * @param result List of Bitmaps
     */
    private void replaceUrlsWithImages(ArrayList result) {
        // Bitmap i overwrites entry i of imagesUrlArray with an object that holds only the encoded
        // image under "d", so the "t" keys do not reach the file; the delay survives only in the
        // static animationDelay.
        try {
            int bitmapSize = result.size();
            mainFileData = new JSONArray();
            for (int i = 0; i < bitmapSize; i++) {
                Bitmap bmpObj = (Bitmap) result.get(i);
                JSONObject json = new JSONObject();
                String imageStringBase64 = NVBitmapMethods.bitmapToString(bmpObj);
                json.put("d", imageStringBase64);
                imagesUrlArray.put(i, json);
            }
            mainFileData = imagesUrlArray;
            String dataString = mainFileData.toString();

            NVUtils objNVUtils = new NVUtils(context);
            // The frames are written to gif_file.txt so that a later gotoNextForNotification(true)
            // can rebuild the animation. The notification is built only when the write succeeds
            // and the file reads back non-null, yet the frames are then taken from memory.
            Boolean isFileCreated = objNVUtils.writeToFile("gif_file.txt", dataString);
            if (isFileCreated == true) {
                JSONArray dataFromFile = objNVUtils.openFile(context, "gif_file.txt", 1);
                if (dataFromFile != null) {
                    gotoNextForNotification(false);
                }
            } else {
                NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "File Not Written !!!", 0);
            }
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error8 = " + e, 0, jsonLogs);
            // A conversion or file error falls back to the plain push path.
            simplePush(pushIntent, context);
        }
    }


    /**
     * Handle Notification and it's layout
     *
     * @param reloadFromFile Boolean value (true or false)
     */
    private void gotoNextForNotification(Boolean reloadFromFile) {

        // Frames come from memory on the first build, and from gif_file.txt when mPlayGif calls
        // this with true.
        JSONArray gifFile = mainFileData;
        if (reloadFromFile.equals(true)) {
            NVUtils objNVUtils = new NVUtils(context);

            gifFile = objNVUtils.openFile(context, "gif_file.txt", 10);


        }

        if (gifFile != null) {

            // Each frame is added with a fixed 800 ms duration. A frame that fails to decode is
            // logged and left out, which moves every later frame down one index.
            animationDrawable = new AnimationDrawable();

            for (int i = 0; i < gifFile.length(); i++) {
                try {

                    JSONObject jsonimageObj = gifFile.getJSONObject(i);

                    String imageBase64 = jsonimageObj.getString("d");
                    Bitmap frameBitmap = NVBitmapMethods.stringToBitmap(imageBase64);
                    animationDrawable.addFrame(new BitmapDrawable(frameBitmap), 800);

                } catch (Exception e) {
                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error9 = " + e, 0);
                }
            }
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The default "0" is not a valid intent URI, so when nothing was saved parseUri throws and
        // notificationIntent stays null. The extras reads below then fall into their catch blocks
        // and get null.
        String intentString = settings.getString("GifData", "0");
        Intent notificationIntent = null;
        try {
            notificationIntent = Intent.parseUri(intentString, 0);
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error10 = " + e, 0);

        }
        // A new instance, after the process was recreated, has no push yet: it is read back from
        // the saved intent.
        if (parsePushData == null) {
            pushIntent = notificationIntent;
            parsePushData = new ParsePushData(context, notificationIntent);
            parsePushData.initiate();
            nvBuilder = new NVPushBuilder();
        }
        // Every value comes from the parsed push, whether it was passed to init or rebuilt from
        // the saved intent. nid must later parse as an int because it is the notification id.
        tag = parsePushData.getPushTag();
        String title = parsePushData.getTitle();
        String message = parsePushData.getMessage();
        nid = parsePushData.getPushNID();
        sid = parsePushData.getSid();
        String soundResSmall = parsePushData.getSoundResName();
        String summary = parsePushData.getSummary();
        actionExtra = parsePushData.getActionExtra();
        String btnTitleOne = parsePushData.getBtnTitleOne();
        String btnTitleTwo = parsePushData.getBtnTitleTwo();
        String btnTargetURLOne = parsePushData.getBtnTargetUrlOne();
        String btnTargetURLTwo = parsePushData.getBtnTargetUrlTwo();
        nv_journeyInfo = parsePushData.getJourneyInfo();


        Bitmap iconBmp = null;
        String iconBmpString;
        // Get the cached icon bitmap
        SharedPreferences settingsIcon = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The icon cached by onPostExecute is passed through preferences, and "0" marks that none
        // was stored, in which case no large icon is set.
        iconBmpString = settingsIcon.getString("iconBmp", "0");

        if (!iconBmpString.equals("0")) {
            iconBmp = NVBitmapMethods.stringToBitmap(iconBmpString);
        } else {
            iconBmp = null;
        }


        //anim_interval which is in milisecond and should be between 500 to 5000 milisecond
        try {
            // The delay is chosen in this order: payload "t", then the nv_gifAnimationDelay
            // integer resource, then 800, and any value outside 500..5000 becomes 800. For
            // example, "1200" stays 1200, "300" becomes 800, no "t" with a resource of 6000 gives
            // 800, and a non-numeric "t" reaches the catch and gives 800.
            if (animationDelay == null) {
                int animdelay = 800;
                int interval;
                int resIntId = context.getResources().getIdentifier("nv_gifAnimationDelay", "integer", context.getPackageName());
                if (resIntId != 0) {
                    interval = context.getResources().getInteger(resIntId);
                    if (interval >= 500 && interval <= 5000) {
                        animdelay = interval;
                    }
                }
                animationDelay = String.valueOf(animdelay);
            } else {
                int payloadDelay = Integer.parseInt(animationDelay);
                if (payloadDelay < 500 || payloadDelay > 5000) {
                    animationDelay = String.valueOf(800);
                }
            }
        } catch (Exception e) {
            animationDelay = String.valueOf(800);
        }


        //get notification played status from intent extra
        String autoPlayString = null;
        try {
            autoPlayString = notificationIntent.getStringExtra("autoPlay");
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error12 = " + e, 0);
        }

        //play animation on push received
        if (autoPlayString == null) {
            // Autoplay is the default. Null (also when the saved intent could not be parsed),
            // empty or "true" start playing, while any other value, such as "false", leaves only
            // the first frame posted.
            playNotificationCheck = true;
        } else if (autoPlayString.isEmpty()) {
            playNotificationCheck = true;
        } else if (autoPlayString.equals("true")) {
            playNotificationCheck = true;
        } else
            playNotificationCheck = false;

        //Expanded Notification Layout Handling
        bigRemoteView = new RemoteViews(context.getPackageName(), R.layout.bigcustompush);
        String show_HeaderString = null;
        try {
            show_HeaderString = notificationIntent.getStringExtra("showHeader");
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error14 = " + e, 0);
        }
        // From Android 12 (API 31) the header is always hidden, whatever the payload or the
        // resource says.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            show_HeaderString = "no";
        }

        // With no payload value, the nvShowHeaderCustomNotif integer resource decides: 0 hides the
        // header, while 1, any other value or a missing resource shows it. A payload value other
        // than "yes" hides it.
        if (show_HeaderString == null || show_HeaderString.isEmpty()) {
            int resIntId = context.getResources().getIdentifier("nvShowHeaderCustomNotif", "integer", context.getPackageName());
            if (resIntId != 0) {
                int showHeaderValue = context.getResources().getInteger(resIntId);
                if (showHeaderValue == 1) {
                    checkHeader = true;
                } else if (showHeaderValue == 0) {
                    checkHeader = false;
                    bigRemoteView.setViewVisibility(R.id.headerLayout, View.GONE);
                } else {
                    checkHeader = true;
                }
            } else {
                checkHeader = true;
            }
        } else if (show_HeaderString.equals("yes")) {
            checkHeader = true;
        } else {
            checkHeader = false;
            bigRemoteView.setViewVisibility(R.id.headerLayout, View.GONE);
        }


        // The header title uses the application label first, then an app_name string resource, and
        // otherwise an empty text.
        int labelRes = context.getApplicationInfo().labelRes;
        if (labelRes != 0) {
            String appName = context.getString(labelRes);
            bigRemoteView.setTextViewText(R.id.headerTile, appName);
        } else {
            int resId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
            if (resId != 0) {
                String appName1 = context.getResources().getString(resId);
                if (!appName1.isEmpty() && !appName1.equals(null)) {
                    bigRemoteView.setTextViewText(R.id.headerTile, appName1);
                } else {
                    bigRemoteView.setTextViewText(R.id.headerTile, "");
                }
            } else {
                bigRemoteView.setTextViewText(R.id.headerTile, "");
            }
        }
        UIUtils objuiUtils = new UIUtils(context);
        Bitmap icon = objuiUtils.getAppIcon(context.getPackageManager(), context.getPackageName());
        bigRemoteView.setImageViewBitmap(R.id.smallicon, icon);

        if (summary != null && !summary.isEmpty()) {
            bigRemoteView.setTextViewText(R.id.summmeryTile, "\u2022 " + summary);
        }


        //set time on expanded Notification
        Calendar calendar = Calendar.getInstance();
        // Builds a 12-hour time string by hand, with a leading 0 for minutes under 10. For
        // example, 14:07 gives "2:07 PM", 12:30 gives "12:30 PM" and 9:05 gives "9:05 AM".
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int hourOfDay = 0, minute = 0, hour1;
        String AM_PM, pushTimeText;
        // AM/PM setting
        if (hour >= 12) {
            AM_PM = "PM";
            hour1 = hour - 12;
            if (hour1 == 0) {
                hourOfDay = 12;
            } else {
                hourOfDay = hour1;
            }
        } else {
            AM_PM = "AM";
            hourOfDay = hour;
        }
        minute = calendar.get(Calendar.MINUTE);

        // time formatting
        if (minute < 10) {
            pushTimeText = hourOfDay + ":" + 0 + minute + " " + AM_PM;
        } else {
            pushTimeText = hourOfDay + ":" + minute + " " + AM_PM;
        }
        bigRemoteView.setTextViewText(R.id.timepush, pushTimeText);

        //Button Implementation
        int btnCount = 0;
        // A button is shown only when both its title and its target URL are non-empty. btnCount
        // counts the hidden buttons, so when both are hidden the whole button row is removed.
        if (btnTitleOne.equals("") || btnTargetURLOne.equals("")) {
            bigRemoteView.setViewVisibility(R.id.btnId1, View.GONE);
            btnCount++;
        } else {
            bigRemoteView.setViewVisibility(R.id.btnId1, View.VISIBLE);
            bigRemoteView.setTextViewText(R.id.btnId1, btnTitleOne);
            // The click action comes from ParsePushData under the key "button1"; the second button
            // uses "button2" and the notification body uses "default".
            PendingIntent pd1 = parsePushData.getPushAction("button1", true);
            bigRemoteView.setOnClickPendingIntent(R.id.btnId1, pd1);
        }


        if (btnTitleTwo.equals("") || btnTargetURLTwo.equals("")) {
            bigRemoteView.setViewVisibility(R.id.btnId2, View.GONE);
            btnCount++;
        } else {
            bigRemoteView.setViewVisibility(R.id.btnId2, View.VISIBLE);
            bigRemoteView.setTextViewText(R.id.btnId2, btnTitleTwo);
            PendingIntent pd2 = parsePushData.getPushAction("button2", true);
            bigRemoteView.setOnClickPendingIntent(R.id.btnId2, pd2);
        }


        if (btnCount == 2) {
            bigRemoteView.setViewVisibility(R.id.btnLayout, View.GONE);
        }

        String channelName = "";
        try {
            // The channel is read from the live pushIntent, not from the intent saved in
            // preferences.
            channelName = pushIntent.getStringExtra("channel");
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error19 = " + e, 0);
        }
        gifNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = nvBuilder.getChannel(context, channelName, "");

        // setOnlyAlertOnce matters because the animation re-posts the same id for every frame:
        // with it, only the first post sounds or vibrates.
        builder.setCustomBigContentView(bigRemoteView)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.sm_push_logo)
                .setContentText(message)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if (iconBmp != null) {
            builder.setLargeIcon(iconBmp);
        }

        if (summary != null && !summary.isEmpty()) {
            builder.setSubText(summary);
        }


        builder.setContentIntent(parsePushData.getPushAction("default", true));

        builder = nvBuilder.getVibration(context, builder, pushIntent.getExtras());




        // The small icon is the drawable named by the nv_monoImageName string resource, else a
        // drawable looked up under the name sm_push_logo, and otherwise the
        // R.drawable.sm_push_logo set above remains.
        Boolean monoIconMissing= false;
        int resIdm = context.getResources().getIdentifier("nv_monoImageName", "string", context.getPackageName());
        if (resIdm != 0) {
            String notificationImage = context.getString(resIdm);
            int resIntId = context.getResources().getIdentifier(notificationImage, "drawable", context.getPackageName());
            if (resIntId != 0) {
                builder.setSmallIcon(resIntId);
            } else
                monoIconMissing= true;
        }
        else
            monoIconMissing= true;
        if(monoIconMissing== true) {
            int resIntId = context.getResources().getIdentifier("sm_push_logo", "drawable", context.getPackageName());
            if (resIntId != 0) {
                builder.setSmallIcon(resIntId);
            }
        }

        //Background color of Notification Icon
        int resIColor = context.getResources().getIdentifier("push_small_icon_background", "color", context.getPackageName());

        // The accent color comes from push_small_icon_background, with the same fixed fallback
        // used both when the resource is missing and when reading it throws.
        if (resIColor != 0) {
            try {
                int color = context.getResources().getColor(resIColor);
                builder.setColor(color);
            } catch (Exception e) {
                int color = Color.parseColor("#a03844");
                builder.setColor(color);
            }

        } else {
            int color = Color.parseColor("#a03844");
            builder.setColor(color);
        }

        Uri sound = nvBuilder.getRingtone(context, soundResSmall);
        builder.setSound(sound);

        gifNotification = builder.build();
        // bigContentView is also set directly on the built Notification. It is the same
        // RemoteViews object as bigRemoteView, so changes made through either reference affect one
        // view tree.
        gifNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        gifNotification.bigContentView = bigRemoteView;

        // Swiping the notification away and tapping the image both reach PushDismissListener. They
        // are told apart by the "id" extra 110 or 113 and by distinct request codes, so the system
        // keeps the two PendingIntents separate.
        Intent intentDelete = new Intent(context, PushDismissListener.class);
        intentDelete.putExtra("id", 110);
        PendingIntent deletePendingIntent = PendingIntent.getService(context, 110, intentDelete, PendingIntent.FLAG_IMMUTABLE);
        // iGifNid exposes the notification id as an int. A non-numeric nid throws here, before
        // anything is posted.
        iGifNid = Integer.parseInt(nid);

        Intent playPauseIntent = new Intent(context, PushDismissListener.class);
        playPauseIntent.putExtra("id", 113);
        playPauseIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent playPausePendingIntent = PendingIntent.getService(context, 113, playPauseIntent, PendingIntent.FLAG_IMMUTABLE);

        bigRemoteView.setOnClickPendingIntent(R.id.gifBackground, playPausePendingIntent);

        gifNotification.deleteIntent = deletePendingIntent;


        // The first frame is shown statically before the loop starts, which is why mPlayGif begins
        // at index 1; this step needs at least one decoded frame.
        BitmapDrawable frame = (BitmapDrawable) animationDrawable.getFrame(0);
        gifNotification.bigContentView.setImageViewBitmap(R.id.gifBackground, frame.getBitmap());

        // Posting with the push tag, when one is set, makes (tag, id) the key, so every later
        // re-post under the same pair replaces this notification instead of adding a new one.
        if (tag != null && !tag.equals("") && !tag.isEmpty()) {
            bigRemoteView.setViewVisibility(R.id.videoPreviewPlayButton, View.INVISIBLE);
            gifNotificationManager.notify(tag, Integer.parseInt(nid), gifNotification);
        } else {
            bigRemoteView.setViewVisibility(R.id.videoPreviewPlayButton, View.INVISIBLE);
            gifNotificationManager.notify(Integer.parseInt(nid), gifNotification);
        }
        mPlayGif();
    }



    //expanded Notification animation image play
    private void mPlayGif() {
        // A null view means gotoNextForNotification has not run in this process. The notification
        // is then rebuilt from gif_file.txt, and that rebuild ends by calling mPlayGif again, this
        // time with the view set.
        if (bigRemoteView == null) {
            gotoNextForNotification(true);
        } else {
            bigRemoteView.setViewVisibility(R.id.videoPreviewPlayButton, View.INVISIBLE);
            gifNotification.defaults = 0;
            // Each call starts a new thread. Its loop waits animationDelay ms, puts frame i into
            // the shared view and re-posts under the same key; with three frames, the order after
            // the static frame 0 is 1, 2, 0, 1 and so on.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int i = 1;
                    while (true) {
                        try {
                            // Checked before each sleep. After a pause, the thread can still
                            // finish one sleep and set one more frame, but the check further down
                            // stops it from re-posting that frame.
                            if (playNotificationCheck == false)
                                break;
                            SystemClock.sleep(Integer.parseInt(animationDelay));
                            BitmapDrawable frame = (BitmapDrawable) animationDrawable.getFrame(i);
                            gifNotification.bigContentView.setImageViewBitmap(R.id.gifBackground, frame.getBitmap());
                            if (playNotificationCheck.equals(true)) {
                                if (tag != null && !tag.equals("") && !tag.isEmpty()) {
                                    gifNotificationManager.notify(tag, Integer.parseInt(nid), gifNotification);
                                } else {
                                    gifNotificationManager.notify(Integer.parseInt(nid), gifNotification);
                                }

                            }
                            i++;
                            if (i >= animationDrawable.getNumberOfFrames()) {
                                i = 0;
                            }
                        } catch (Exception e) {
                            // Any exception is logged and ends the loop, leaving the last posted
                            // frame on screen.
                            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error17 = " + e, 0);
                            break;
                        }
                    }
                }
            }).start();
            gifNotification.defaults = 0;
        }

    }

    //expanded Notification animation image pause
    public void mPauseGif() {
        // Clearing the flag stops the running loop. Then, 80 ms later on the calling thread's
        // Looper (so the caller needs one), the play icon is shown over the current frame and the
        // notification is re-posted.
        playNotificationCheck = false;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                bigRemoteView.setViewVisibility(R.id.videoPreviewPlayButton, View.VISIBLE);
                gifNotification.bigContentView.setImageViewResource(R.id.videoPreviewPlayButton, R.drawable.playgificon);
                if (tag != null && !tag.equals("") && !tag.isEmpty()) {
                    gifNotificationManager.notify(tag, Integer.parseInt(nid), gifNotification);
                } else {
                    gifNotificationManager.notify(Integer.parseInt(nid), gifNotification);
                }
            }
        }, 80);
    }

    /**
     * When paused, this sets the flag and starts a fresh loop, which resumes from index 1 rather
     * than from the paused frame; when playing, it pauses.
     */
    public void playPauseFunction() {
        if (playNotificationCheck == false) {
            playNotificationCheck = true;
            mPlayGif();

        } else {
            mPauseGif();
        }

    }


    /**
     * Fallback for when the animation cannot be prepared. A push with a non-empty "type" extra is
     * re-typed as "1" and queued for PushIntentService under job id 557890; a missing "type" ends
     * in the catch, so nothing is queued.
     */
    private void simplePush(Intent intent, Context context) {
        try {
            if (!intent.getStringExtra("type").equals("")) {
                intent.putExtra("type", "1");
                JobIntentService.enqueueWork(context, PushIntentService.class, 557890, intent);

            }
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error18 = " + e, 0);
        }
    }

}
