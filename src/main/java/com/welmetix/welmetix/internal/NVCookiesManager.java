package com.welmetix.welmetix.internal;

import android.content.Context;

import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;

/**
 * Keeps the "campaignCookie" text of the latest settings, event or user response and hands it
 * back for the "cookieData" request parameter, which the server reads as it sent it.
 */
public class NVCookiesManager {
    private static final String COOKIES_KEY = "nv_campaign_cookie";
    private final String TAG = "NV-CM";
    private NVPreferenceManager prefsMgr;

    public NVCookiesManager(Context context) {
        prefsMgr = new NVPreferenceManager(context);
    }

    // The stored cookie text, or null when there is none.
    public String getCookiesData() {
        try {
            // Null when nothing has been stored.
            return prefsMgr.readP().getString(COOKIES_KEY, null);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            return null;
        }
    }

    // Replaces the stored cookie text. Empty text is not stored.
    public void parseCookiesData(String campaignCookie) {
        try {
            // A blank cookie in a response keeps the previously stored one. The text "null" passes
            // this check and is removed later by checkForCookiesData.
            if (campaignCookie != null && !campaignCookie.trim().isEmpty()) {
                prefsMgr.writeP(COOKIES_KEY, campaignCookie);
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Campaign cookies stored.", 2);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }

    // Removes a stored value that cannot be sent (blank or the text "null").
    public void checkForCookiesData() {
        try {
            String cookiesData = prefsMgr.readP().getString(COOKIES_KEY, null);
            // The comparison is exact, so "NULL" or " null" is kept.
            if (cookiesData != null && (cookiesData.trim().isEmpty() || cookiesData.equals("null"))) {
                prefsMgr.deleteP(COOKIES_KEY);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
    }
}
