/*
 * Acts as the SDK's main entry point: one shared instance that sends each public call on to helper
 * classes for preferences, push, in-app messages, the notification center, events and geofencing.
 * getInstance must be called first, because it stores the caller's context weakly on the instance
 * and strongly in the static context2, and most methods read context.get(). initialize runs the
 * startup sequence once per FirstCall flag: it records the build mode, resets stored state, checks
 * credentials, fills the shared static lists, then starts the initialization request, the
 * attribution checks and the push permission check. Static flags such as isHitEventsApi decide
 * whether event and user calls are sent at once or queued in preferences through EventTracking.
 */
package com.welmetix.welmetix;

import static com.welmetix.welmetix.internal.logs.NVLogger.nv_log;
import static com.welmetix.welmetix.internal.logs.NVLogger.LogLevel.ERROR;
import static com.welmetix.welmetix.internal.logs.NVLogger.LogLevel.INFO;
import static com.welmetix.welmetix.internal.logs.NVLogger.LogLevel.VERBOSE;
import static com.welmetix.welmetix.internal.logs.NVLogger.LogLevel.WARN;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.welmetix.welmetix.analytics.Fetch_GAID;
import com.welmetix.welmetix.analytics.UTMDetails;
import com.welmetix.welmetix.api.ClickIdCheckAsync;
import com.welmetix.welmetix.api.NVUserTrackAPI;
import com.welmetix.welmetix.api.SDKInitializationAPIAsync;
import com.welmetix.welmetix.api.ScheduleNotificationAsync;
import com.welmetix.welmetix.api.SendRegIDAsync;
import com.welmetix.welmetix.api.SendSenderId;
import com.welmetix.welmetix.center.NVCenterStyleConfig;
import com.welmetix.welmetix.center.NVTabConfig;
import com.welmetix.welmetix.center.NotificationListClass;
import com.welmetix.welmetix.center.NotificationsListActivity;
import com.welmetix.welmetix.center.PushCount;
import com.welmetix.welmetix.center.ReadCenterData;
import com.welmetix.welmetix.events.EventTracking;
import com.welmetix.welmetix.events.NVEventResponseHandler;
import com.welmetix.welmetix.events.NVSystemEvents;
import com.welmetix.welmetix.geofence.FetchGeofenceData;
import com.welmetix.welmetix.geofence.NVLocationServices;
import com.welmetix.welmetix.geofence.StopGeoPush;
import com.welmetix.welmetix.inapp.ReadInAppNotification;
import com.welmetix.welmetix.inapp.StoredListDetails;
import com.welmetix.welmetix.interfaces.NotificationCountInterface;
import com.welmetix.welmetix.interfaces.NotificationListDetailsCallback;
import com.welmetix.welmetix.interfaces.OnCenterCountListener;
import com.welmetix.welmetix.interfaces.OnCenterDataListener;
import com.welmetix.welmetix.interfaces.OnEventTrackListener;
import com.welmetix.welmetix.interfaces.OnPushRuntimePermission;
import com.welmetix.welmetix.internal.ConnectivityHandler;
import com.welmetix.welmetix.internal.ListDataManager;
import com.welmetix.welmetix.internal.NVConfig;
import com.welmetix.welmetix.internal.NVCookiesManager;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;
import com.welmetix.welmetix.permission.NVCheckConditions;
import com.welmetix.welmetix.permission.NVPopupDesign;
import com.welmetix.welmetix.push.AutoStartBgServices;
import com.welmetix.welmetix.push.NVNotificationChannels;
import com.welmetix.welmetix.push.NVPushWorkManager;
import com.welmetix.welmetix.utilities.NVUtils;
import com.welmetix.welmetix.utilities.UIUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelmeTixApiCore extends WelmeTixApi {
    /**
     * Strong static reference to the context from the latest getInstance call; getActivity casts
     * it, and getClickInfoCP and setAutoStartPermission read it instead of the weak reference.
     */
    public static Context context2;
    /**
     * Weak reference to the latest context passed to getInstance; each method dereferences it per
     * call rather than keeping the Context itself.
     */
    private WeakReference<Context> context;
    private final String TAG = "NV-AC";
    /**
     * Created lazily on the first getInstance call and reused by every later call.
     */
    private static WelmeTixApiCore instance;

    /**
     * Bound to the main looper; stopNotification clears every pending callback and message on it
     * before hiding views.
     */
    public static Handler handler = new Handler(Looper.getMainLooper());
    public static String nv_lastNidClickedForEvent = null;

    /**
     * When false, event and trackUser queue their calls in preferences and report failure; when
     * true they send directly. Starts false.
     */
    public static Boolean isHitEventsApi = false;
    public static JSONArray nv_inAppSessionList;
    public static JSONArray nv_surveyCTAClickedList;
    public static String nv_UUID = null;
    public static boolean notificationCanterCloseWhenClick = false;

    public static boolean isTriggerPushSubscribeCallback = true;
    /**
     * Gate for startInitializationAPI: it starts true so the first call sends the request, is set
     * false once a request is submitted, and while false further calls queue a settings retry
     * instead of starting another request.
     */
    public static boolean nv_checkIsSettingApiResponseAccomplished = true;
    public static boolean nv_isShowPushPermPopupInSession = false;

    /**
     * Both lists stay null until initialize passes the credential check; stopNotification hides
     * each View held in viewsList, and detailsArrayList carries the stored push list to the count
     * and center methods.
     */
    public static ArrayList viewsList, detailsArrayList;
    /**
     * Set by getNotificationDataListener and read by the static getNotificationDataCallback.
     */
    private static NotificationListDetailsCallback notificationListDetailsCallback;
    public static OnPushRuntimePermission pushRuntimePermListener;
    public static OnEventTrackListener onEventTrackListener;
    public static NotificationCountInterface countInterface;
    public static OnCenterCountListener countInterface2;
    public static OnCenterDataListener centerDataListener;

    /**
     * Every call replaces both context references, so the latest caller's context is used by all
     * later calls on the shared instance, even calls made through a reference obtained earlier.
     */
    public static WelmeTixApiCore getInstance(Context context) {
        if (instance == null) {
            instance = new WelmeTixApiCore();
        }
        instance.context = new WeakReference<>(context);
        context2 = context;
        return instance;
    }

    @Override
    public void firstCall() {
        try {
            NVPreferenceManager preferenceManager = new NVPreferenceManager(context.get());
            preferenceManager.writeP("FirstCall", true);
        } catch (Exception e) {
            nv_log(ERROR, TAG, "Error1 = " + e, 0);
        }
    }

    @Override
    public void initialize() {
        // Runs outside the try block, so an exception thrown here is not caught by this method's
        // handler.
        NVVersionDeclaration.init();
        try {
            NVPreferenceManager preferenceManager = new NVPreferenceManager(context.get());
            NVUtils utils = new NVUtils(context.get());
            utils.clearStoredEventsFromPref(preferenceManager);// This is to check Stored Events, Used for Future Hit.

            // The default of true means the first initialize after install runs the sequence
            // without needing firstCall; afterwards it stays skipped until firstCall sets the flag
            // again.
            boolean res_firstCall = preferenceManager.readP().getBoolean("FirstCall", true);
            nv_log(INFO, TAG, "First Call NV " + res_firstCall, 1);

            if (res_firstCall) {
                // The flag is cleared before the rest of the work, so if a later step throws, the
                // next initialize still skips the sequence unless firstCall runs again.
                preferenceManager.writeP("FirstCall", false);
                preferenceManager.writeP("ClickIdCheck", false);

                //Here We are checking Mode
                int flag = context.get().getApplicationInfo().flags;
                // FLAG_DEBUGGABLE is a bit in the application flags; a nonzero AND means a
                // debuggable build, which is stored as mode debug, and anything else is stored as
                // live.
                if ((flag & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    preferenceManager.writeP("mode", "debug");
                    nv_log(INFO, TAG, "Mode--> NV debug", 0);
                } else {
                    preferenceManager.writeP("mode", "live");
                    nv_log(INFO, TAG, "Mode--> NV live", 1);
                }

                // Resets per-launch state before the credential check: cookie data, in-app launch
                // counts, the stored click id, the source referrer and the badge count.
                new NVCookiesManager(context.get()).checkForCookiesData();
                clearPerAppLaunchCount();
                utils.clearClickId(preferenceManager);
                utils.clearSourceReferrer();
                utils.clearBadgeCount();

                //here  Check for NV CoreValues
                boolean res = utils.authenticateSdkCredentials();
                // If authentication fails, none of the shared lists are created and every later
                // step in this block is skipped.
                if (res) {
                    viewsList = new ArrayList();
                    nv_inAppSessionList = new JSONArray();
                    nv_surveyCTAClickedList = new JSONArray();

                    detailsArrayList = new ArrayList();
                    ReadCenterData readCenterData = new ReadCenterData(context.get());
                    // Fills detailsArrayList in place with the stored push list, which the count
                    // and center methods read later.
                    readCenterData.getStoredPushList(detailsArrayList);

                    // Pre-increment writes the new value, so a stored 4 becomes 5; a missing key
                    // starts from 0 and is written as 1.
                    int appLaunches = preferenceManager.readP().getInt("app_launches", 0);
                    preferenceManager.writeP("app_launches", ++appLaunches);

                    // The fetch starts only when no value is stored yet, so later launches reuse
                    // the saved one.
                    String res_gaid = preferenceManager.readP().getString("G_A_ID", null);
                    if (res_gaid == null) {
                        fetchGAID();
                    }

                    String res_androidId = preferenceManager.readP().getString("ANDROID_ID", null);
                    if (res_androidId == null) {
                        NVConfig.fetchAndroidID(context.get());
                    } else {
                        nv_log(INFO, TAG, "DeviceID = " + res_androidId, 1);
                    }
                    // The initialization request is started before the attribution source, click
                    // id, launch event and push permission steps.
                    startInitializationAPI();  // Now we are hiting InitializationAPI
                    getSourceFromReceiver();
                    checkForClickId();
                    new NVSystemEvents(context.get()).appLaunchEvent();
                    checkPushPermission();

                    //here we are Checking for App update
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                     int count = 0;
                                       // Two one-second sleeps delay the update check by about two
                                       // seconds on this background thread; an interrupt lands in
                                       // the catch and skips the check.
                                       while (count < 2) {
                                    Thread.sleep(1000);
                                    count++;
                                }
                                    checkUpdate();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            nv_log(ERROR, TAG, "Error2 = " + e, 0, new JSONObject());
        }
    }

    @Override
    public void getNotificationCount(NotificationCountInterface countInterface) {
        nv_log(INFO, TAG, "Fetch Unread Count for Push Notification.", 1);
        this.countInterface = countInterface;
        PushCount pushCount = new PushCount(context.get());
        pushCount.getUnreadCount(detailsArrayList);
    }

    @Override
    public void getNotificationCenterCount(OnCenterCountListener countInterface2, NVCenterStyleConfig configs) {
        nv_log(INFO, TAG, "Fetch Unread Count for Push Notification.", 1);
        this.countInterface2 = countInterface2;
        if(configs!=null) {
            Intent intent = new Intent();
            intent.putExtra("nv_center_tab_configs", configs);
            NVTabConfig nv_configs = new NVTabConfig(intent);
            try {
                JSONObject tab_details = nv_configs.checkForTabsConfig();
                if (tab_details != null && tab_details.length() > 0) {
                    if (tab_details.has("isDataFound")) {
                        if (tab_details.getBoolean("isDataFound")) {
                            boolean isBuisnessFlagEnabled = nv_configs.filterDataAccordingToTags(detailsArrayList);
                            if (isBuisnessFlagEnabled) {
                                nv_configs.checkForAllAndOthersTabData(detailsArrayList);
                                ArrayList fragmentsCustomListData = nv_configs.getDataForFragments();
                                // Indexes 1, 2 and 3 of the fragment data are taken as the all,
                                // important and other tab lists; index 0 is not used here.
                                ArrayList allTabArrayList = (ArrayList) fragmentsCustomListData.get(1);
                                ArrayList impTabArrayList = (ArrayList) fragmentsCustomListData.get(2);
                                ArrayList otherTabArrayList = (ArrayList) fragmentsCustomListData.get(3);
                                PushCount pushCount = new PushCount(context.get());
                                pushCount.getCenterUnreadCount(detailsArrayList, allTabArrayList, impTabArrayList, otherTabArrayList, intent);
                            } else {
                                PushCount pushCount = new PushCount(context.get());
                                pushCount.getCenterUnreadCount(detailsArrayList, null, null, null, null);
                            }
                        } else {
                            PushCount pushCount = new PushCount(context.get());
                            pushCount.getCenterUnreadCount(detailsArrayList, null, null, null, null);
                        }
                    } else {
                        PushCount pushCount = new PushCount(context.get());
                        pushCount.getCenterUnreadCount(detailsArrayList, null, null, null, null);
                    }
                } else {
                    PushCount pushCount = new PushCount(context.get());
                    pushCount.getCenterUnreadCount(detailsArrayList, null, null, null, null);
                }
            } catch (Exception e) {
                nv_log(INFO, TAG, "Error3 = " + e, 0);
                PushCount pushCount = new PushCount(context.get());
                pushCount.getCenterUnreadCount(detailsArrayList, null, null, null, null);
            }
        }else
        {
            PushCount pushCount = new PushCount(context.get());
            pushCount.getCenterUnreadCount(detailsArrayList, null, null, null, null);
        }
    }

    /**
     * Resets notificationCountLaunch to 0 for each stored in-app entry under NotificationLists and
     * writes the list back to preferences; a null list means nothing is stored and nothing
     * changes.
     */
    private void clearPerAppLaunchCount() {
        //This is initially for Inapp
        try {
            ListDataManager dataManager = new ListDataManager(context.get());
            ArrayList listData = dataManager.getInAppNotificationList("NotificationLists");
            if (listData != null) {
                for (int i = 0; i < listData.size(); i++) {
                    StoredListDetails details = (StoredListDetails) listData.get(i);
                    details.notificationCountLaunch = 0;
                    dataManager.addListToPreference(listData, "NotificationLists");
                }
            }
        } catch (Exception e) {
            nv_log(ERROR, TAG, "Error4 = " + e, 0);
        }
    }

    /**
     * Clears the stored geofence and in-app data on every call, then either queues a settings
     * retry through EventTracking or starts the request, depending on
     * nv_checkIsSettingApiResponseAccomplished.
     */
    public void startInitializationAPI() {
        nv_log(VERBOSE, TAG, "InitializeAPI!!!!", 2);
        NVUtils utils = new NVUtils(context.get());
        utils.clearGeofenceStoredData();
        utils.clearInAppNotificationsData();

        if (!nv_checkIsSettingApiResponseAccomplished) {
            try {
                JSONObject para = new JSONObject();
                para.put("apiType", "settings");
                // The queued entry carries apiType settings and a retry marker, so the request can
                // be triggered again later from the stored queue.
                para.put("nvIsTriggerSettingsApiAgain", true);
                EventTracking eventTracking = new EventTracking(context.get());
                eventTracking.addUserOrEventInPref(para);
            } catch (Exception e) {
                nv_log(ERROR, TAG, "Error5 = " + e, 0);
            }
        } else {
            SDKInitializationAPIAsync sdkInitializationAPIAsync = new SDKInitializationAPIAsync(context.get());
            // SERIAL_EXECUTOR runs this task after other tasks submitted serially, one at a time,
            // in the order they were submitted.
            sdkInitializationAPIAsync.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            // Cleared only after the task is submitted, so any call made before its response is
            // recorded goes down the queuing branch.
            nv_checkIsSettingApiResponseAccomplished = false;
        }
    }

    @Override
    public void fetchGeofence() {
        nv_log(VERBOSE, TAG, "Fetching Geofence Data !!", 1);
        NVLocationServices nvLocationServices = new NVLocationServices(context.get());
        if (nvLocationServices.isLocationPermissionGranted()) {
            NVPreferenceManager nvPreferenceManager = new NVPreferenceManager(context.get());
            new FetchGeofenceData(context.get(), nvPreferenceManager.readP());
        }
    }

    @Override
    public void showNotifications(int val) {
        try {
            Intent intent = new Intent(context.get(), NotificationsListActivity.class);
            UIUtils uiUtils = new UIUtils(context.get());
            // The animation is turned off only when nvNotificationCenterOpenAnimation reads no, in
            // any case; a missing value defaults to yes.
            if (uiUtils.getString("nvNotificationCenterOpenAnimation", "yes")
                    .equalsIgnoreCase("no")) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // This is to handle Screen Transition.
            }
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
            // Activity, and SINGLE_TOP with CLEAR_TOP reuses a center already on the task stack
            // instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("dismiss", val);
            context.get().startActivity(intent);

            if (val == 1) {
                notificationCanterCloseWhenClick = true;
            }
        } catch (Exception e) {
            nv_log(ERROR, TAG, "Error6 = " + e, 0);
        }
    }

    @Override
    public void showNotifications(int val,  NVCenterStyleConfig configs) {
        try {
            Intent intent = new Intent(context.get(), NotificationsListActivity.class);
            UIUtils uiUtils = new UIUtils(context.get());
            if (uiUtils.getString("nvNotificationCenterOpenAnimation", "yes")
                    .equalsIgnoreCase("no")) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // This is to handle Screen Transition.
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("dismiss", val);
            if(configs!=null)
                intent.putExtra("nv_center_tab_configs",configs);
            context.get().startActivity(intent);

            if (val == 1) {
                notificationCanterCloseWhenClick = true;
            }
        } catch (Exception e) {
            nv_log(ERROR, TAG, "Error7 = " + e, 0);
        }
    }

    @Override
    public void getNotificationDataListener(NotificationListDetailsCallback callback, int val) {
        notificationListDetailsCallback = callback;
        Intent intent = new Intent();
        intent.putExtra("dismiss", val);
        NotificationListClass notificationListClass = new NotificationListClass(context.get(), intent);
        notificationListClass.fetchCenterData();
    }
    @Override
    public void getNotificationCenterData(OnCenterDataListener listener) {
        centerDataListener = listener;
       NotificationListClass notificationListClass = new NotificationListClass(context.get(), null);
        notificationListClass.fetchCenterData();
    }

    /**
     * Static bridge to the registered callback; does nothing when no callback has been set.
     */
    public static void getNotificationDataCallback(JSONArray arrayList) {
        if (notificationListDetailsCallback != null) {
            notificationListDetailsCallback.getNotificationData(arrayList);
        }
    }

    @Override
    public void parseDeepLink(Uri uri) {
        nv_log(INFO, TAG, "Deep Link, values,\n URL = " + uri, 1);

        String nv_anal_id;
        if (uri != null) {
            nv_anal_id = uri.getQueryParameter("nv_anal_id");
            if (!TextUtils.isEmpty(nv_anal_id)) {
                NVPreferenceManager nv_manager = new NVPreferenceManager(context.get());
                nv_manager.writeP("install_nv_anal_id", nv_anal_id);
            }
            try {
                UTMDetails utmDetails = new UTMDetails();
                JSONObject jsonObject = utmDetails.parseReferrerToJSON(utmDetails.splitReferrerData(uri.toString()));
                if (jsonObject != null && jsonObject.length() > 0) {
                    startInitializationAPI();
                }
            } catch (Exception e) {
                nv_log(ERROR, TAG, "Error8 = " + e, 0);
            }
        }
    }

    private void checkForClickId() {
        ClickIdCheckAsync clickIdCheckAsync = new ClickIdCheckAsync(context.get());
        clickIdCheckAsync.startAsync();
    }

    private void getSourceFromReceiver() {
        // Moves nv_install_source into nv_source and deletes the original key, so each stored
        // install source is copied only once.
        NVPreferenceManager nvPreferenceManager = new NVPreferenceManager(context.get());
        String source = nvPreferenceManager.readP().getString("nv_install_source", null);
        if (source != null) {
            nvPreferenceManager.writeP("nv_source", source);
            nvPreferenceManager.deleteP("nv_install_source");
        }
    }

    @Override
    public void scheduleNotification(String nid, String tag, String time, String title, String message, String url,
                                     String image) {
        nv_log(INFO, TAG, "Schedule Notification with Values,\n" +
                " Nid = " + nid + "\nTag = " + tag + "\nTime = " + time + "\nTitle = " + title +
                "\nMessage = " + message + "\nUrl = " + url + "\nIcon = " + image, 2);

        ScheduleNotificationAsync scheduleNotificationAsync = new ScheduleNotificationAsync(context.get(),
                new NVPreferenceManager(context.get()).readP(), title, message, tag, url, time,
                image, nid);
        scheduleNotificationAsync.startAsync();
    }

    @Override
    public void event(String evtName, JSONObject options, String ltv_currency_code, String userscope) {
        nv_log(INFO, TAG, "event name " + evtName + ", ltv " + ltv_currency_code, 1);
        NVEventResponseHandler responseHandler = new NVEventResponseHandler();
        if (evtName == null || evtName.isEmpty()) {
            nv_log(ERROR, TAG, "Please check for EventName, it shouldn't be NULL/Empty.", 1);
            responseHandler.set(evtName, "fail", "Please check for EventName, it shouldn't be NULL or Empty.", 1.0, options, "event");
        } else {
            EventTracking eventTracking = new EventTracking(context.get());
            if (isHitEventsApi) {
                // install and update use the activate overload without a currency argument.
                if (evtName.equals("install") || evtName.equals("update")) {
                    eventTracking.activate(evtName, options, userscope);
                } else {
                    eventTracking.activate(evtName, options, ltv_currency_code, userscope);
                }
            } else {
                try {
                    JSONObject para = new JSONObject();
                    para.put("eventName", evtName);
                    para.put("apiType", "nv_event");
                    // For install and update only the name and apiType are queued, the same fields
                    // the direct path sends for them.
                    if (!evtName.equals("install") && !evtName.equals("update")) {
                        para.put("attributes", options);
                        para.put("ltv", ltv_currency_code);
                        para.put("scope", userscope);
                    }
                    eventTracking.addUserOrEventInPref(para);
                } catch (Exception ex) {
                    nv_log(ERROR, TAG, "Failed to record events, for future hit.", 0);
                }

                // The event has already been queued at this point, so an offline event is stored
                // as well; the code is 16.1 when offline and 6.2 when events are inactive.
                if (!ConnectivityHandler.isConnected(context.get())) {
                    responseHandler.set(evtName, "fail", "No internet found.", 16.1, options, "event");
                } else {
                    responseHandler.set(evtName, "fail", "Analytics/Events Status is InActive from NV-Panel.", 6.2, options, "event");
                }
            }
        }
    }

    /**
     * Starts registration with the same argument, false, that enablePushPermission passes.
     */
    private void getSenderID() {
        nv_log(INFO, TAG, "GetSenderID NV", 1);
        SendRegIDAsync sendRegIDAsync = new SendRegIDAsync(context.get());
        sendRegIDAsync.startAsync(false);
    }

    @Override
    public void show(JSONObject inapp_single_data, JSONObject action, String isCustomBackLayout) {
        nv_log(INFO, TAG, "InShow!!!!!!", 1);
        if (ConnectivityHandler.isConnected(context.get())) {
            NVPreferenceManager preferenceManager = new NVPreferenceManager(context.get());

            ReadInAppNotification readInAppNotification = new ReadInAppNotification(context.get(), preferenceManager.readP(), inapp_single_data, action, isCustomBackLayout);
            readInAppNotification.startAsync();
        } else {
            nv_log(INFO, TAG, "*****DEVICE IS OFFLINE*****", 0);
        }
    }

    @Override
    public void stopNotification() {
        handler.removeCallbacksAndMessages(null);
        if (viewsList != null && viewsList.size() > 0 && context2 instanceof Activity) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < viewsList.size(); i++) {
                        View view = (View) viewsList.get(i);
                        view.setVisibility(View.GONE); // This is to remove all notification on screen.
                    }
                }
            });
        }
    }

    private void fetchGAID() {
        nv_log(INFO, TAG, "InGaid!!!!!!", 1);
        Fetch_GAID fetch_gaid = new Fetch_GAID(context.get());
        fetch_gaid.startAsync();
    }

    /**
     * Called from the background thread started in initialize.
     */
    private void checkUpdate() {
        context.get().startService(new Intent(context.get(), CheckUpdateService.class));
    }

    /**
     * isFirstLaunch defaults to true and is set false before the install event is sent, so the
     * event fires at most once per stored preferences.
     */
    void track_install() {
        NVPreferenceManager manager = new NVPreferenceManager(context.get());
        if (manager.readP().getBoolean("isFirstLaunch", true)) {
            manager.writeP("isFirstLaunch", false);

            NVSystemEvents event_instance = new NVSystemEvents(context.get());
            event_instance.installEvent();
        }
    }

    @Override
    public void userIdentifier(String userId, JSONObject attr) {
        nv_log(INFO, TAG, "Set UserID, values:\nID = " + userId + "\nAttributes = " + attr, 0);
        trackUser(userId, attr);
    }

    @Override
    public void userIdentifier(JSONObject attr) {
        nv_log(INFO, TAG, "Set UserID, values:\nAttributes = " + attr, 0);
        trackUser(null, attr);
    }

    /**
     * Values in attr override the parameters: a userID key replaces id. At least one of id, email
     * or mobile must be non-empty, so id null with attr holding only a mobile value still passes.
     * If getString throws, values read before the failing key are kept.
     */
    private void trackUser(String id, JSONObject attr) {
        String res_Email = null, res_mob = null;

        if (attr != null) {
            try {
                if (attr.length() > 0) {
                    if (attr.has("userID")) {
                        id = attr.getString("userID");
                    }
                    if (attr.has("email")) {
                        res_Email = attr.getString("email");
                    }
                    if (attr.has("mobile")) {
                        res_mob = attr.getString("mobile");
                    }
                }
            } catch (Exception e) {
                nv_log(ERROR, TAG, "Error9 = " + e, 1);
            }
        }

        if ((id == null || id.isEmpty()) && (res_Email == null || res_Email.isEmpty()) && (res_mob == null || res_mob.isEmpty())) {
            nv_log(ERROR, TAG, "Please check, UserID or UserEmail or UserMobile is required.", 1);
        } else {
            if (isHitEventsApi) {
                // String.valueOf turns a null attr into the text null instead of throwing.
                NVUserTrackAPI api = new NVUserTrackAPI(context.get(), id, String.valueOf(attr));
                api.initiate();
            } else {
                nv_log(ERROR, TAG, "Found Analytics/Events Status is InActive...", 1);
                EventTracking eventTracking = new EventTracking(context.get());
                try {
                    JSONObject para = new JSONObject();
                    para.put("userID", id);
                    para.put("params", attr);
                    para.put("apiType", "nv_user");
                    // Queued with apiType nv_user so the user call can be sent later from the
                    // stored queue.
                    eventTracking.addUserOrEventInPref(para);
                } catch (JSONException e) {
                    nv_log(ERROR, TAG, "Error10 = " + e, 1);
                }
            }
        }
    }

    /**
     * The cast throws ClassCastException when context2 is not an Activity; stopNotification checks
     * instanceof before calling this.
     */
    public static Activity getActivity() {
        return (Activity) context2;
    }

    @Override
    public void stopGeofencePushforDateTime(String fromTime, int duration_hrs) {

        nv_log(INFO, TAG, "StopGeoPush, Values: Date = " + fromTime + "\nHours = " + duration_hrs, 0);
        // A null or empty fromTime makes the call a no-op apart from the log line.
        if (fromTime != null && !fromTime.isEmpty()) {
            StopGeoPush stopGeoPush = new StopGeoPush(context.get());
            stopGeoPush.stop(fromTime, duration_hrs);
        }
    }

    @Override
    public void getNV_FCMPayload(Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            JSONObject jpayload = new JSONObject();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    jpayload.put(key, JSONObject.wrap(bundle.get(key)));
                }
                Data inputData = new Data.Builder().putString("nv_fcm_payload", jpayload.toString()).build();
                OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(NVPushWorkManager.class).setInputData(inputData).build();
                WorkManager.getInstance(context.get()).enqueue(myWorkRequest);
            } else {
                nv_log(WARN, TAG, "NULL fcm bundle !!", 1);
            }
        } catch (Throwable e) {
            nv_log(ERROR, TAG, "Error11 = " + e, 1, new JSONObject());
        }
    }

    @Override
    public Boolean isPayloadFromNvPlatform(Intent intent) {
        nv_log(INFO, TAG, "Checking for Payload...", 2);
        boolean res = false;
        try {
            if (intent.getExtras() != null) {
                if (intent.hasExtra("nv_source")) {
                    String val = intent.getExtras().getString("nv_source");
                    if (val != null && val.equals("1")) res = true;
                }
            }
        } catch (Exception e) {
            nv_log(ERROR, TAG, "Error12 = " + e, 1, new JSONObject());
        }
        return res;
    }

    @Override
    public void setAutoStartPermission(Context context) {
        nv_log(INFO, TAG, "Checking for AutoStart Permission...", 0);
        try {
            if (context != null) {
                AutoStartBgServices.getObject(context).getAutoStartPermission();
            } else {
                AutoStartBgServices.getObject(context2).getAutoStartPermission();
            }
        } catch (Exception e) {
            nv_log(ERROR, TAG, "Error13 = " + e, 0);
        }
    }

    @Override
    public JSONObject getClickInfoCP() {
        JSONObject result = null;
        try {
            NVPreferenceManager nvPreferenceManager = new NVPreferenceManager(context2);
            boolean res = nvPreferenceManager.readP().getBoolean("click_Signal", false);
            if (res) {
                String info = nvPreferenceManager.readP().getString("click_Data", null);
                if (info != null) {
                    result = new JSONObject(info);
                }
                nvPreferenceManager.writeP("click_Signal", false);
            }
        } catch (Exception e) {
            nv_log(ERROR, TAG, "Error14 = " + e, 0);
        }
        return result;
    }

    @Override
    public void createNotificationChannel(Set list) {
        new NVNotificationChannels(context.get()).checkForValuesSetByUserForChannels(list);
    }

    @Override
    public void createNotificationChannelGroup(String id, CharSequence name) {
        new NVNotificationChannels(context.get()).createChannelGroup(id, name);
    }

    @Override
    public void deleteNotificationChannel(String id) {
        new NVNotificationChannels(context.get()).deleteChannel(id);
    }

    @Override
    public void deleteNotificationChannelGroup(String id) {
        new NVNotificationChannels(context.get()).deleteChannelGroup(id);
    }

    @Override
    public void pushPreferences(JSONArray array, boolean isSubscribed) {
        isTriggerPushSubscribeCallback=false;
        try {
            String newSubscriptionDetails = "";
            if (array != null && array.length() > 0) {
                ArrayList<String> pref = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    pref.add(array.getString(i));
                }
                if (pref.size() > 0) {
                    newSubscriptionDetails = TextUtils.join(",", pref);
                }
            }
            nv_log(INFO, TAG, "Stop receiving Push Notification, set to " + isSubscribed, 0);
            NVPreferenceManager nvPreferenceManager = new NVPreferenceManager(context.get());
            String token = nvPreferenceManager.readP().getString("GCM_Registration_ID", "");
            // THREAD_POOL_EXECUTOR lets this task run in parallel instead of waiting behind tasks
            // on the serial executor.
            new SendSenderId(context.get(), token, newSubscriptionDetails, (isSubscribed ? 1 : 0)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } catch (Exception e) {
            nv_log(ERROR, TAG, "Error15 = " + e, 0);
        }
    }

    @Override
    public JSONObject getPushRegistrationToken() {
        JSONObject json = null;
        try {
            NVPreferenceManager nvPreferenceManager = new NVPreferenceManager(context.get());
            String token = nvPreferenceManager.readP().getString("GCM_Registration_ID", null);
            if (token != null && !token.isEmpty()) {
                json = new JSONObject();
                json.put("subscriptionId", token);
            }
        } catch (Exception e) {
            nv_log(ERROR, TAG, "Error16 = " + e, 0);
        }
        return json;
    }

    @Override
    public void activatePushPermissionPopup(NVPopupDesign popupDesign, OnPushRuntimePermission runtimePermissionListener) {
        this.pushRuntimePermListener = runtimePermissionListener;
        NVPreferenceManager preferenceManager = new NVPreferenceManager(context.get());
        boolean isPushPermissionPopupShown = preferenceManager.readP().getBoolean("nv_isPushPermissionPopupShown", false);
        if (!isPushPermissionPopupShown) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                NVCheckConditions nvCheckConditions = new NVCheckConditions(context.get(), popupDesign);
                nvCheckConditions.checkIsConditionTrue();
            } else {
                preferenceManager.writeP("nv_isPushPermissionPopupShown", true);
                NVCheckConditions nvCheckConditions = new NVCheckConditions();
                nvCheckConditions.handleCallback("success", "Push Notification Settings is enabled by default from OS below Android 13.");
            }
        } else {
            nv_log(INFO, TAG, "Push Notification is Active from Device !!!", 0);
            NVCheckConditions nvCheckConditions = new NVCheckConditions();
            nvCheckConditions.handleCallback("success", "Push Notification Settings is ON.");
        }
    }

    @Override
    public void enablePushPermission(boolean isCall) {
        if(isCall) {
            try {
                NVPreferenceManager nvPreferenceManager = new NVPreferenceManager(context.get());
                nvPreferenceManager.writeP("nv_isPushPermissionPopupShown", true);
                nv_log(INFO, TAG, "Push Notification Permission is enabled!!!", 0);
                SendRegIDAsync sendRegIDAsync = new SendRegIDAsync(context.get());
                sendRegIDAsync.startAsync(false);
            }catch(Exception ex){
                nv_log(INFO, TAG, "Push Notification Permission failed to enable!!!", 0);
            }
        }
    }

    @Override
    public void nativePushPermissionPrompt(OnPushRuntimePermission pushRuntimePermListener) {
        this.pushRuntimePermListener = pushRuntimePermListener;
        try {
            NVCheckConditions nvCheckConditions = new NVCheckConditions(context.get());
            nvCheckConditions.launchNativePrompt();
        }catch(Exception ex){
            nv_log(INFO, TAG, "Push Notification Permission failed to enable!!!", 0);
    }
    }

    /**
     * When notifications are already enabled but no token is stored, it marks the popup as shown
     * so activatePushPermissionPopup skips it, then requests registration.
     */
    private void checkPushPermission() {
        NVPreferenceManager preferenceManager = new NVPreferenceManager(context.get());
        boolean isPermissionActiveAtDevice = NotificationManagerCompat.from(context.get()).areNotificationsEnabled();
        String token = preferenceManager.readP().getString("GCM_Registration_ID", null);
        if (isPermissionActiveAtDevice && (token == null || token.isEmpty())) {
            preferenceManager.writeP("nv_isPushPermissionPopupShown", true);
            getSenderID();
        }
    }

    public static Context getContext() {
        return context2;
    }

    @Override
    public void getEventResponse(OnEventTrackListener listener) {
        onEventTrackListener = listener;
    }
    @Override
    public String getNvUid(){
        return nv_UUID;
    }
}
