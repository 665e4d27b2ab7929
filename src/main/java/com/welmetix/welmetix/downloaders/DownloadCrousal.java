/*
 * Loads a notification's carousel or slider images off the UI thread and then runs a
 * one-image-at-a-time viewer over them. onPreExecute reads the URL list from the
 * NotificationsListDetails at position, doInBackground fetches each URL in order, and
 * onPostExecute stores the bitmaps back on that same details object, shows the first one and
 * installs the click listeners. The next, previous and image listeners share the index and
 * maxIndex fields, and the image click reads index to choose which target handlesClick opens.
 */
package com.welmetix.welmetix.downloaders;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.R;
import com.welmetix.welmetix.center.NotificationsListDetails;
import com.welmetix.welmetix.internal.NVClickHandler;
import com.welmetix.welmetix.internal.TopRoundCornerBitmap;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.utilities.NVUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads every carousel image of one notification, stores the bitmaps in that notification's
 * crousalList and wires next/previous buttons and image clicks to step through them.
 * DownloadSliderImage runs the same steps on a slider row's lists.
 */
public class DownloadCrousal extends AsyncTask<Void, Void, ArrayList>{
    /**
     * Shared across loop iterations; each download replaces it and the finally block disconnects
     * whichever connection it holds.
     */
    HttpURLConnection connection = null;
    ImageView imageView;
    int position;
    View next, previous;
    // Set by DownloadSliderImage: slider rows use the slider lists and always show both buttons.
    boolean slider = false;
    Bitmap bitmapFirst;
    ArrayList notificationList, urlList;
    /**
     * Built in onPreExecute and filled by doInBackground; onPostExecute receives this same list,
     * so the click listeners read the bitmaps stored on the details object.
     */
    private ArrayList bitmapArrayList;
    /**
     * Position of the bitmap on screen, shared by the next, previous and image click listeners,
     * which clamp it between 0 and maxIndex - 1.
     */
    private int index = 0;
    ProgressBar mProgressBar;
    RelativeLayout mRichImageRL;
    private Context context;
    private int urlLength;
    int maxIndex;

    private final String TAG = "NV-DC";

