/*
 * Builds and updates a star-rating push and, on submit, reports the chosen rating. The constructor
 * only stores its inputs. initiate parses the payload with ParsePushData, then calls submitRating
 * when the intent carries the submit flag, or else showRating for a first render or a star tap.
 * showRating loads the icon and the rich image through loadImage, colours the stars up to the
 * current rating, and attaches one intent per star and one for submit through updateIntent; each
 * tap comes back as a new intent with the same extras and a new rating. submitRating sends the
 * rating on a background thread, cancels the push and removes its stored images.
 */
package com.welmetix.welmetix.push.rate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.UpdateNotificationService;
import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.push.NVPushBuilder;
import com.welmetix.welmetix.push.ParsePushData;
import com.welmetix.welmetix.utilities.NVUtils;
import com.welmetix.welmetix.utilities.UIUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Rating (NPS) push, type "8": a row of 5 or 10 stars (string nv_push_rating_type) and a submit
 * button. A star tap renders the push again through UpdateNotificationService with the int extra
 * "nv_rating"; a submit tap comes back with "nv_rating_submit" and sends the rating to the
 * payload's ratingApi. Rendering downloads images on the calling thread, so it must run off the
 * main thread; images are kept as rating_<nid>_*.png in the files dir for the re-renders.
 */
public class RatingPN {
    private final String TAG = "NV-RPN";
    /**
     * Star views in display order, where index k-1 holds star k; a 5-star setup hides entries 6 to
     * 10.
     */
    private static final int[] STARS = {R.id.rating_star1, R.id.rating_star2, R.id.rating_star3, R.id.rating_star4, R.id.rating_star5,
            R.id.rating_star6, R.id.rating_star7, R.id.rating_star8, R.id.rating_star9, R.id.rating_star10};
    Context context;
    Intent pushIntent;
    NVPushBuilder nvBuilder;
    private ParsePushData parsePD;
    /**
     * Filled by initiate before either path runs. nid must parse as an int for notify, cancel and
     * the request codes.
     */
    private String nid, tag;

    public RatingPN(Context context, Intent pushIntent) {
        this.context = context;
        this.pushIntent = pushIntent;
        nvBuilder = new NVPushBuilder();
    }

