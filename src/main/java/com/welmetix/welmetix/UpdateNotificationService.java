package com.welmetix.welmetix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.push.ParsePushData;
import com.welmetix.welmetix.push.crousel.CarouselPN;
import com.welmetix.welmetix.push.rate.RatingPN;
import com.welmetix.welmetix.utilities.NVUtils;

import org.json.JSONArray;

/**
 * Activity without UI behind the buttons of the carousel, slider and rating pushes: it builds the
 * push again from the extras (slide "nextId", star "nv_rating") or submits the rating, then
 * finishes. An intent without "nid" has nothing to update.
 */
public class UpdateNotificationService extends Activity {
    private final String TAG = "NV-UNS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            final Intent intent = getIntent();
            if (intent != null && intent.hasExtra("nid")) {
                // Type "8" with "nv_rating_submit" submits the rating; any other type "8" intent
                // only redraws the push.
                if ("8".equals(intent.getStringExtra("type")) && intent.getBooleanExtra("nv_rating_submit", false)) {
                    // The store page may be opened, so the submit runs from this activity; it
                    // sends the rating on its own thread.
                    new RatingPN(this, intent).initiate();
                } else {
                    // The application context is taken because this activity finishes right away,
                    // while the thread may still be running.
                    final Context context = getApplicationContext();
                    // Saved files are read and images may be downloaded, so the push is built off
                    // the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            updatePush(context, intent);
                        }
                    }).start();
                }
            } else {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = No nid to update.", 0);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
        // Reached on every path, often before the thread is done, so the activity never shows.
        finish();
    }

    private void updatePush(Context context, Intent intent) {
        try {
            String type = intent.getStringExtra("type");
            String nid = intent.getStringExtra("nid");
            // Types "3" and "6" are rebuilt from the files saved under this nid.
            if ("3".equals(type) || "6".equals(type)) {
                NVUtils nvUtils = new NVUtils(context);
                JSONArray savedImages = nvUtils.openFile(context, "crousel_file_custom_" + nid + ".txt", 1);
                JSONArray savedIcons = nvUtils.openFile(context, "crousel_file_icon_" + nid + ".txt", 1);
                ParsePushData parsePD = new ParsePushData(context, intent);
                // At least two saved images are needed; initiate() is not called when the images
                // are missing.
                if (savedImages != null && savedImages.length() > 1 && parsePD.initiate()) {
                    new CarouselPN(context, intent, savedImages, intent.getStringExtra("actionParams"), savedIcons, parsePD);
                } else {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = No saved carousel for NID = " + nid, 0);
                }
            } else if ("8".equals(type)) {
                // The rating push is rebuilt with the star chosen in the extras.
                new RatingPN(context, intent).initiate();
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
        }
    }
}
