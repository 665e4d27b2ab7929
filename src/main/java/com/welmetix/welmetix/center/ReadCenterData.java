package com.welmetix.welmetix.center;

import android.content.Context;
import android.view.View;

import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.utilities.NVUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the notification center list stored in "nv_push_notifications.txt" by
 * NotificationCenterApiAsync, and turns the JSON items into NotificationsListDetails.
 */
public class ReadCenterData {
    private final String TAG = "NV-RCD";
    Context context;

    public ReadCenterData(Context context) {
        this.context = context;
    }

    /**
     * Fills the given list in place. A missing or bad file leaves it as it is.
     */
    public void getStoredPushList(ArrayList detailsList) {
        try {
            // openFile sleeps after a failed try, so a missing file is checked for first.
            if (context.getFileStreamPath("nv_push_notifications.txt").exists()) {
                JSONArray storedArray = new NVUtils(context).openFile(context, "nv_push_notifications.txt", 1);
                parseCenterData(storedArray, detailsList);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }

    /**
     * Adds one NotificationsListDetails per JSON object of the array; items without a nid are
     * skipped.
     */
    public void parseCenterData(JSONArray centerArray, ArrayList detailsList) {
        // A null array adds nothing and leaves the list as it is.
        if (centerArray == null) return;
        for (int i = 0; i < centerArray.length(); i++) {
            try {
                JSONObject item = centerArray.optJSONObject(i);
                // A bad item is logged and skipped, and the items after it are still added.
                if (item == null || getValue(item, "nid", "").isEmpty()) continue;
                detailsList.add(parseItem(item));
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
            }
        }
    }

    private NotificationsListDetails parseItem(JSONObject item) {
        NotificationsListDetails details = new NotificationsListDetails();
        details.nid = getValue(item, "nid", "");
        details.send_time = getValue(item, "send_time", "");
        // A missing or null date falls back to send_time, which may itself be "".
        details.date = getValue(item, "date", details.send_time);
        details.title = getValue(item, "title", "");
        details.message = getValue(item, "message", "");
        details.summary = getValue(item, "summary", "");
        details.icon = getValue(item, "icon", "");
        details.bigUrl = getValue(item, "bigUrl", "");
        details.type = getValue(item, "type", "");
        details.url = getValue(item, "url", "");
        details.target = getValue(item, "target", "");
        details.tag = getValue(item, "tag", "");
        details.actionExtra = getValue(item, "actionExtra", "");
        // Defaults to the text of an empty JSON array rather than "".
        details.actionParams = getValue(item, "actionParams", "[]");
        details.btnTitleOne = getValue(item, "btnTitleOne", "");
        details.btnTitleTwo = getValue(item, "btnTitleTwo", "");
        details.btnUrlOne = getValue(item, "btnUrlOne", "");
        details.btnUrlTwo = getValue(item, "btnUrlTwo", "");
        details.btnTargetOne = getValue(item, "btnTargetOne", "");
        details.btnTargetTwo = getValue(item, "btnTargetTwo", "");
        details.btnResourceOne = getValue(item, "btnResourceOne", "");
        details.btnResourceTwo = getValue(item, "btnResourceTwo", "");

        // Tab labels: an array of tags, or a single tag as a string.
        try {
            Object labels = item.opt("campaignLabel");
            if (labels instanceof JSONArray) {
                details.campaignLabel = (JSONArray) labels;
            } else if (labels instanceof String && !((String) labels).isEmpty()) {
                details.campaignLabel.put(labels);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }

        // The "crousel" value is an array, or its JSON text, of {"k", "v", "d", "t"} as in the push.
        try {
            Object crousel = item.opt("crousel");
            JSONArray frames = null;
            if (crousel instanceof JSONArray) frames = (JSONArray) crousel;
            else if (crousel instanceof String && !((String) crousel).isEmpty()) frames = new JSONArray((String) crousel);
            if (frames != null) {
                for (int i = 0; i < frames.length(); i++) {
                    JSONObject frame = frames.optJSONObject(i);
                    // Non-object frames are skipped in all seven lists together, so index i of
                    // each list refers to the same frame.
                    if (frame == null) continue;
                    String image = frame.optString("d", "");
                    details.gifImagesUrl.add(image);
                    details.carouselImagesUrl.add(image);
                    details.sliderImagesUrl.add(image);
                    details.crousalTarget.add(frame.optString("k", ""));
                    details.crousalTargetValue.add(frame.optString("v", ""));
                    details.sliderTarget.add(frame.optString("k", ""));
                    details.sliderTargetValue.add(frame.optString("v", ""));
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
        }

        // The text "null" counts as no summary, like the empty string.
        details.summaryVisibility = (!details.summary.isEmpty() && !details.summary.equals("null")) ? View.VISIBLE : View.GONE;
        // Types 3, 5 and 6 set up their own image views in the adapter.
        details.richVisibility = (details.type.equals("2") && !details.bigUrl.isEmpty()) ? View.VISIBLE : View.GONE;
        details.couponCodeVisibility = (!details.actionExtra.isEmpty() && !details.actionExtra.equals("null")) ? View.VISIBLE : View.GONE;
        // Type "3" shows both action buttons even when they have no titles.
        details.actionOneVisibility = (!details.btnTitleOne.isEmpty() || details.type.equals("3")) ? View.VISIBLE : View.GONE;
        details.actionTwoVisibility = (!details.btnTitleTwo.isEmpty() || details.type.equals("3")) ? View.VISIBLE : View.GONE;
        // The action row is shown when at least one of its buttons is.
        details.actionViewVisibility = (details.actionOneVisibility == View.VISIBLE || details.actionTwoVisibility == View.VISIBLE) ? View.VISIBLE : View.GONE;
        return details;
    }

    /**
     * A missing key or a JSON null gives the default.
     */
    private String getValue(JSONObject item, String key, String def) {
        // isNull is checked first because optString would return the text "null" for a JSON null.
        return item.isNull(key) ? def : item.optString(key, def);
    }
}
