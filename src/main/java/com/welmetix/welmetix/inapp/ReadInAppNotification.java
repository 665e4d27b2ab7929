/*
 * Reads the stored in-app list off the main thread. Then, on the main thread, it checks each
 * message against the session lists, the closed list with its resume dates and the per-launch
 * count, and shows the first one that passes. Showing a message raises its count in
 * "NotificationLists", which the per-launch limit reads on the next pass. Seen and clicked ids are
 * kept as JSON arrays in preferences. The action field is shared state, so it must be set before
 * notifyServer.
 */
package com.welmetix.welmetix.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.api.NotifyServerAsync;
import com.welmetix.welmetix.internal.ListDataManager;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;
import com.welmetix.welmetix.utilities.DateUtils;
import com.welmetix.welmetix.utilities.NVUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads the in-app messages the settings response stored, picks the first one the show rules
 * allow and draws it through PopupsLayout. It also answers the view/click stats of the layouts.
 */
public class ReadInAppNotification {
    private final String TAG = "NV-RIN";
    public Context context;
    public SharedPreferences prefs;
    // Stat action sent by NotifyServerAsync: "view", "uniqueView", "click" or "uniqueClick".
    public String action;
    public String activityName;
    JSONObject inappSingleData;
    // The app's rule object and back-layout flag; nothing reads them yet.
    JSONObject customRule;
    String isCustomBackLayout;

    /**
     * The action parameter is stored as customRule, not in the action field. activityName stays
     * null when the context is not an Activity.
     */
    public ReadInAppNotification(Context context, SharedPreferences prefs, JSONObject inappSingleData, JSONObject action, String isCustomBackLayout) {
        this.context = context;
        this.prefs = prefs;
        this.inappSingleData = inappSingleData;
        this.customRule = action;
        this.isCustomBackLayout = isCustomBackLayout;
        if (context instanceof Activity) {
            activityName = context.getClass().getSimpleName();
        }
    }

    /**
     * Reads the stored messages on a background thread and shows one on the main thread.
     */
    public void startAsync() {
        ReadAsync readAsync = new ReadAsync();
        // THREAD_POOL_EXECUTOR runs this task in parallel with other AsyncTasks instead of
        // queueing it on the default serial executor.
        readAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void notifyServer(NotificationDetails notificationDetails) {
        NotifyServerAsync notifyServerAsync = new NotifyServerAsync(this, notificationDetails);
        notifyServerAsync.startAsync();
    }

    /**
     * True when the nid was never seen before; with record, it is kept in "ViewedIds".
     */
    public boolean checkIfFirstView(String nid, boolean record) {
        return checkIfFirst("ViewedIds", nid, record);
    }

    /**
     * True when the nid was never clicked before; it is kept in "ClickedIds".
     */
    public boolean checkIfFirstClick(String nid) {
        return checkIfFirst("ClickedIds", nid, true);
    }

    /**
     * A nid already in the array returns false without writing. For example, a stored ["a"] with
     * nid "b" and record true becomes ["a","b"] and returns true. If the stored text fails to
     * parse, the error is logged and the method still returns true.
     */
    private boolean checkIfFirst(String key, String nid, boolean record) {
        try {
            // The "[]" default makes a missing key read as an empty list.
            JSONArray ids = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < ids.length(); i++) {
                if (ids.getString(i).equals(nid)) {
                    return false;
                }
            }
            if (record) {
                ids.put(nid);
                new NVPreferenceManager(context).writeP(key, ids.toString());
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
        return true;
    }

    private boolean isActivityShowing() {
        // Called both before the file is read and again on the main thread, because the Activity
        // can finish while the read is running.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "No running Activity to show InApp on.", 1);
            return false;
        }
        // The session lists exist only once the SDK credentials passed, and the close rules use them.
        if (WelmeTixApiCore.nv_inAppSessionList == null || WelmeTixApiCore.nv_surveyCTAClickedList == null) {
            NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "SDK not initialized, InApp not shown.", 1);
            return false;
        }
        return true;
    }

    private class ReadAsync extends AsyncTask<Void, Void, JSONArray> {
        @Override
        protected JSONArray doInBackground(Void... voids) {
            // A null result makes onPostExecute log and stop.
            if (!isActivityShowing()) {
                return null;
            }
            JSONArray notifications = null;
            try {
                // Same bid as the writer of the file.
                int bid = new NVManifestWorker(context).getNvBid();
                // A bid of 0 from the manifest falls back to the "bid" preference, which is itself
                // 0 when absent.
                if (bid == 0) {
                    bid = prefs.getInt("bid", 0);
                }
                // Each initialization deletes and rewrites the file, so wait a while for it.
                notifications = new NVUtils(context).openFile(context, "nv_notifications_" + bid + ".txt", 10);
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
            }
            return notifications;
        }

