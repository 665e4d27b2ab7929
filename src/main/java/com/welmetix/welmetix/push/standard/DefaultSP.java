package com.welmetix.welmetix.push.standard;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.welmetix.welmetix.downloaders.PushIconDownloader;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.push.NVPushBuilder;
import com.welmetix.welmetix.push.ParsePushData;

/**
 * Builds and posts one standard (big-text) notification from a push Intent, the same one the push
 * workers build inline. The type and any rich image of the Intent are ignored, and no stats are
 * sent: the views were counted when the push arrived. Posting uses the push tag and nid, so it
 * replaces an earlier notification of the same push.
 */
public class DefaultSP {
    /**
     * Every failure below is logged and swallowed, so a bad push posts nothing and never throws to
     * the caller.
     */
    private final String TAG = "NV-DSP";
    Context context;
    NVPushBuilder nvBuilder;
    private Bundle pushBundle;

    public DefaultSP(Context context) {
        this.context = context;
        nvBuilder = new NVPushBuilder();
    }

    public void sendPush(Intent pushIntent) {
        try {
            if (pushIntent != null) {
                // Kept in a field because buildPush reads the whole Bundle again for the vibration
                // settings, which may happen later on the downloader's callback.
                pushBundle = pushIntent.getExtras();
                if (pushBundle != null && !pushBundle.isEmpty()) {
                    parseIntentData();
                } else {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = Data in Intent found NULL/Empty.", 0);
                }
            } else {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = Intent found NULL/Empty.", 0);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
    }

    private void parseIntentData() {
        try {
            final ParsePushData parsePD = new ParsePushData(context, pushBundle);
            // When parsing fails nothing is posted; the push is only logged.
            if (parsePD.initiate()) {
                String pushIcon = parsePD.getPushBigIcon();
                if (pushIcon != null && !pushIcon.isEmpty()) {
                    // The downloader reads a URL or a drawable name off the calling thread, and
                    // the notification is posted once, from its callback.
                    PushIconDownloader iconDownloader = new PushIconDownloader(context, new PushIconDownloader.PushIconListener() {
                        @Override
                        public void onResult(Bitmap pushIcon) {
                            buildPush(parsePD, pushIcon);
                        }
                    });
                    iconDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pushIcon);
                } else {
                    buildPush(parsePD, null);
                }
            } else {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = Standard Push data parsing failed.", 0);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
        }
    }

    private void buildPush(ParsePushData parsePD, Bitmap pushIconBitmap) {
        try {
            String title = parsePD.getTitle();
            String message = parsePD.getMessage();
            String summary = parsePD.getSummary();
            String btnTitleOne = parsePD.getBtnTitleOne();
            String btnUrlOne = parsePD.getBtnTargetUrlOne();
            String btnTitleTwo = parsePD.getBtnTitleTwo();
            String btnUrlTwo = parsePD.getBtnTargetUrlTwo();

            // Small icon, colour, vibration and sound all come from the app's settings through
            // nvBuilder, not from the push.
            NotificationCompat.Builder notificationBuilder = nvBuilder.getChannel(context, parsePD.getChannelData(), "");
            notificationBuilder.setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setSmallIcon(nvBuilder.getSmallIcon(context))
                    .setColor(nvBuilder.getMonoColor(context))
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setOnlyAlertOnce(true)
                    // A null download or an unknown drawable shows the app icon.
                    .setLargeIcon(pushIconBitmap != null ? pushIconBitmap : parsePD.getAppIcon());

            if (summary != null && !summary.isEmpty()) {
                notificationBuilder.setSubText(summary);
            }

            // The returned builder is used from here on, so getVibration may hand back a different
            // one.
            notificationBuilder = nvBuilder.getVibration(context, notificationBuilder, pushBundle);
            notificationBuilder.setSound(nvBuilder.getRingtone(context, parsePD.getSoundResName()));
            // Tapping the body runs the "default" action; the buttons get "button1" and "button2".
            notificationBuilder.setContentIntent(parsePD.getPushAction("default", true));

            // A button is added only when both its title and its target url are non-empty.
            if (btnTitleOne != null && btnUrlOne != null && !btnTitleOne.isEmpty() && !btnUrlOne.isEmpty()) {
                notificationBuilder.addAction(0, btnTitleOne, parsePD.getPushAction("button1", true));
            }
            if (btnTitleTwo != null && btnUrlTwo != null && !btnTitleTwo.isEmpty() && !btnUrlTwo.isEmpty()) {
                notificationBuilder.addAction(0, btnTitleTwo, parsePD.getPushAction("button2", true));
            }

            notifyPush(parsePD.getPushTag(), parsePD.getPushNID(), notificationBuilder.build());
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 0);
        }
    }

    /**
     * An empty tag posts with notify(id), which is the same as a null tag, so a tagged and an
     * untagged push with equal nids are two separate notifications.
     */
    private void notifyPush(String pushTAG, String pushNID, Notification notification) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // A non-numeric nid throws NumberFormatException here; it is logged and nothing is
                // shown.
                if (pushTAG != null && !pushTAG.isEmpty()) {
                    notificationManager.notify(pushTAG, Integer.parseInt(pushNID), notification);
                } else {
                    notificationManager.notify(Integer.parseInt(pushNID), notification);
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error7 = " + e, 0);
        }
    }
}
