/*
 * Renders one slide of a carousel or slider push as a custom expanded notification and posts it
 * under the payload's tag and nid. The constructor stores its inputs and calls showCarousel at
 * once. showCarousel clamps the requested slide index, loads that slide and an icon from internal
 * storage, wires the click intents for the image, arrows and buttons, fills the header, and posts
 * through a builder from NVPushBuilder. Each arrow intent made by slideIntent carries every
 * original extra plus the new index, so the next render gets the same payload with only "nextId"
 * changed. Errors are logged and leave the notification unposted or unchanged.
 */
package com.welmetix.welmetix.push.crousel;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.UpdateNotificationService;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.push.NVPushBuilder;
import com.welmetix.welmetix.push.ParsePushData;
import com.welmetix.welmetix.utilities.NVUtils;
import com.welmetix.welmetix.utilities.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Carousel (type "6") and slider (type "3") push built from the images the push flow saved, one
 * slide at a time. The slide shown is the int extra "nextId"; previous/next go through
 * UpdateNotificationService, which builds this push again with the new index under the same tag
 * and nid. On type 6 the two buttons are the payload's CTAs, on type 3 they step the slides.
 * Posting is done by the constructor; nothing is downloaded here.
 */
public class CarouselPN {
    private final String TAG = "NV-CPN";
    Context context;
    Intent pushIntent;
    JSONArray savedImages, savedIcons;
    ParsePushData parsePD;
    NVPushBuilder nvBuilder;
    NVUtils nvUtils;
    /**
     * Set at the start of showCarousel and read by slideIntent, so slideIntent works only after
     * that. It must parse as an int for the notify call and the request-code arithmetic.
     */
    private String nid;

    /**
     * actionParams is the payload's, which the click intents of parsed already carry.
     */
    public CarouselPN(Context context, Intent pushIntent, JSONArray savedImages, String actionParams, JSONArray savedIcons, ParsePushData parsed) {
        this.context = context;
        this.pushIntent = pushIntent;
        this.savedImages = savedImages;
        this.savedIcons = savedIcons;
        this.parsePD = parsed;
        nvBuilder = new NVPushBuilder();
        nvUtils = new NVUtils(context);
        // Building the object posts the notification; there is no separate call to show it.
        showCarousel();
    }

