package com.welmetix.welmetix.center;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * One notification center item. The tab lists put these into a Bundle with putSerializable, so
 * every field that is not serializable is transient and comes back null.
 */
public class NotificationsListDetails implements Serializable {
    /**
     * Fixed so items serialized earlier still read after fields are added; changing it makes those
     * items fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    // Payload values; each JSON key is the field name. "date" falls back to send_time.
    public String nid = "", send_time = "", date = "", title = "", message = "", summary = "";
    public String icon = "", bigUrl = "", type = "", url = "", target = "", tag = "";
    // actionExtra is the coupon text; actionParams is JSON-array text, only passed on as a string.
    public String actionExtra = "", actionParams = "[]";
    public String btnTitleOne = "", btnTitleTwo = "", btnUrlOne = "", btnUrlTwo = "";
    public String btnTargetOne = "", btnTargetTwo = "", btnResourceOne = "", btnResourceTwo = "";
    /**
     * Transient because JSONArray is not Serializable.
     */
    public transient JSONArray campaignLabel = new JSONArray();

    // Filled from the "crousel" entries: "d" is the image url, "k" the target, "v" the target url.
    public ArrayList gifImagesUrl = new ArrayList(), carouselImagesUrl = new ArrayList(), sliderImagesUrl = new ArrayList();
    public ArrayList crousalTarget = new ArrayList(), crousalTargetValue = new ArrayList();
    public ArrayList sliderTarget = new ArrayList(), sliderTargetValue = new ArrayList();

    // View.VISIBLE or View.GONE, worked out when the item is read.
    public int summaryVisibility = View.GONE, richVisibility = View.GONE, couponCodeVisibility = View.GONE;
    public int actionOneVisibility = View.GONE, actionTwoVisibility = View.GONE, actionViewVisibility = View.GONE;

    // Filled by the adapter and the downloaders while the list is shown; null means not loaded yet.
    public transient Bitmap iconBitmap, bigBitmap;
    public transient AnimationDrawable animationDrawable;
    public transient ImageView thumbnail, gifImageView;
    public transient ArrayList crousalList, sliderBitMapList;

    public NotificationsListDetails() {
    }
}