    public DownloadCrousal(ImageView view, int pos, View nextBt, View prevBt, ProgressBar mProgressBar, RelativeLayout mRichImageRL,ArrayList notfList){
        this.imageView = view;
        this.position = pos;
        this.next = nextBt;
        this.previous = prevBt;
        this.mProgressBar = mProgressBar;
        this.mRichImageRL = mRichImageRL;
        this.notificationList = notfList;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {

        // If this lookup or cast throws, urlList stays null, urlLength stays 0 and bitmapArrayList
        // is never built, so doInBackground returns null and onPostExecute only logs the download
        // error.
        NotificationsListDetails details = (NotificationsListDetails)this.notificationList.get(this.position);
        this.urlList = slider ? details.sliderImagesUrl : details.carouselImagesUrl;

        this.urlLength = this.urlList.size();
        // An empty URL list hides the image and its container; the task still runs and ends in
        // onPostExecute with an empty list, which is only logged.
        if (this.urlLength == 0){
                this.imageView.setVisibility(View.GONE);
                if (!slider) this.next.setVisibility(View.GONE);
                if (!slider) this.previous.setVisibility(View.GONE);
                this.mRichImageRL.setVisibility(View.GONE);
        }
        this.bitmapArrayList = new ArrayList();

        context = WelmeTixApiCore.getContext();

        // The first image has no predecessor, so the previous button starts hidden on carousel
        // rows.
        if (!slider) this.previous.setVisibility(View.INVISIBLE);

        } catch (Exception e){
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }

        // Outside the try so the spinner appears even when the setup above failed.
        if (this.mProgressBar != null){
            this.mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected ArrayList doInBackground(Void... params) {

        for (int i = 0; i < this.urlLength; i++) {
            String imgurl = this.urlList.get(i).toString();
            URL url = new NVUtils(context).stringToURL(imgurl);
            Bitmap bm = null;
            try {
                this.connection = (HttpURLConnection) url.openConnection();
                this.connection.connect();

                InputStream is = this.connection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                bm = BitmapFactory.decodeStream(bis);
                TopRoundCornerBitmap topRoundCornerBitmap = new TopRoundCornerBitmap(this.context);
                // Each image gets rounded top corners before it is stored, and only a non-null
                // result is kept.
                bm = topRoundCornerBitmap.getRoundedTopCornersBitmap(bm);

                // A skipped image shortens the list, so later bitmaps move down a position: with
                // three URLs and the second failing, the third bitmap sits at index 1.
                if (bm != null){
                    this.bitmapArrayList.add(bm);
                }
                if (i == 0){
                    this.bitmapFirst = bm;
                }
            } catch (IOException e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
            } finally {
                // Closes the image's stream and socket, read or not.
                if (this.connection != null) this.connection.disconnect();
            }
        }
        return this.bitmapArrayList;
    }

    @Override
    protected void onPostExecute(ArrayList result) {
        super.onPostExecute(result);

        if (this.mProgressBar != null){
            this.mProgressBar.setVisibility(View.INVISIBLE);
        }

        // Null comes from a failed setup in onPreExecute, and an empty list from having no URLs or
        // from every download failing; either way no image or listener is set.
        if ((result == null) || (result.size() == 0)) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error in Crousel Image Download.", 0);
        }else{

            try {

                // Stores the bitmaps on the notification at position, so they outlive this task.
                if (slider) ((NotificationsListDetails) DownloadCrousal.this.notificationList.get(position)).sliderBitMapList = result;
                else ((NotificationsListDetails) DownloadCrousal.this.notificationList.get(position)).crousalList = result;
                this.maxIndex = result.size();

            if (this.index == this.maxIndex){
                this.index--;
            }

                if (index == 0 && !slider){
                    previous.setVisibility(View.INVISIBLE);
                }

                // index is still 0 at this point, so the first downloaded bitmap is shown.
                Bitmap bmp = (Bitmap) result.get(index);
                imageView.setImageBitmap(bmp);
                // A single image has no next one; slider rows always show both buttons.
                next.setVisibility(maxIndex > 1 || slider ? View.VISIBLE : View.INVISIBLE);


            next.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Steps forward one bitmap, clamped to the last one. With three bitmaps, 0
                    // goes to 1, then 1 goes to 2 and a carousel row hides next; on a slider row,
                    // where next stays shown, a click at 2 computes 3, clamps back to 2 and
                    // redraws the last image.
                    if (index < maxIndex){

                    index++;

                    if (index >= (maxIndex - 1)) {
                        index = (maxIndex - 1);
                    }

                    if (index == (maxIndex - 1) && !slider){
                    next.setVisibility(View.INVISIBLE);
                    }

                    // A forward step always leaves an image behind, so previous is shown again.
                    previous.setVisibility(View.VISIBLE);
                    Bitmap bmp = (Bitmap) bitmapArrayList.get(index);
                    imageView.setImageBitmap(bmp);

                }
                }
            });


            previous.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Steps back one bitmap, clamped at 0: on a slider row a click at 0 computes
                    // -1, resets to 0 and redraws the first image, while a carousel row hides
                    // previous on reaching 0.
                    if (index >= 0 && index < maxIndex){

                    next.setVisibility(View.VISIBLE);
                    index--;

                    if (index == -1 ){
                        index = 0 ;
                    }

                    if (index == 0 && !slider){
                        previous.setVisibility(View.INVISIBLE);
                    }
                    Bitmap bmp = (Bitmap) bitmapArrayList.get(index);
                    imageView.setImageBitmap(bmp);

                }
                }
            });

            } catch (Exception e){
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
            }

            try {
            	
                // A value of 0 in the nv_NC_stopSliderImagesClick integer resource enables image
                // clicks; any other value leaves the image unclickable.
                int stopSliderImagesClick = context.getResources().getInteger(R.integer.nv_NC_stopSliderImagesClick);
                if (stopSliderImagesClick == 0){
                    imageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Only the first three positions open a target: index 0, 1 or 2 reads
                            // the same entry of targets() and targetValues() and sends that number
                            // as actionType, so index 1 sends the second target with action "1". A
                            // missing entry throws and is logged, and a higher index only logs a
                            // warning.
                            if (index == 0){
                                try {
                                    String target = (String) targets().get(0);
                                    String targetUrl = (String) targetValues().get(0);
                                    String actionType = "0";
                                    handlesClick(target, targetUrl, actionType);
                                }catch (Exception e) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
                                }
                            }else if (index == 1){
                                try {
                                    String target = (String) targets().get(1);
                                    String targetUrl = (String) targetValues().get(1);
                                    String actionType = "1";
                                    handlesClick(target, targetUrl, actionType);
                                }catch (Exception e) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
                                }
                            }else if (index == 2){
                                try {
                                    String target = (String) targets().get(2);
                                    String targetUrl = (String) targetValues().get(2);
                                    String actionType = "2";
                                    handlesClick(target, targetUrl, actionType);
                                }catch (Exception e) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 0);
                                }
                            }else{
                                NVLogger.nv_log(NVLogger.LogLevel.WARN, TAG, "Wrong Index", 0);
                            }

                        }
                    });
                }

            }catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error7 = " + e, 0);
            }

        }
    }

    /**
     * Targets of the clicked images, taken from the slider or carousel fields of the details at
     * position so they match the URL list in use.
     */
    private ArrayList targets() {
        NotificationsListDetails details = (NotificationsListDetails) this.notificationList.get(this.position);
        return slider ? details.sliderTarget : details.crousalTarget;
    }

    private ArrayList targetValues() {
        NotificationsListDetails details = (NotificationsListDetails) this.notificationList.get(this.position);
        return slider ? details.sliderTargetValue : details.crousalTargetValue;
    }

    /**
     * Opens NVClickHandler for the clicked carousel target, tagged as a notification-center click.
     */
    private void handlesClick(String target ,String url, String actionType) {

        try {
            Intent i = new Intent(context, NVClickHandler.class);
            // FLAG_ACTIVITY_NEW_TASK lets the start succeed from a context that need not be an
            // Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("activityToLaunch", url);
            // If actionParams is null, toString throws here, the outer catch logs it and no
            // activity starts.
            i.putExtra("actionParamsArray", ((NotificationsListDetails)this.notificationList.get(this.position)).actionParams.toString());
            i.putExtra("type", ((NotificationsListDetails)this.notificationList.get(this.position)).type);
            i.putExtra("actionExtra", ((NotificationsListDetails)this.notificationList.get(this.position)).actionExtra);
            i.putExtra("nid", ((NotificationsListDetails)this.notificationList.get(this.position)).nid);
            i.putExtra("sid", ((NotificationsListDetails)this.notificationList.get(this.position)).nid);

            i.putExtra("isFromNC", true);
            i.putExtra("sourceOfClick", "source-center");
            i.putExtra("actionType", actionType);
            i.putExtra("callToAction", actionType);
            i.putExtra("tag", "tag");
            // Only carousel rows are tagged with mType, so a slider click carries no mType extra.
            if (!slider) i.putExtra("mType", "crousal");
            i.putExtra("target", target);
            i.putExtra("url", url);

            i.putExtra("statsType", "inbox_click");

            try {
                // A rejected start is logged and the click is dropped.
                context.startActivity(i);
            }catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error8 = " + e, 0);
            }
        } catch (Exception e){
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error9 = " + e, 0);
        }
    }
}
