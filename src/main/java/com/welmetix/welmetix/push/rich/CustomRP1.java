/*
 * Shows a rich push notification built from an incoming Intent. sendPush parses the payload with
 * ParsePushData, gets a channel builder and starts DownloadImage for the big picture URL. When
 * that download returns a bitmap, goForPushNotification fills a custom small layout and a
 * BigPictureStyle, then posts the notification under the payload's tag and numeric id. It then
 * queues downloadIcon on the main looper. That step sets a large icon (downloaded, or the app
 * icon) on the same shared builder and posts again under the same tag and id, replacing the first
 * notification.
 */
package com.welmetix.welmetix.push.rich;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.push.NVPushBuilder;
import com.welmetix.welmetix.push.ParsePushData;
import com.welmetix.welmetix.utilities.NVUtils;
import com.welmetix.welmetix.utilities.UIUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomRP1 {
    Context context;
    NVUtils nvUtils;
    NVPushBuilder notificationBuilder;
    /**
     * Static, so each sendPush call reassigns it for every instance; the posting code reads it
     * only after the async downloads finish.
     */
    public static NotificationManager mNotificationManager;
    /**
     * Shared by every posting step. goForPushNotification fills it first, and the icon step later
     * adds a large icon to this same builder and rebuilds it, so the second post keeps the custom
     * view and style.
     */
    private NotificationCompat.Builder mBuilder;
    private Notification mNotification;
    private final String TAG = "NV-CRP1";
    /**
     * Copied from ParsePushData only when parsing succeeds; nv_Nid must be a decimal integer
     * string because every post runs it through Integer.parseInt.
     */
    private String nv_Msg, nv_Title, nv_Nid, nv_Tag;
    /**
     * nv_PushImage is set only by DownloadImage.onPostExecute; nv_appIcon stays null if loading
     * the app icon fails.
     */
    private Bitmap nv_PushImage, nv_appIcon;
    private ParsePushData parsePushData;
    private JSONObject logsJSon;

    public CustomRP1(Context context) {
        this.context = context;
        this.nvUtils = new NVUtils(context);
        this.notificationBuilder = new NVPushBuilder();
    }

    public void sendPush(Intent intent) {
        this.parsePushData = new ParsePushData(context, intent);
        // On false no fields are copied and no download starts, but the channel builder and log
        // JSON below are still prepared.
        boolean crp1_flag = this.parsePushData.initiate();
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channel = "";
        try {
            // A missing extras bundle throws here; the catch logs it and the channel stays the
            // empty string.
            channel = intent.getExtras().getString("channel");
        } catch (Exception e){
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error5 = "+e,0);
        }
        mBuilder = notificationBuilder.getChannel(context, channel, "");

        // Passed along with later download error logs, so each failure carries the push id and the
        // payload.
        logsJSon = new JSONObject();
        try{
            logsJSon.put("PUSH-NID", parsePushData.getPushNID());
            logsJSon.put("Payload", nvUtils.formatIntentData(intent.getExtras(),false));
        }catch (JSONException e){
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error6 = "+e,0);
        }

        if (crp1_flag) {
            nv_Nid = parsePushData.getPushNID();
            nv_Msg = parsePushData.getMessage();
            nv_Title = parsePushData.getTitle();
            nv_Tag = parsePushData.getPushTag();
            String nv_PushRichImage = parsePushData.getPushRichImage();
            // getPushRichImage gives "" for no image. In that case no download starts, and
            // nothing is posted by this class.
            if (!nv_PushRichImage.isEmpty()) {
                // Runs asynchronously; the notification is posted only from its onPostExecute,
                // never from this method.
                new DownloadImage(nv_PushRichImage).execute();
            }
        } else {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"There was an Error in Parsing Push Data.",0);
        }

        try{
            // If this throws, nv_appIcon stays null, and both the layout and the large-icon
            // fallback receive a null bitmap.
            nv_appIcon = new UIUtils(context).getAppIcon(context.getPackageManager(),context.getPackageName());
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR,TAG,"Error47 = " + e,0);
        }
    }

    private void goForPushNotification() {
        String nv_PushBigIcon = parsePushData.getPushBigIcon();
        // downloadIcon only posts a Runnable to the main looper, so its body runs after this
        // method has built and posted the first notification; it then rebuilds the same builder
        // and re-posts under the same tag and id.
        downloadIcon(nv_PushBigIcon);
        try {
            RemoteViews remoteViewSmall = new RemoteViews(context.getPackageName(), R.layout.nv_custom_sp_1);
            remoteViewSmall.setViewVisibility(R.id.mainRL2, View.GONE);
            remoteViewSmall.setImageViewBitmap(R.id.nv_pushImage, nv_PushImage);
            remoteViewSmall.setTextViewText(R.id.nv_title, nv_Title);
            remoteViewSmall.setTextViewText(R.id.nv_msg, nv_Msg);
            remoteViewSmall.setImageViewBitmap(R.id.appIcon, nv_appIcon);
            // One PendingIntent serves as both the layout's click target and the notification's
            // content intent.
            PendingIntent pendingActionIntent = parsePushData.getPushAction("default", true);
            remoteViewSmall.setOnClickPendingIntent(R.id.mainPushLayout, pendingActionIntent);

            NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle().bigPicture(nv_PushImage).setSummaryText(nv_Msg);

            mBuilder.setCustomContentView(remoteViewSmall)
                    .setContentTitle(nv_Title)
                    .setContentText(nv_Msg)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setAutoCancel(true)
                    .setStyle(s)
                    .setContentIntent(pendingActionIntent)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setColor(notificationBuilder.getMonoColor(context));

            mNotification = mBuilder.build();

            // Example: tag "promo" and nid "1024" post as ("promo", 1024); with a null or empty
            // tag the post uses id 1024 alone. A later post with the same pair replaces this one.
            if ( (nv_Tag!=null) && !(nv_Tag.equals("")) && (!nv_Tag.isEmpty()) ) {
                mNotificationManager.notify(nv_Tag,Integer.parseInt(nv_Nid),mNotification);
            } else {
                mNotificationManager.notify(Integer.parseInt(nv_Nid),mNotification);
            }

        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error2 = "+e,0);
        }
    }

    /**
     * Fetches the rich image off the main thread and hands the bitmap back to the main thread in
     * onPostExecute.
     */
    private class DownloadImage extends AsyncTask<Void, Void, Bitmap> {
        HttpURLConnection connection = null;
        Bitmap image_Bitmap;
        String mURL;

        private DownloadImage(String url) {
            mURL = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            NVLogger.nv_log(NVLogger.LogLevel.VERBOSE,TAG,"Image Downloading Start",2);
        }

        @Override
        protected Bitmap doInBackground(Void... strings) {

            try {
                // Any failure here (bad URL, network, stream) is caught and logged with logsJSon,
                // and the task returns image_Bitmap still null. A body that is not a decodable
                // image makes decodeStream return null without throwing.
                connection = (HttpURLConnection) nvUtils.stringToURL(mURL).openConnection();
                connection.connect();

                InputStream inputStream = connection.getInputStream();
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                image_Bitmap = BitmapFactory.decodeStream(bufferedInputStream);
                bufferedInputStream.close();
                connection.disconnect();
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error1 = "+e,0,logsJSon);
            }
            return image_Bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null bitmap ends the flow here: nothing is posted for this push.
            if (bitmap != null) {
                NVLogger.nv_log(NVLogger.LogLevel.INFO,TAG,"Image Downloading finish.",2);
                nv_PushImage = bitmap;
                goForPushNotification();
            } else {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Downloaded Bitmap Image is NULL.",2,logsJSon);
            }
        }
    }

    private void downloadIcon(final String nv_pushBigIcon) {
        // Posting to the main looper defers the icon step until the caller returns, and starts
        // iconImageAsync from the main thread.
        Handler uiHandler = new Handler(context.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Boolean iconFlag = false;
                if ((nv_pushBigIcon != null) && !(nv_pushBigIcon.isEmpty())) {
                    // Only URLs ending in .jpg, .jpeg or .png are downloaded; "a.png?x=1" ends in
                    // "?x=1", so it takes the app-icon branch.
                    if (nv_pushBigIcon.endsWith(".jpg") || nv_pushBigIcon.endsWith(".jpeg") || nv_pushBigIcon.endsWith(".png")) {
                        new iconImageAsync(mBuilder, mNotificationManager).execute(nv_pushBigIcon);
                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.INFO,TAG,"Icon Value is not a URL.",0,logsJSon);
                        iconFlag = true;
                    }
                } else{
                    NVLogger.nv_log(NVLogger.LogLevel.INFO,TAG,"Icon Url is Null/Empty.",0,logsJSon);
                    iconFlag = true;
                }

                // iconFlag marks the two fallback cases; in the download case, posting is left to
                // iconImageAsync.onPostExecute.
                if (iconFlag == true) {
                    try {
                        mBuilder.setLargeIcon(nv_appIcon);
                        mNotification = mBuilder.build();

                        if ( (nv_Tag!=null) && !(nv_Tag.equals("")) && (!nv_Tag.isEmpty()) ) {
                            // A non-numeric nv_Nid makes Integer.parseInt throw; the catch below
                            // only logs it, so nothing is posted.
                            mNotificationManager.notify(nv_Tag,Integer.parseInt(nv_Nid),mNotification);
                        } else {
                            mNotificationManager.notify(Integer.parseInt(nv_Nid),mNotification);
                        }
                    } catch (Exception e) {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error7 = "+e,0);
                    }
                }
            }
        });
    }

    /**
     * Keeps its own references to the builder and manager it is given, which are the outer
     * instance's current ones, so it re-posts the same notification.
     */
    public class iconImageAsync extends AsyncTask<String, Void, Bitmap> {
        InputStream in = null;
        Bitmap imgBitmap = null;
        NotificationCompat.Builder mBuilder;
        NotificationManager mNotificationManager;

        iconImageAsync(NotificationCompat.Builder builder, NotificationManager notificationManager) {
            mBuilder = builder;
            mNotificationManager = notificationManager;
        }
        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                in = new URL(params[0]).openStream();
                imgBitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                NVLogger.nv_log(context,NVLogger.LogLevel.ERROR,TAG,"Error4 = "+e,0);
            }
            return imgBitmap;
        }

        protected void onPostExecute(Bitmap downloadedBitmap) {
            super.onPostExecute(downloadedBitmap);
            try {
                // A failed download still re-posts, with the app icon as the large icon.
                if (downloadedBitmap!=null) {
                    mBuilder.setLargeIcon(downloadedBitmap);
                } else {
                    NVLogger.nv_log(NVLogger.LogLevel.INFO,TAG,"Downloaded Icon is Null.",0,logsJSon);
                    mBuilder.setLargeIcon(nv_appIcon);
                }
                mNotification = mBuilder.build();

                // This tag check has no equals("") test, but isEmpty covers the same case, so tag
                // handling matches the other two post sites.
                if ( (nv_Tag!=null) && (!nv_Tag.isEmpty()) ) {
                    mNotificationManager.notify(nv_Tag,Integer.parseInt(nv_Nid),mNotification);
                } else {
                    mNotificationManager.notify(Integer.parseInt(nv_Nid),mNotification);
                }

            } catch (Exception e) {
                NVLogger.nv_log(context,NVLogger.LogLevel.ERROR,TAG,"Error3 = "+e,0);
            }
        }
    }
}