    public void initiate() {
        try {
            parsePD = new ParsePushData(context, pushIntent);
            // Nothing is shown or submitted when parsing fails.
            if (!parsePD.initiate()) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = Rating Push data parsing failed.", 0);
                return;
            }
            nid = parsePD.getPushNID();
            tag = parsePD.getPushTag();
            // A missing flag reads as false, so an intent without it renders the push.
            if (pushIntent.getBooleanExtra("nv_rating_submit", false)) {
                submitRating();
            } else {
                showRating();
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }

    private void showRating() {
        // 0 means no star is coloured and submit stays hidden.
        int selected = pushIntent.getIntExtra("nv_rating", 0);
        int starCount = 10;
        try {
            // Any value other than "5" after trimming, or a failed lookup, keeps 10 stars.
            if ("5".equals(context.getString(R.string.nv_push_rating_type).trim())) {
                starCount = 5;
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }

        Bitmap icon = null;
        String pushIcon = parsePD.getPushBigIcon();
        // An icon ending in .jpg, .jpeg or .png is treated as a URL, read back from storage or
        // downloaded. Any other non-empty value names a drawable in the app.
        if (pushIcon != null && (pushIcon.endsWith(".jpg") || pushIcon.endsWith(".jpeg") || pushIcon.endsWith(".png"))) {
            icon = loadImage("rating_" + nid + "_icon.png", pushIcon);
        } else if (pushIcon != null && !pushIcon.isEmpty()) {
            try {
                int resId = context.getResources().getIdentifier(pushIcon, "drawable", context.getPackageName());
                if (resId != 0) {
                    icon = BitmapFactory.decodeResource(context.getResources(), resId);
                }
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
            }
        }
        // If every attempt above failed, the parser's app icon is used.
        if (icon == null) {
            icon = parsePD.getAppIcon();
        }
        Bitmap bigImage = null;
        String richImage = parsePD.getPushRichImage();
        if (richImage != null && !richImage.isEmpty()) {
            // The image is optional; when it cannot be loaded, the view hides rating_bigImg below.
            bigImage = loadImage("rating_" + nid + "_big.png", richImage);
        }

        try {
            RemoteViews ratingView = new RemoteViews(context.getPackageName(), R.layout.rating_push);
            ratingView.setTextViewText(R.id.rating_title, parsePD.getTitle());
            ratingView.setTextViewText(R.id.rating_message, parsePD.getMessage());
            ratingView.setImageViewBitmap(R.id.rating_icon, icon);
            if (bigImage != null) {
                ratingView.setImageViewBitmap(R.id.rating_bigImg, bigImage);
            } else {
                ratingView.setViewVisibility(R.id.rating_bigImg, View.GONE);
            }

            int unSelectColor = context.getResources().getColor(R.color.nvRatingUnSelectColor);
            int selectColor = context.getResources().getColor(R.color.nvRatingSelectColor);
            String payloadColor = parsePD.getRatingSelectColor();
            if (payloadColor != null && !payloadColor.isEmpty()) {
                // The payload colour is parsed with the resource colour, written as #AARRGGBB, as
                // its fallback; for example 0xFFFFC107 becomes "#FFFFC107".
                selectColor = new UIUtils(context).getColour(payloadColor, String.format("#%08X", selectColor));
            }
            // Stars up to the selected one take the select colour; those after the count are hidden.
            for (int k = 1; k <= STARS.length; k++) {
                if (k > starCount) {
                    ratingView.setViewVisibility(STARS[k - 1], View.GONE);
                    continue;
                }
                // With selected 3 and 5 stars, stars 1-3 take the select colour and 4-5 the
                // unselect colour. Each star's tap intent uses the star's number as both the
                // rating and the slot.
                ratingView.setInt(STARS[k - 1], "setColorFilter", k <= selected ? selectColor : unSelectColor);
                ratingView.setOnClickPendingIntent(STARS[k - 1], updateIntent(k, k, false));
            }
            // Submit and its margin show only once a star is chosen, so a rating of 0 cannot be
            // submitted from this view.
            int submitVisibility = selected > 0 ? View.VISIBLE : View.GONE;
            ratingView.setViewVisibility(R.id.rating_submit, submitVisibility);
            ratingView.setViewVisibility(R.id.rating_v1_submit_margin, submitVisibility);
            if (selected > 0) {
                // Slot 11 is reused on every render and FLAG_UPDATE_CURRENT replaces its extras,
                // so submit sends the latest star.
                ratingView.setOnClickPendingIntent(R.id.rating_submit, updateIntent(selected, 11, true));
            }

            String summary = parsePD.getSummary();
            NotificationCompat.Builder notificationBuilder = nvBuilder.getChannel(context, parsePD.getChannelData(), "");
            notificationBuilder.setContentTitle(parsePD.getTitle())
                    .setContentText(parsePD.getMessage())
                    .setSmallIcon(nvBuilder.getSmallIcon(context))
                    .setColor(nvBuilder.getMonoColor(context))
                    .setLargeIcon(icon)
                    .setCustomContentView(ratingView)
                    .setCustomBigContentView(ratingView)
                    .setContentIntent(parsePD.getPushAction("default", true))
                    .setAutoCancel(true)
                    // Re-renders after a star tap replace the push without alerting again.
                    .setOnlyAlertOnce(true)
                    .setPriority(Notification.PRIORITY_HIGH);
            if (summary != null && !summary.isEmpty()) {
                notificationBuilder.setSubText(summary);
            }
            notificationBuilder = nvBuilder.getVibration(context, notificationBuilder, pushIntent.getExtras());
            notificationBuilder.setSound(nvBuilder.getRingtone(context, parsePD.getSoundResName()));

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same tag and nid as earlier renders, so a star tap replaces the push in
            // place.
            if (tag != null && !tag.isEmpty()) {
                notificationManager.notify(tag, Integer.parseInt(nid), notificationBuilder.build());
            } else {
                notificationManager.notify(Integer.parseInt(nid), notificationBuilder.build());
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
        }
    }

    /**
     * Activity intent back to UpdateNotificationService with every payload extra plus the rating.
     * The request code is made of the nid and the slot (stars 1-10, submit 11; the carousel uses
     * 12 and 13), and FLAG_UPDATE_CURRENT keeps the submit rating current across re-renders.
     */
    private PendingIntent updateIntent(int rating, int slot, boolean submit) {
        Intent intent = new Intent(context, UpdateNotificationService.class);
        // Copying every original extra lets initiate parse the payload again. The rating and
        // submit extras put afterwards override any copies left from an earlier tap.
        intent.putExtras(pushIntent.getExtras());
        intent.putExtra("nv_rating", rating);
        intent.putExtra("nv_rating_submit", submit);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // For nid 7, star 3 gives 7*16+3 = 115, and submit gives 123.
        return PendingIntent.getActivity(context, Integer.parseInt(nid) * 16 + slot, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The stored copy when an earlier render kept one, else the download, kept for the next render.
     */
    private Bitmap loadImage(String fileName, String url) {
        Bitmap bitmap = null;
        try {
            // A stored copy lets a re-render after a star tap skip the network. The file name
            // holds the nid, so separate pushes do not share images.
            if (context.getFileStreamPath(fileName).exists()) {
                InputStream in = context.openFileInput(fileName);
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 0);
        }
        if (bitmap != null) {
            return bitmap;
        }
        try {
            // Runs on the calling thread. A failed download leaves bitmap null, and then nothing
            // is stored.
            bitmap = new HttpConnector(context, new URL(url)).connectB();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error7 = " + e, 0);
        }
        if (bitmap != null) {
            try {
                FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                // Saved as PNG at quality 100 whatever the source format, matching the .png names
                // showRating passes in.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error8 = " + e, 0);
            }
        }
        return bitmap;
    }

    /**
     * Sends the rating on its own thread, removes the push and its images, and opens the app's
     * store page when the rating url asks for a review (askReview=1).
     */
    private void submitRating() {
        // Read here because the thread below can use only final locals.
        final int rating = pushIntent.getIntExtra("nv_rating", 0);
        final String ratingApi = parsePD.getRatingApi();
        if (ratingApi != null && !ratingApi.isEmpty()) {
            // The thread keeps only the application context, not the caller's.
            final Context appContext = context.getApplicationContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Existing query parameters of ratingApi are kept and "rating" is added; a
                        // rating of 4 adds rating=4.
                        String url = Uri.parse(ratingApi).buildUpon().appendQueryParameter("rating", String.valueOf(rating)).build().toString();
                        // The two numbers are passed to HttpConnector as given; the response is
                        // only logged.
                        String response = new HttpConnector(appContext, new URL(url), 10000, 15000).connect();
                        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Rating RES = " + response, 2);
                    } catch (Exception e) {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error9 = " + e, 0);
                    }
                }
            }).start();
        } else {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error10 = No rating api for NID = " + nid, 0);
        }

        // The push is cancelled as soon as the thread starts, without waiting for the request, so
        // it disappears even if sending fails.
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (tag != null && !tag.isEmpty()) {
                notificationManager.cancel(tag, Integer.parseInt(nid));
            } else {
                notificationManager.cancel(Integer.parseInt(nid));
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error11 = " + e, 0);
        }
        // Passes the same rating_<nid>_ prefix that loadImage used for its stored files.
        new NVUtils(context).deleteImagesFile("rating_" + nid + "_");

        if ("1".equals(parsePD.getRatingAskReview())) {
            String pkg = context.getPackageName();
            // The store app link is tried first. When no activity handles it, the same intent is
            // retried with the store's web page.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                try {
                    intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + pkg));
                    context.startActivity(intent);
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error12 = " + e, 0);
                }
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error13 = " + e, 0);
            }
        }
    }
}
