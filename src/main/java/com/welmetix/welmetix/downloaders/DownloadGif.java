/*
 * Downloads every frame URL of a notification's GIF in order, rounds each frame's top corners and
 * assembles the decoded frames into an AnimationDrawable that plays as the image view's
 * background. onPreExecute captures the URL list and creates an empty drawable, doInBackground
 * adds frames to it, and onPostExecute starts it, hides the thumbnail and stores it on the
 * NotificationsListDetails so the click listener can pause and resume it.
 */
package com.welmetix.welmetix.downloaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.center.NotificationsListDetails;
import com.welmetix.welmetix.internal.TopRoundCornerBitmap;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.utilities.NVUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadGif extends AsyncTask<Void, Void, AnimationDrawable> {

    HttpURLConnection connection = null;
    ImageView imageView;
    /**
     * Each frame shows for 800 ms, so five decoded frames make a four-second loop.
     */
    int frameDelay = 800;
    int position;

    ArrayList urlList;
    NotificationsListDetails notificationDetails;
    ProgressBar mProgressBar;
    private Context context;

    private int urlLength;

    private AnimationDrawable tmpAnimationDrawable;

    final String TAG = "NV-DG";

    public DownloadGif(ImageView view, int pos, ProgressBar mProgressBar,NotificationsListDetails notfDetails){
        imageView = view;
        position = pos;
        this.mProgressBar = mProgressBar;
        this.notificationDetails = notfDetails;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        context = WelmeTixApiCore.getContext();
        urlList = notificationDetails.gifImagesUrl;
        urlLength = urlList.size();
        // Created on the UI thread before the loop runs, so doInBackground only adds frames to it.
        tmpAnimationDrawable = new AnimationDrawable();
        if (this.mProgressBar != null){
            this.mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected AnimationDrawable doInBackground(Void... params) {

        for (int i = 0; i < urlLength; i++) {
            String imgurl = urlList.get(i).toString();
            URL url = new NVUtils(context).stringToURL(imgurl);
            Bitmap bm = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                InputStream is = connection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                bm = BitmapFactory.decodeStream(bis);
                TopRoundCornerBitmap topRoundCornerBitmap = new TopRoundCornerBitmap(context);
                bm = topRoundCornerBitmap.getRoundedTopCornersBitmap(bm);

                // Frames that fail to decode are left out, so the animation can have fewer frames
                // than URLs, or none when every download fails.
                if(bm!=null) {
                    Drawable drawable = new BitmapDrawable(bm);
                    tmpAnimationDrawable.addFrame(drawable, frameDelay);
                }
            } catch (IOException e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            } finally {
                // Closes the frame's stream and socket, read or not.
                if (connection != null) connection.disconnect();
            }
        }
        return tmpAnimationDrawable;
    }

    @Override
    protected void onPostExecute(AnimationDrawable result) {
        super.onPostExecute(result);

        if (this.mProgressBar != null){
            this.mProgressBar.setVisibility(View.INVISIBLE);
        }

        if ((result==null)) {
            notificationDetails.gifImageView.setVisibility(View.INVISIBLE);
        }else{
            imageView.setBackgroundDrawable(result);
            // Playback begins at once; the thumbnail is hidden while the animation plays, and the
            // click listener below swaps them back.
            result.start();
            notificationDetails.thumbnail.setVisibility(View.INVISIBLE);
            notificationDetails.animationDrawable = new AnimationDrawable();
            // Keeping the drawable on the details object lets the click listener, and any other
            // holder of these details, reach the running animation.
            notificationDetails.animationDrawable = result;
        }

        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Each click toggles: a running animation stops and the thumbnail returns, while a
                // stopped one restarts and the thumbnail hides.
                if (notificationDetails.animationDrawable.isRunning()) {
                    notificationDetails.animationDrawable.stop();
                    notificationDetails.thumbnail.setVisibility(View.VISIBLE);
                }
                else{
                    notificationDetails.animationDrawable.start();
                    notificationDetails.thumbnail.setVisibility(View.INVISIBLE);
                }

            }
        });
    }


}
