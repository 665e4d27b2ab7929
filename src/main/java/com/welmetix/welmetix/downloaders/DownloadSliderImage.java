package com.welmetix.welmetix.downloaders;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * DownloadCrousal for a notification-center slider row: downloads the row's sliderImagesUrl into
 * its sliderBitMapList, the second button steps to the next image and the first to the previous
 * one, and image clicks go to the slider targets. Both buttons stay visible.
 */
public class DownloadSliderImage extends DownloadCrousal {

    public DownloadSliderImage(ImageView richIV, int position, LinearLayout firstBtnLL, LinearLayout secBtnLL, ProgressBar richImagePB, RelativeLayout richImageRL, ArrayList notificationList) {
        // secBtnLL and firstBtnLL are passed in swapped order, which gives the second button the
        // next-image step.
        super(richIV, position, secBtnLL, firstBtnLL, richImagePB, richImageRL, notificationList);
        this.slider = true;
    }
}
