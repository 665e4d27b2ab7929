package com.welmetix.welmetix.inapp;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One in-app message of the settings response. The JSON keys are the field names; the defaults
 * keep the layouts from reading a null.
 */
public class NotificationDetails {
    /**
     * An empty id makes isAllowed reject the message. A template outside the listed codes,
     * including the empty default, is drawn as a top banner.
     */
    public String notificationID = "";
    // "3" popup, "101" survey popup, "4" full screen, "102" full-screen survey; banners: "1" top, "2" bottom
    public String template = "";
    // HTML, or the image URL when the message is an image
    public String description = "";
    // colours are "#RRGGBB" or "rgba(r,g,b,a)"
    public String bgColor = "";
    public String ctaBgColor = "";
    public String ctaColor = "";
    public String actionText = "";
    public String actionTextTwo = "";
    public int ctaTemplate = 1;
    public String animation = "0";
    // seconds before the close button shows, "0" for none
    public String nv_closeBtnShowTime = "1";
    // "501" every time, "0" not again this session, n = not for n days
    public String nv_repeatClose = "501";
    /**
     * Uses the same codes as nv_repeatClose.
     */
    public String nv_repeatClick = "501";
    public String actionUrl = "";
    public String actionUrlTwo = "";
    public String actionTarget = "";
    public String actionTargetTwo = "";
    /**
     * parse keeps these instances when the key is missing or holds the other JSON kind.
     */
    public JSONObject actionExtra = new JSONObject();
    public JSONObject actionExtraTwo = new JSONObject();
    public JSONArray actionParamsArray = new JSONArray();
    public JSONArray actionParamsArrayTwo = new JSONArray();
    // image size, 0 when unknown
    public int width = 0;
    public int height = 0;
}
