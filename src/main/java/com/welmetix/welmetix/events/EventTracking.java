package com.welmetix.welmetix.events;

import android.content.Context;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.api.NVEventTrackAPI;
import com.welmetix.welmetix.api.NVUserTrackAPI;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVEncryptedPreferenceManager;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;
import com.welmetix.welmetix.utilities.DateUtils;
import com.welmetix.welmetix.utilities.UIUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends events through NVEventTrackAPI, and keeps the events, users and settings calls made while
 * analytics is inactive in "nvPendingUserEventData" (the store SDKInitializationAPIAsync trims),
 * replaying them once the settings response turns analytics on.
 */
public class EventTracking {
    private final String TAG = "NV-ET";
    private static final String PENDING_KEY = "nvPendingUserEventData";
    // Guards the read-modify-write of the pending list across threads.
    private static final Object pendingLock = new Object();
    Context context;

    public EventTracking(Context context) {
        this.context = context;
    }

    /**
     * Appends one entry to the pending list, e.g. {"eventName":"x","apiType":"nv_event"}.
     * Duplicates are kept.
     */
    public void addUserOrEventInPref(JSONObject entry) {
        synchronized (pendingLock) {
            try {
                NVEncryptedPreferenceManager prefsMgr = new NVEncryptedPreferenceManager(context);
                String pendingData = prefsMgr.readPOrEditP().getString(PENDING_KEY, null);
                // A missing or empty value starts a new array; stored text that does not parse
                // throws, so the entry is logged and dropped and the old text stays.
                JSONArray pendingArray = (pendingData == null || pendingData.isEmpty()) ? new JSONArray() : new JSONArray(pendingData);
                pendingArray.put(entry);
                prefsMgr.writeP(PENDING_KEY, pendingArray.toString());
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Stored for later hit: " + entry, 2);
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            }
        }
    }

    /**
     * For install and update events, which carry no lifetime value.
     */
    public void activate(String eventName, JSONObject attributes, String scope) {
        // Delegates with a null ltv.
        activate(eventName, attributes, null, scope);
    }

    /**
     * NVEventTrackAPI takes the scope before the attributes. Its initiate() waits for the click id
     * check, so it runs on its own thread rather than the app's.
     */
    public void activate(final String eventName, final JSONObject attributes, final String ltv, final String scope) {
        // The scope check runs on the caller's thread, and a skipped event starts no thread.
        if (!isScopePassed(eventName, scope)) {
            return;
        }
        // Each event gets its own thread, so several events are not guaranteed to be sent in call
        // order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new NVEventTrackAPI(context, eventName, scope, attributes, ltv).initiate();
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
                }
            }
        }).start();
    }

    /**
     * A scope of 7 or more is a number of days: NVEventTrackAPI stores the time of the last
     * successful send under "nv_Periodicity4Event_<event>", and the event is not sent again until
     * that many days have passed (the last day too when nv_ShouldIncludeEventScopeValueLastDay is 1).
     */
    private boolean isScopePassed(String eventName, String scope) {
        try {
            // Scopes below 7 never gate. A scope that is not a number throws, is caught, and the
            // event is sent.
            if (scope != null && !scope.isEmpty() && Integer.parseInt(scope) >= 7) {
                String lastSent = new NVPreferenceManager(context).readP().getString("nv_Periodicity4Event_" + eventName, null);
                // No stored time means the event was never sent, so it goes.
                if (lastSent != null) {
                    // A stored time in any other format throws, and the event is sent.
                    Date lastSentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(lastSent);
                    // days is cut to whole days. With scope 7: 6 is skipped, 7 is sent (skipped
                    // too when includeLastDay is set), and 8 is sent.
                    long days = TimeUnit.MILLISECONDS.toDays(DateUtils.compareTo(new Date(), lastSentDate));
                    int scopeDays = Integer.parseInt(scope);
                    boolean includeLastDay = new UIUtils(context).getInteger("nv_ShouldIncludeEventScopeValueLastDay", 0) == 1;
                    if (days < scopeDays || (includeLastDay && days == scopeDays)) {
                        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, eventName + " already tracked " + days + " day(s) ago, scope = " + scope, 1);
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
        return true;
    }

    /**
     * Replays the pending list in order. The key is deleted before anything is sent, because each
     * user response calls this method again. A settings entry is replayed once per pass.
     */
    public void checkAndTriggerPendingEventsOrUsers() {
        JSONArray pendingArray = null;
        synchronized (pendingLock) {
            try {
                NVEncryptedPreferenceManager prefsMgr = new NVEncryptedPreferenceManager(context);
                String pendingData = prefsMgr.readPOrEditP().getString(PENDING_KEY, null);
                if (pendingData != null && !pendingData.isEmpty()) {
                    pendingArray = new JSONArray(pendingData);
                    // The key is deleted inside the lock, so entries added from now on go into a
                    // fresh list and wait for the next call.
                    prefsMgr.deleteP(PENDING_KEY);
                }
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
            }
        }
        if (pendingArray == null || pendingArray.length() == 0) {
            return;
        }
        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Triggering " + pendingArray.length() + " stored Events/Users.", 1);

        // Several stored settings entries start the initialization call only once.
        boolean isSettingsTriggered = false;
        for (int i = 0; i < pendingArray.length(); i++) {
            try {
                JSONObject entry = pendingArray.getJSONObject(i);
                String apiType = entry.optString("apiType");
                if (apiType.equals("nv_event")) {
                    String eventName = entry.getString("eventName");
                    // Install and update are replayed with no attributes, ltv or scope, whatever
                    // the entry holds.
                    if (eventName.equals("install") || eventName.equals("update")) {
                        activate(eventName, null, null);
                    } else {
                        activate(eventName, entry.optJSONObject("attributes"),
                                entry.has("ltv") ? entry.getString("ltv") : null,
                                entry.has("scope") ? entry.getString("scope") : null);
                    }
                } else if (apiType.equals("nv_user")) {
                    String userID = entry.has("userID") ? entry.getString("userID") : null;
                    // A missing "params" object is passed as the text "null".
                    new NVUserTrackAPI(context, userID, String.valueOf(entry.optJSONObject("params"))).initiate();
                } else if (apiType.equals("settings")) {
                    if (!isSettingsTriggered) {
                        isSettingsTriggered = true;
                        // Runs on the calling thread, in order with the entries around it.
                        WelmeTixApiCore.getInstance(WelmeTixApiCore.getContext()).startInitializationAPI();
                    }
                } else {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Unknown stored entry dropped: " + entry, 2);
                }
            } catch (Exception e) {
                // The failing entry is lost, since the key is already deleted, and the rest are
                // still replayed.
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
            }
        }
    }
}