        @Override
        protected void onPostExecute(JSONArray notifications) {
            // Runs on the main thread, so the layouts can create their views here.
            if (notifications == null || notifications.length() == 0 || !isActivityShowing()) {
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "No InApp to show.", 1);
                return;
            }
            // Read once per pass; expired entries are pruned as a side effect.
            JSONArray closedList = readClosedList();
            for (int i = 0; i < notifications.length(); i++) {
                // The try is per message, so a malformed entry or a throw in isAllowed or show
                // skips that one and the loop goes on to the next.
                try {
                    JSONObject data = notifications.getJSONObject(i);
                    NotificationDetails nd = parse(data);
                    if (isAllowed(nd, data, closedList)) {
                        show(nd);
                        // Counted only after show returned without throwing; a failed show leaves
                        // the count alone and the next message is tried.
                        countShowing(nd.notificationID);
                        return;
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
                }
            }
            NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "No InApp allowed by the show rules.", 1);
        }
    }

    /**
     * A missing key keeps the NotificationDetails default. optInt also accepts numeric strings,
     * such as "2" for ctaTemplate.
     */
    private NotificationDetails parse(JSONObject data) {
        NotificationDetails nd = new NotificationDetails();
        nd.notificationID = data.optString("notificationID", nd.notificationID);
        nd.template = data.optString("template", nd.template);
        nd.description = data.optString("description", nd.description);
        nd.bgColor = data.optString("bgColor", nd.bgColor);
        nd.ctaBgColor = data.optString("ctaBgColor", nd.ctaBgColor);
        nd.ctaColor = data.optString("ctaColor", nd.ctaColor);
        nd.actionText = data.optString("actionText", nd.actionText);
        nd.actionTextTwo = data.optString("actionTextTwo", nd.actionTextTwo);
        nd.ctaTemplate = data.optInt("ctaTemplate", nd.ctaTemplate);
        nd.animation = data.optString("animation", nd.animation);
        nd.nv_closeBtnShowTime = data.optString("nv_closeBtnShowTime", nd.nv_closeBtnShowTime);
        nd.nv_repeatClose = data.optString("nv_repeatClose", nd.nv_repeatClose);
        nd.nv_repeatClick = data.optString("nv_repeatClick", nd.nv_repeatClick);
        nd.actionUrl = data.optString("actionUrl", nd.actionUrl);
        nd.actionUrlTwo = data.optString("actionUrlTwo", nd.actionUrlTwo);
        nd.actionTarget = data.optString("actionTarget", nd.actionTarget);
        nd.actionTargetTwo = data.optString("actionTargetTwo", nd.actionTargetTwo);
        nd.width = data.optInt("width", nd.width);
        nd.height = data.optInt("height", nd.height);
        nd.actionExtra = (JSONObject) optJson(data, "actionExtra", nd.actionExtra);
        nd.actionExtraTwo = (JSONObject) optJson(data, "actionExtraTwo", nd.actionExtraTwo);
        nd.actionParamsArray = (JSONArray) optJson(data, "actionParamsArray", nd.actionParamsArray);
        nd.actionParamsArrayTwo = (JSONArray) optJson(data, "actionParamsArrayTwo", nd.actionParamsArrayTwo);
        return nd;
    }

    /**
     * The value of key when it is of the default's kind (JSONObject or JSONArray), also when it
     * comes as its JSON text; otherwise the default.
     */
    private Object optJson(JSONObject data, String key, Object def) {
        try {
            Object value = data.opt(key);
            // Example: "actionExtra":"{\"k\":1}" is parsed into a JSONObject and kept.
            // "actionExtra":"[1]" parses to a JSONArray, whose class differs from the default, so
            // the default is kept. An empty string also keeps the default.
            if (value instanceof String && !((String) value).isEmpty()) {
                value = new JSONTokener((String) value).nextValue();
            }
            // Compares exact classes, so only the kind of the default is accepted.
            if (value != null && value.getClass() == def.getClass()) {
                return value;
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
        }
        return def;
    }

    /**
     * Reads "NV_ClosedNotificationList" and drops the entries whose resume date has passed.
     */
    private JSONArray readClosedList() {
        JSONArray closedList = new JSONArray();
        try {
            // Nothing stored gives an empty list, and nothing is written.
            String stored = prefs.getString("NV_ClosedNotificationList", null);
            if (stored == null) {
                return closedList;
            }
            JSONArray storedList = new JSONArray(stored);
            for (int i = 0; i < storedList.length(); i++) {
                JSONObject entry = storedList.getJSONObject(i);
                try {
                    String resumeDate = entry.getString("resumeDate");
                    // The pattern is picked by DateUtils.checkDateFormat from the text itself.
                    // Locale.ENGLISH keeps the parse from depending on the device's locale.
                    SimpleDateFormat sdf = new SimpleDateFormat(DateUtils.checkDateFormat(resumeDate), Locale.ENGLISH);
                    // Entries whose resume date is now or earlier are dropped. An entry whose date
                    // fails to parse is also dropped, because the catch skips the put.
                    if (sdf.parse(resumeDate).after(new Date())) {
                        closedList.put(entry);
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error8 = " + e, 0);
                }
            }
            // Writes back only when something was dropped: for example, 3 stored entries with 1
            // expired writes 2.
            if (closedList.length() != storedList.length()) {
                new NVPreferenceManager(context).writeP("NV_ClosedNotificationList", closedList.toString());
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error9 = " + e, 0);
        }
        return closedList;
    }

    /**
     * Checks run from cheapest to dearest. A list entry that is not an object makes hasNid throw;
     * onPostExecute catches this and skips the message.
     */
    private boolean isAllowed(NotificationDetails nd, JSONObject data, JSONArray closedList) throws Exception {
        String nid = nd.notificationID;
        // A message without a notificationID is never shown, since neither rules nor counts could
        // be tied to it.
        if (nid.isEmpty()) {
            return false;
        }
        // Closed with "0" for this session, or a survey answered in this session.
        if (hasNid(WelmeTixApiCore.nv_inAppSessionList, nid) || hasNid(WelmeTixApiCore.nv_surveyCTAClickedList, nid)) {
            return false;
        }
        // Closed for some days.
        if (hasNid(closedList, nid)) {
            return false;
        }
        // Shown as often as allowed per launch; no limit when the message has none.
        int perLaunchLimit = data.optInt("nv_perLaunchLimit", 0);
        if (perLaunchLimit > 0) {
            StoredListDetails details = findStored(new ListDataManager(context).getInAppNotificationList("NotificationLists"), nid);
            // Example: with a limit of 2 and a stored count of 2 the message is refused. A message
            // with no stored entry has no count yet and passes.
            if (details != null && details.notificationCountLaunch >= perLaunchLimit) {
                return false;
            }
        }
        return true;
    }

    private boolean hasNid(JSONArray list, String nid) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            // Entries without "nid" give "" and match nothing, as nid is non-empty by this point.
            if (list.getJSONObject(i).optString("nid").equals(nid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The raw list is cast entry by entry to StoredListDetails, and the first entry with a
     * matching nid is returned.
     */
    private StoredListDetails findStored(ArrayList listData, String nid) {
        if (listData != null) {
            for (int i = 0; i < listData.size(); i++) {
                StoredListDetails details = (StoredListDetails) listData.get(i);
                if (nid.equals(details.notificationID)) {
                    return details;
                }
            }
        }
        return null;
    }

    private void show(NotificationDetails nd) {
        // An image message carries its URL in the description; surveys always load their page.
        int loadImage = 0;
        if (!nd.template.equals("101") && !nd.template.equals("102")
                && (nd.description.startsWith("http://") || nd.description.startsWith("https://"))) {
            loadImage = 1;
        }
        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Showing InApp NID = " + nd.notificationID + ", template = " + nd.template, 1);
        PopupsLayout popupsLayout = new PopupsLayout(context);
        // "1" and any unknown template fall to the top banner.
        switch (nd.template) {
            case "3":
            case "101":
                // Only the popup and full-screen layouts receive inappSingleData.
                popupsLayout.popup(nd, this, loadImage, inappSingleData);
                break;
            case "4":
            case "102":
                popupsLayout.fullPopup(nd, this, loadImage, inappSingleData);
                break;
            case "2":
                popupsLayout.bottomBanner(nd, this, loadImage);
                break;
            default:
                popupsLayout.topBanner(nd, this, loadImage);
                break;
        }
    }

    /**
     * Reads the whole list, raises one count and writes the whole list back. A new nid gets an
     * entry starting at 0, which then becomes 1.
     */
    private void countShowing(String nid) {
        try {
            ListDataManager dataManager = new ListDataManager(context);
            ArrayList listData = dataManager.getInAppNotificationList("NotificationLists");
            if (listData == null) {
                listData = new ArrayList();
            }
            StoredListDetails details = findStored(listData, nid);
            if (details == null) {
                details = new StoredListDetails();
                details.notificationID = nid;
                listData.add(details);
            }
            details.notificationCountLaunch++;
            dataManager.addListToPreference(listData, "NotificationLists");
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error10 = " + e, 0);
        }
    }
}
