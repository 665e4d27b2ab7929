/*
 * Declares the calls an app makes into the SDK, split into setup, events and users, push handling,
 * the notification center, in-app views, geofences, channels and permissions. getInstance is the
 * only concrete member and returns WelmeTixApiCore, so every abstract method shown here runs in
 * that class. The example host shows the order it expects: getInstance, then an optional
 * getEventResponse, then firstCall and initialize, and only then the feature calls.
 */
package com.welmetix.welmetix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welmetix.welmetix.center.NVCenterStyleConfig;
import com.welmetix.welmetix.interfaces.NotificationCountInterface;
import com.welmetix.welmetix.interfaces.NotificationListDetailsCallback;
import com.welmetix.welmetix.interfaces.OnCenterCountListener;
import com.welmetix.welmetix.interfaces.OnCenterDataListener;
import com.welmetix.welmetix.interfaces.OnEventTrackListener;
import com.welmetix.welmetix.interfaces.OnPushRuntimePermission;
import com.welmetix.welmetix.permission.NVPopupDesign;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Public entry point of the SDK. The app gets it with getInstance, passing its current Activity,
 * and calls the methods below; WelmeTixApiCore implements them and keeps all state.
 */
public abstract class WelmeTixApi {

    /**
     * Returns the single WelmeTixApiCore instance; every call replaces the context it works with.
     */
    public static WelmeTixApi getInstance(Context context) {
        return WelmeTixApiCore.getInstance(context);
    }

    /**
     * The example host calls this immediately before initialize().
     */
    public abstract void firstCall();

    public abstract void initialize();

    public abstract void getNotificationCount(NotificationCountInterface countInterface);

    public abstract void getNotificationCenterCount(OnCenterCountListener countInterface2, NVCenterStyleConfig configs);

    public abstract void fetchGeofence();

    /**
     * The int argument has no documented meaning here; the example host passes 0, and the call
     * opens the notification center screen.
     */
    public abstract void showNotifications(int val);

    public abstract void showNotifications(int val, NVCenterStyleConfig configs);

    public abstract void getNotificationDataListener(NotificationListDetailsCallback callback, int val);

    public abstract void getNotificationCenterData(OnCenterDataListener listener);

    public abstract void parseDeepLink(Uri uri);

    /**
     * ScheduleNotificationAsync takes the same values in a different order, so they have to be
     * matched by name, not by position.
     */
    public abstract void scheduleNotification(String nid, String tag, String time, String title, String message, String url,
                                              String image);

    /**
     * The example passes the currency code and user scope as strings, "49" and "1".
     */
    public abstract void event(String evtName, JSONObject options, String ltv_currency_code, String userscope);

    public abstract void show(JSONObject inapp_single_data, JSONObject action, String isCustomBackLayout);

    public abstract void stopNotification();

    /**
     * The overload without a user id sends only attributes.
     */
    public abstract void userIdentifier(String userId, JSONObject attr);

    public abstract void userIdentifier(JSONObject attr);

    public abstract void stopGeofencePushforDateTime(String fromTime, int duration_hrs);

    public abstract void getNV_FCMPayload(Intent intent);

    /**
     * Returns a boxed Boolean; the example host prints it for a push intent and for an unrelated
     * one.
     */
    public abstract Boolean isPayloadFromNvPlatform(Intent intent);

    public abstract void setAutoStartPermission(Context context);

    public abstract JSONObject getClickInfoCP();

    /**
     * The Set is raw; the example host fills it with JSON strings that hold "id" and "name".
     */
    public abstract void createNotificationChannel(Set list);

    public abstract void createNotificationChannelGroup(String id, CharSequence name);

    public abstract void deleteNotificationChannel(String id);

    public abstract void deleteNotificationChannelGroup(String id);

    public abstract void pushPreferences(JSONArray array, boolean isSubscribed);

    public abstract JSONObject getPushRegistrationToken();

    public abstract void activatePushPermissionPopup(NVPopupDesign popupDesign, OnPushRuntimePermission runtimePermissionListener);

    public abstract void enablePushPermission(boolean isCall);

    public abstract void nativePushPermissionPrompt(OnPushRuntimePermission pushRuntimePermListener);

    public abstract void getEventResponse(OnEventTrackListener listener);

    /**
     * Can be null until a user call has been answered; the example host waits for a non-null value
     * after userIdentifier.
     */
    public abstract String getNvUid();
}