    private void showCarousel() {
        try {
            nid = parsePD.getPushNID();
            String tag = parsePD.getPushTag();
            String summary = parsePD.getSummary();
            int count = savedImages.length();
            // Clamps to the range 0 to count-1: with 4 images, -1 becomes 0 and 4 becomes 3. With
            // no images count-1 is -1, so index becomes 0, the lookup below throws and nothing is
            // posted.
            int index = Math.max(0, Math.min(pushIntent.getIntExtra("nextId", 0), count - 1));

            // The slide is read, by the "imageName" of the chosen entry, from the folder where the
            // push flow saved it.
            Bitmap slide = nvUtils.loadBitmapFromInternalStorage(savedImages.getJSONObject(index).getString("imageName"), "CrouselFolder");
            Bitmap icon = null;
            // Only the first saved icon is used. A failure here is only logged, and the parser's
            // app icon takes over below.
            try {
                if (savedIcons != null && savedIcons.length() > 0) {
                    icon = nvUtils.loadBitmapFromInternalStorage(savedIcons.getJSONObject(0).getString("icon"), "CrouselIconFolder");
                }
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            }
            if (icon == null) {
                icon = parsePD.getAppIcon();
            }

            RemoteViews carouselView = new RemoteViews(context.getPackageName(), R.layout.nv_carousel_push_layout);
            carouselView.setImageViewBitmap(R.id.nv_carouselFrameImages, slide);
            // Only the first three slides carry their own target.
            carouselView.setOnClickPendingIntent(R.id.nv_carouselFrameImages,
                    index <= 2 ? parsePD.getPushAction("image" + (index + 1), false) : parsePD.getPushAction("default", true));

            // On the first slide the previous intent carries -1, and on the last slide the next
            // intent carries count; the clamp in the next render maps both back to the end slides.
            // Both intents are built even when an arrow is hidden, because the slider buttons
            // reuse them.
            PendingIntent previousIntent = slideIntent(index - 1, 12);
            PendingIntent nextIntent = slideIntent(index + 1, 13);
            // The arrows hide at the ends. With 3 slides, index 0 shows only next and index 2
            // shows only previous.
            carouselView.setViewVisibility(R.id.nv_carouselPrevious, index == 0 ? View.GONE : View.VISIBLE);
            carouselView.setViewVisibility(R.id.nv_carouselNext, index == count - 1 ? View.GONE : View.VISIBLE);
            carouselView.setOnClickPendingIntent(R.id.nv_carouselPrevious, previousIntent);
            carouselView.setOnClickPendingIntent(R.id.nv_carouselNext, nextIntent);

            String btnTitleOne = parsePD.getBtnTitleOne();
            String btnTitleTwo = parsePD.getBtnTitleTwo();
            // Any type other than "3" takes the CTA branch, so type 6 and unknown types are
            // handled alike.
            if ("3".equals(parsePD.getPushType())) {
                // Slider: the buttons are previous/next, labelled by the payload titles.
                carouselView.setTextViewText(R.id.nv_carouselActionBtn1, isEmpty(btnTitleOne) ? "Previous" : btnTitleOne);
                carouselView.setTextViewText(R.id.nv_carouselActionBtn2, isEmpty(btnTitleTwo) ? "Next" : btnTitleTwo);
                carouselView.setOnClickPendingIntent(R.id.nv_carouselActionBtn1, previousIntent);
                carouselView.setOnClickPendingIntent(R.id.nv_carouselActionBtn2, nextIntent);
            } else {
                // A CTA button shows only when both its title and its target URL are non-empty.
                // When neither button qualifies, the whole action row is hidden.
                boolean showOne = !isEmpty(btnTitleOne) && !isEmpty(parsePD.getBtnTargetUrlOne());
                boolean showTwo = !isEmpty(btnTitleTwo) && !isEmpty(parsePD.getBtnTargetUrlTwo());
                carouselView.setViewVisibility(R.id.nv_carouselActionBtn1, showOne ? View.VISIBLE : View.GONE);
                carouselView.setViewVisibility(R.id.nv_carouselActionBtn2, showTwo ? View.VISIBLE : View.GONE);
                if (showOne) {
                    carouselView.setTextViewText(R.id.nv_carouselActionBtn1, btnTitleOne);
                    carouselView.setOnClickPendingIntent(R.id.nv_carouselActionBtn1, parsePD.getPushAction("button1", true));
                }
                if (showTwo) {
                    carouselView.setTextViewText(R.id.nv_carouselActionBtn2, btnTitleTwo);
                    carouselView.setOnClickPendingIntent(R.id.nv_carouselActionBtn2, parsePD.getPushAction("button2", true));
                }
                if (!showOne && !showTwo) {
                    carouselView.setViewVisibility(R.id.nv_carouselActionLayout, View.GONE);
                }
            }

            // Header: app name (label, else the "app_name" string), time, summary and app icon.
            String appName = "";
            try {
                int labelRes = context.getApplicationInfo().labelRes;
                int nameId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
                // The label resource wins. A zero labelRes falls back to the "app_name" string,
                // and the name stays empty when neither exists.
                if (labelRes != 0) {
                    appName = context.getString(labelRes);
                } else if (nameId != 0) {
                    appName = context.getString(nameId);
                }
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
            }
            carouselView.setTextViewText(R.id.nv_carouselAppName, appName);
            // English 12-hour clock in the device's default time zone, for example "3:07 PM".
            carouselView.setTextViewText(R.id.nv_carouselTime, new SimpleDateFormat("h:mm a", Locale.ENGLISH).format(new Date()));
            if (isEmpty(summary)) {
                carouselView.setViewVisibility(R.id.nv_carouselSummary, View.GONE);
            } else {
                carouselView.setTextViewText(R.id.nv_carouselSummary, summary);
            }
            carouselView.setImageViewBitmap(R.id.nv_carouseSmallIcon, new UIUtils(context).getAppIcon(context.getPackageManager(), context.getPackageName()));

            // With an empty fallback, a channel the app never created goes straight to the SDK
            // default channel.
            NotificationCompat.Builder notificationBuilder = nvBuilder.getChannel(context, parsePD.getChannelData(), "");
            notificationBuilder.setContentTitle(parsePD.getTitle())
                    .setContentText(parsePD.getMessage())
                    .setLargeIcon(icon)
                    .setSmallIcon(nvBuilder.getSmallIcon(context))
                    .setColor(nvBuilder.getMonoColor(context))
                    .setCustomBigContentView(carouselView)
                    .setContentIntent(parsePD.getPushAction("default", true))
                    .setAutoCancel(true)
                    // Stepping through the slides re-posts the push; only the first post alerts.
                    .setOnlyAlertOnce(true)
                    .setPriority(Notification.PRIORITY_HIGH);
            if (!isEmpty(summary)) {
                notificationBuilder.setSubText(summary);
            }
            // getVibration returns the same builder, changed only when the device is in vibrate
            // mode and the payload asks for vibration.
            notificationBuilder = nvBuilder.getVibration(context, notificationBuilder, pushIntent.getExtras());
            notificationBuilder.setSound(nvBuilder.getRingtone(context, parsePD.getSoundResName()));

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Tag and nid together identify the notification, so each re-render with the same pair
            // replaces the current slide instead of adding a new one. A non-numeric nid makes
            // parseInt throw, which the outer catch logs.
            if (!isEmpty(tag)) {
                notificationManager.notify(tag, Integer.parseInt(nid), notificationBuilder.build());
            } else {
                notificationManager.notify(Integer.parseInt(nid), notificationBuilder.build());
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
    }

    /**
     * Activity intent to UpdateNotificationService showing slide nextId (clamped there). The request
     * code is made of the nid and the slot (12 previous, 13 next; RatingPN uses 1-11), and
     * FLAG_UPDATE_CURRENT gives it the index of this render.
     */
    private PendingIntent slideIntent(int nextId, int slot) {
        Intent intent = new Intent(context, UpdateNotificationService.class);
        // Copying every extra lets UpdateNotificationService rebuild the full push; the "nextId"
        // put afterwards overrides the copied one.
        intent.putExtras(pushIntent.getExtras());
        intent.putExtra("nextId", nextId);
        intent.putExtra("notiID", Integer.parseInt(nid));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // For nid 7 this gives 124 for previous and 125 for next, while RatingPN's slots for the
        // same nid fall on 113 to 123.
        return PendingIntent.getActivity(context, Integer.parseInt(nid) * 16 + slot, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Null and the empty string count as empty; a string of spaces does not.
     */
    private boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
