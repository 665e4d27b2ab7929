/*
 * Builds a notification center screen entirely in code: a custom action bar at child 0 of a
 * vertical root, then a swipe-to-delete RecyclerView list, a tab strip with a ViewPager, or an
 * empty-state view. onCreate shows a non-cancelable loading dialog and copies the shared
 * notification list into the static listDetails. It then renders that cached list, requests a
 * fresh one through NotificationCenterApiAsync, or both, and each view path closes the dialog once
 * it has built its view. Before rendering, mainView drops notifications recorded in the
 * nv_removed_notifications preference, and it uses tabs only when NVTabConfig reports tab data and
 * filters it successfully. Static fields let the API callback and the list adapter reach the live
 * screen, while view statistics and pruning of stored clicked ids run on threads started here.
 */
package com.welmetix.welmetix.center;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.R;
import com.welmetix.welmetix.api.NotificationCenterApiAsync;
import com.welmetix.welmetix.api.SendStatsClass;
import com.welmetix.welmetix.downloaders.BitmapImageTask;
import com.welmetix.welmetix.interfaces.BitmapAsyncResponse;
import com.welmetix.welmetix.interfaces.NotificationCenterInterface;
import com.welmetix.welmetix.interfaces.OnNotificationViewInCenter;
import com.welmetix.welmetix.interfaces.OnTabUnreadPushCountListener;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.ObjectSerializer;
import com.welmetix.welmetix.internal.SwipeHelper;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;
import com.welmetix.welmetix.utilities.DateUtils;
import com.welmetix.welmetix.utilities.NVUtils;
import com.welmetix.welmetix.utilities.UIUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends FragmentActivity because the tabbed layout needs getSupportFragmentManager for TabPager.
 */
public class NotificationsListActivity extends FragmentActivity {

    private final String TAG = "NV-NLA";
    LinearLayout mainLayout;
    WelmeTixApiCore welmeTixApi;
    private UIUtils uiUtils;
    NVPreferenceManager prefsMgr;
    String userID, subscriptionID;
    NVUtils nvUtils;
    Typeface nv_customFont;
    ArrayList detailsArrayList = new ArrayList();
    /**
     * Shared by every instance and by the background threads started here; replaced by onCreate's
     * copy and by the API callback, and shrunk in place by mainView's removed-notification filter.
     */
    private static ArrayList listDetails;
    /**
     * 1 adds the header banner above the list or under the tab strip, 0 leaves it out; only the
     * nv_show_NC_header integer resource changes it.
     */
    int showHeader = 1;
    /**
     * Holds the callback given to getAPiCallbackToShowView; it is written just before the request
     * starts, so a later request replaces the earlier callback.
     */
    public static NotificationCenterInterface centerInterface;
    /**
     * Set through ShowEmptyNCListener when a plain list is built and run by ShowEmptyNCCallback;
     * being static, it points at the container registered last by any instance.
     */
    static ShowEmptyNCInterface showEmptyNCInterface;
    AlertDialog alertDialog = null;
    AlertDialog.Builder alertDialogBuilder;
    /**
     * Adapter of the plain list built last; hitApi and mainView notify it after the data changes.
     */
    static RecyclerView.Adapter mAdapter;
    /**
     * Read from the dismiss intent extra, 0 when the extra is absent.
     */
    public int dismiss = 0;
    /**
     * RecyclerView of the plain list built last; hitApi invalidates it together with mAdapter.
     */
    private static RecyclerView notificationRV;
    /**
     * Created in mainView and kept so tabView can read tab titles, colors and the per-tab data it
     * prepared.
     */
    private NVTabConfig tabConfig;
    /**
     * Identifiers read in initializeInstances and passed unchanged to NotificationCenterApiAsync.
     */
    String bid_e, android_id;
    int bid;
    /**
     * Filled from entries 1 to 3 of getDataForFragments; they decide which tabs are created and
     * feed the unread-count query, while tab1List to tab3List drive view statistics.
     */
    ArrayList tabOneList,tabTwoList,tabThreeList;
    /**
     * checkIfMainViewAlreadyLoaded stops buildWithoutTabUI from sending view statistics again when
     * the API result rebuilds the list; each isTabNViewed flag lets a tab send its statistics and
     * hide its badge only once per activity instance.
     */
    private boolean checkIfMainViewAlreadyLoaded = false,isTab1Viewed = false,isTab2Viewed = false,isTab3Viewed = false;
    /**
     * Read from the tab config; a value above 1 builds the tab strip, otherwise tabView shows the
     * first tab's items as a plain list.
     */
    private int totalTabCount = 0;

    /**
     * All six tab lists start null and are filled only by tabView.
     */
    public NotificationsListActivity() {
        tab1List = null;
        tab2List = null;
        tab3List = null;
        tabOneList = null;
        tabTwoList = null;
        tabThreeList = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The whole screen is built on this vertical root, so no layout resource is inflated.
        mainLayout = new LinearLayout(this);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        setContentView(mainLayout);

        welmeTixApi = WelmeTixApiCore.getInstance(this);
        nvUtils = new NVUtils(this);
        uiUtils = new UIUtils(this);
        // The list is copied so that later removals here do not change
        // WelmeTixApiCore.detailsArrayList; when that list is null, listDetails keeps
        // whatever the static held before.
        if (WelmeTixApiCore.detailsArrayList!=null)listDetails = new ArrayList(WelmeTixApiCore.detailsArrayList);
        nv_customFont = uiUtils.getTypeface();
        super.onCreate(savedInstanceState);
        try {
            // The platform action bar is hidden because actionBarView supplies its own bar with
            // title and close button; a failure here is only logged.
            if (getActionBar() != null) getActionBar().hide();
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
        getWindow().setStatusBarColor(uiUtils.getColor("nv_statusBarColor", "#303F9F"));
        try {
            dismiss = getIntent().getIntExtra("dismiss", 0);   // getting 0 if dismiss doesn't exit
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
        setBackground(mainLayout);
        // Must be the first child: hitApi keeps child 0 and removes the rest when new data
        // arrives.
        mainLayout.addView(actionBarView());

        // getIdentifier returns 0 when the app has no such integer resource, so showHeader keeps
        // its default of 1; a resource set to 0 hides the header.
        int nv_show_NC_header = getResources().getIdentifier("nv_show_NC_header", "integer", getPackageName());
        if (nv_show_NC_header!=0){
            //true = visible, false = gone
            if (getResources().getInteger(nv_show_NC_header)!=0) showHeader = 1; else showHeader = 0;
        }
        // The dialog is shown before initializeInstances because the view builders dismiss it; in
        // the branch without an API call they run at once, and a dialog shown afterwards would
        // stay up until onDestroy.
        showDialog();
        initializeInstances();
        addListToPreference(detailsArrayList);
    }

    /**
     * Replaces the stored PushNotificationLists value with a serialized new empty list and records
     * the moment of this reset under nv_ReadPushResetTime, formatted as yyyy-MM-dd HH:mm:ss in the
     * device's default time zone.
     */
    public void addListToPreference( ArrayList arrayList) {
        ArrayList detailsArrayList = new ArrayList();
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        String pushResetTime = df.format(c.getTime());
        SharedPreferences prefs = this.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // If serialization throws, neither value is put, so apply writes nothing new.
        try {
            editor.putString("PushNotificationLists", ObjectSerializer.serialize(detailsArrayList));
            editor.putString("nv_ReadPushResetTime", pushResetTime);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error4 = "+e,1);
        }
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Not cancelable, so Back or an outside touch cannot close it; only the view builders and
     * onDestroy dismiss it.
     */
    private void showDialog() {
        ProgressBar loader = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        loader.setIndeterminate(true);
        alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setMessage("Please Wait......")
                .setView(loader)
                .setCancelable(false);
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Reads the identifiers needed by the API call, then decides what to show first.
     * hitNotificationsApi reads true when never written, so a first opening calls the API; it is
     * written false right after the call starts, so the next opening shows only the cached list
     * while the preference stays false.
     */
    private void initializeInstances() {
        NVManifestWorker nvManifestWorker = new NVManifestWorker(this);
        bid = nvManifestWorker.getNvBid();
        bid_e = nvManifestWorker.getNvBidE();
        prefsMgr = new NVPreferenceManager(this);
        subscriptionID = prefsMgr.readP().getString("GCM_Registration_ID", "");
        android_id = prefsMgr.readP().getString("ANDROID_ID", "");
        userID = prefsMgr.readP().getString("userID", "");
        // Empty strings are used for any identifier never stored.
        boolean hitApi = prefsMgr.readP().getBoolean("hitNotificationsApi", true);
        if (hitApi) {
            // A cached list is shown at once while the API call runs; the callback then replaces
            // it.
            if (listDetails != null && !listDetails.isEmpty()) mainView(mainLayout);
            hitApi();
            prefsMgr.writeP("hitNotificationsApi", false);
        } else {
            // With no API call coming, a null or empty cache must show the empty view here, since
            // nothing else would replace the loading dialog.
            if (listDetails != null && !listDetails.isEmpty()) mainView(mainLayout);
            else mainLayout.addView(setEmptyView());
        }
        centerNotificationsClickData();
    }

    /**
     * Requests fresh notifications and redraws below the action bar when they arrive. The UI work
     * is posted to the main looper because the callback may run off the main thread; a null or
     * empty result shows the empty view and stores that null or empty list into listDetails.
     */
    public void hitApi() {
        getAPiCallbackToShowView(new NotificationCenterInterface() {
            @Override
            public void showNotifications(ArrayList detailsArrayList) {
                if (detailsArrayList != null && !detailsArrayList.isEmpty()) {
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listDetails = detailsArrayList;
                            // Everything below the action bar is built again.
                            mainLayout.removeViews(1, mainLayout.getChildCount() - 1);
                            mainView(mainLayout);
                        }
                    });
                } else {
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listDetails = detailsArrayList;
                            mainLayout.removeViews(1, mainLayout.getChildCount() - 1);
                            mainLayout.addView(setEmptyView());
                        }
                    });
                }
                centerNotificationsClickData();
                // Only a plain list sets these; with tabs or before any list exists they may be
                // null or belong to an earlier build.
                if (notificationRV != null && mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                    notificationRV.invalidate();
                }
            }
        });
    }

    /**
     * Writes the static centerInterface through this, then starts the request with the context
     * held by WelmeTixApiCore and the ids read in initializeInstances.
     */
    public void getAPiCallbackToShowView(NotificationCenterInterface centerInterface) {
        this.centerInterface = centerInterface;
        NotificationCenterApiAsync notificationCenterAsync = new NotificationCenterApiAsync(WelmeTixApiCore.getContext(), bid, bid_e, subscriptionID, android_id, userID);
        notificationCenterAsync.startAsync();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still attached to a destroyed activity leaks its window, so it is closed here
        // if no view builder dismissed it.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Filters listDetails against nv_removed_notifications, then shows the empty view, the tabbed
     * view or the plain list. Each stored entry is a JSON object with nv_stored_nid and
     * nv_stored_time; a list item with that nid is removed when DateUtils.compareTo(storedTime,
     * sendTime) is positive, while a zero or negative result drops the stored entry instead.
     */
    private void mainView(final LinearLayout mainLayout) {
        String removedNotifList = prefsMgr.readP().getString("nv_removed_notifications", null);
        if (removedNotifList != null && !removedNotifList.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(removedNotifList);
                if (jsonArray.length() != 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        for (int j = 0; j < listDetails.size(); j++) {
                            if (jsonArray.getJSONObject(i).get("nv_stored_nid").equals(((NotificationsListDetails) listDetails.get(j)).nid)) {
                                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "list_nid = " + ((NotificationsListDetails) listDetails.get(j)).nid + " = nv_stored_nid = " + jsonArray.getJSONObject(i).get("nv_stored_nid"), 0);
                                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "list_send_time = " + ((NotificationsListDetails) listDetails.get(j)).send_time + " nv_stored_time = " + jsonArray.getJSONObject(i).get("nv_stored_time"), 0);
                                Date nvStoredTime = null, listDetailsSendTime = null;
                                DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                // Both strings use yyyy-MM-dd HH:mm:ss; if either fails to parse,
                                // a date stays null, neither branch below runs, and both the
                                // stored entry and the list item are kept.
                                try {
                                    nvStoredTime = simpleDateFormat.parse(jsonArray.getJSONObject(i).get("nv_stored_time").toString());
                                    listDetailsSendTime = simpleDateFormat.parse(((NotificationsListDetails) listDetails.get(j)).send_time);
                                } catch (ParseException e) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 1);
                                }
                                if (listDetailsSendTime!=null && nvStoredTime!=null && DateUtils.compareTo(nvStoredTime, listDetailsSendTime) > 0) {
                                    listDetails.remove(j);
                                    if (mAdapter != null) {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                                if (listDetailsSendTime!=null && nvStoredTime!=null && DateUtils.compareTo(nvStoredTime, listDetailsSendTime) <= 0) {
                                    // Removing from jsonArray moves later entries down by one, so
                                    // the next entry is read at the same i; the updated array is
                                    // written back at once so the stored list matches.
                                    jsonArray.remove(i);
                                    prefsMgr.writeP("nv_removed_notifications", jsonArray.toString());
                                    i--;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    NVLogger.nv_log(NVLogger.LogLevel.VERBOSE, TAG, "No removed_notification list found.", 0);
                }
            } catch (JSONException e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 1);
            }
        }
        // Filtering can empty a non-empty list, so the size is checked after it.
        if (listDetails.size() == 0)
            mainLayout.addView(setEmptyView());
        else {
            boolean hasTabsData = false;
            try {
                tabConfig = new NVTabConfig(this);
                JSONObject tabDetailsObj = tabConfig.checkForTabsConfig();
                // Tabs are considered only when the config object has isDataFound set to true; a
                // missing key or false goes straight to the plain list.
                hasTabsData = tabDetailsObj!=null && tabDetailsObj.length()>0 && tabDetailsObj.has("isDataFound") && tabDetailsObj.getBoolean("isDataFound");
                if (hasTabsData){
                    totalTabCount = tabDetailsObj.getInt("totalTabCount");
                    // When filtering by tags returns false, control falls through to the plain
                    // list of all notifications.
                    if (tabConfig.filterDataAccordingToTags(listDetails)){
                        tabView(mainLayout);
                        return;
                    }
                }

            }catch (Exception e){
                // Once the tab config is known to exist, a failure here returns without building
                // any view, so the screen stays empty rather than falling back to the plain list;
                // the loading dialog is closed so the screen can be left.
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error14 = " + e, 1);
                if (hasTabsData) {
                    if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
                    return;
                }
            }
            // Reached when no tab config exists, tag filtering returns false, or an exception
            // occurs before hasTabsData becomes true.
            buildWithoutTabUI(mainLayout, listDetails);
        }

    }

    /**
     * Builds the header and a RecyclerView backed by NotificationRV_CustomAdapter over tabList,
     * adds swipe-to-delete, registers the empty-view callback, closes the loading dialog and
     * appends the container to the root. tabList is all of listDetails or, with a single tab, the
     * first tab's list.
     */
    private void buildWithoutTabUI(final LinearLayout mainLayout, ArrayList tabList) {
        // View statistics are sent only on the first build; a rebuild after the API result would
        // otherwise report the same notifications again.
        if (!checkIfMainViewAlreadyLoaded) checkViewCount(tabList);
        if (showHeader == 1) mainLayout.addView(headerView(26));
        final LinearLayout mvLL = new LinearLayout(this);
        mvLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mvLL.setOrientation(LinearLayout.VERTICAL);
        notificationRV = new RecyclerView(this);
        RecyclerView.LayoutParams rvParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        notificationRV.setLayoutParams(rvParams);
        notificationRV.setId(R.id.nv_recycler_view);
        notificationRV.setHasFixedSize(true);
        // Up to 20 offscreen rows keep their views instead of being rebound when scrolled back.
        notificationRV.setItemViewCacheSize(20);
        notificationRV.setDrawingCacheEnabled(true);
        notificationRV.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        mvLL.addView(notificationRV);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        notificationRV.setLayoutManager(mLayoutManager);
        notificationRV.setItemAnimator(new DefaultItemAnimator());
        // Stored in the static mAdapter so hitApi and mainView can notify it.
        mAdapter = new NotificationRV_CustomAdapter(this, tabList, notificationRV);
        notificationRV.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();

        // The background stays transparent unless the app supplies nv_center_removeIconBg.
        int swipeIconID = R.drawable.nv_delbtn,swipeBgColor = Color.TRANSPARENT;
        //getting drawable's name from strings.xml file
        int nv_center_removeIconName_ID = this.getResources().getIdentifier("nv_center_removeIconName", "string", getPackageName());
        // The string resource holds a drawable name; a name that resolves to no drawable falls
        // back to nv_delbtn.
        if (nv_center_removeIconName_ID!=0){
            String nv_center_removeIconName = this.getResources().getString(nv_center_removeIconName_ID);
            if (nv_center_removeIconName!=null && !nv_center_removeIconName.isEmpty()) {
                //getting drawable's id using it's name
                swipeIconID = this.getResources().getIdentifier(nv_center_removeIconName, "drawable", this.getPackageName());
                if (swipeIconID==0)swipeIconID = R.drawable.nv_delbtn;
            }
        }
        //getting color from colors.xml
        int nv_center_removeIconBg_ID = this.getResources().getIdentifier("nv_center_removeIconBg", "color", getPackageName());
        // A color resource named nv_center_removeIconBg replaces the transparent default.
        if (nv_center_removeIconBg_ID!=0) swipeBgColor = this.getResources().getColor(nv_center_removeIconBg_ID);
        final int nv_removeIconID = swipeIconID;
        final int nv_removeIcon_bgColor = swipeBgColor;

        // swipe and delete the item form RV
        new SwipeHelper(NotificationsListActivity.this, notificationRV) {
            @Override
            public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
                underlayButtons.add(new UnderlayButton("Delete", nv_removeIconID, nv_removeIcon_bgColor, new UnderlayButtonClickListener() {
                    @Override
                    public void onClick(int pos) {
                        NotificationRV_CustomAdapter.removeNotifCallback(pos);
                    }
                }, getResources()));
            }
        };

        // When ShowEmptyNCCallback fires, only this container is cleared and given the empty view;
        // the header and action bar stay.
        ShowEmptyNCListener(new ShowEmptyNCInterface() {
            @Override
            public void showEmptyView() {
                mvLL.removeAllViews();
                mvLL.addView(setEmptyView());
            }
        });
        // Starts the list at its first row.
        notificationRV.getLayoutManager().smoothScrollToPosition(notificationRV, new RecyclerView.State(), 0);
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        mainLayout.addView(mvLL);
        checkIfMainViewAlreadyLoaded = true;
    }

    /**
     * Chooses the screen background from the nv_NC_ActivityBg string, trying in order: a name
     * ending .jpg, .jpeg or .png, loaded by BitmapImageTask; a drawable of that name; an rgba(
     * string read by uiUtils.rgba_calculate; a #RRGGBB code. Any other value, the text null, or a
     * missing resource gives white.
     */
    private void setBackground(final LinearLayout mainLayout) {
        int backgroundImageID = getResources().getIdentifier("nv_NC_ActivityBg", "string", getPackageName());
        if (backgroundImageID != 0) {
            String nv_NC_ActivityBg = getResources().getString(backgroundImageID);
            int drawableBgID = getResources().getIdentifier(nv_NC_ActivityBg, "drawable", getPackageName());
            if (!nv_NC_ActivityBg.equals(null) && !nv_NC_ActivityBg.equals("null") && !nv_NC_ActivityBg.isEmpty()) {
                if (nv_NC_ActivityBg.endsWith(".jpg") || nv_NC_ActivityBg.endsWith(".jpeg") || nv_NC_ActivityBg.endsWith(".png")) {
                    // The bitmap arrives later through processFinish; white is used when loading
                    // yields null.
                    new BitmapImageTask(new BitmapAsyncResponse() {
                        @Override
                        public void processFinish(Bitmap output) {
                            if (output != null) {
                                mainLayout.setBackgroundDrawable(new BitmapDrawable(output));
                            } else {
                                mainLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }
                        }
                    }).execute(nv_NC_ActivityBg);
                } else if (drawableBgID != 0) {
                    mainLayout.setBackgroundDrawable(getResources().getDrawable(drawableBgID));
                } else if (nv_NC_ActivityBg.startsWith("rgba(")) {
                    int[] rgba = uiUtils.rgba_calculate(nv_NC_ActivityBg);
                    // The four numbers from rgba_calculate go to Color.argb in array order.
                    mainLayout.setBackground(new ColorDrawable(Color.argb(rgba[0], rgba[1], rgba[2], rgba[3])));
                } else if (nv_NC_ActivityBg.startsWith("#")) {
                    // Exactly seven characters are accepted: #1A2B3C passes, while #FFF or an
                    // eight-digit #AARRGGBB code logs a warning and uses white.
                    if (nv_NC_ActivityBg.length() == 7) {
                        mainLayout.setBackgroundDrawable(new ColorDrawable(Color.parseColor(nv_NC_ActivityBg)));
                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.WARN, TAG, "Color Code Warning : Hex color code format is not correct. Correct format is: #RRGGBB", 1);
                        mainLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }
                } else mainLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else mainLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else mainLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Builds the rounded banner; topMargin is in dp, 26 above the plain list and 16 under the tab
     * strip. The stroke width is passed as raw pixels while the corner radius is converted from
     * dp.
     */
    private View headerView(int topMargin) {
        LinearLayout header = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = uiUtils.dpToPx(topMargin);
        params.leftMargin = uiUtils.dpToPx(24);
        params.rightMargin = uiUtils.dpToPx(24);
        params.bottomMargin = uiUtils.dpToPx(15);
        header.setLayoutParams(params);
        header.setGravity(Gravity.CENTER);
        header.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(uiUtils.getColor("nv_headerBgColor", "#0389c8"));
        gradientDrawable.setStroke(uiUtils.getInteger("nv_headerBorderHeight", 1), uiUtils.getColor("nv_headerBorderColor", "#0389c8"));
        gradientDrawable.setCornerRadius(uiUtils.dpToPx(uiUtils.getInteger("nv_headerBorderRadius", 13)));
        header.setBackground(gradientDrawable);
        TextView headerTextView = new TextView(this);
        headerTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        header.addView(headerTextView);
        headerTextView.setTextColor(uiUtils.getColor("nv_headerTextColor", "#ffffff"));
        // setTextSize with one argument takes scaled pixels.
        headerTextView.setTextSize(uiUtils.getInteger("nv_headerTextFontSize", 20));
        int dp_8 = uiUtils.dpToPx(8);
        int dp_12 = uiUtils.dpToPx(12);
        headerTextView.setPadding(dp_8, dp_12, dp_8, dp_12);
        headerTextView.setText(uiUtils.getString("notifications_offers", "Your latest updates and offers"));
        headerTextView.setGravity(Gravity.CENTER);
        headerTextView.setTypeface(nv_customFont, uiUtils.getTextStyle("nv_headerTextStyle", Typeface.NORMAL));
        return header;
    }

    /**
     * Builds the custom bar: 50dp tall, a weighted title filling the space left of a close button,
     * with the same background choices as setBackground but read from nv_actionbarBackground.
     */
    public View actionBarView() {
        // action bar parent view
        final LinearLayout nv_actionBarLL = new LinearLayout(this);
        nv_actionBarLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, uiUtils.dpToPx(50)));
        nv_actionBarLL.setOrientation(LinearLayout.HORIZONTAL);
        nv_actionBarLL.setPadding(uiUtils.dpToPx(10), uiUtils.dpToPx(12), uiUtils.dpToPx(5), uiUtils.dpToPx(9));
        nv_actionBarLL.setGravity(Gravity.CENTER);
        Integer backgroundImageID = getResources().getIdentifier("nv_actionbarBackground", "string", getPackageName());
        if (backgroundImageID != 0) {
            String nv_actionbarBackground = getResources().getString(backgroundImageID);
            if (nv_actionbarBackground != null && !nv_actionbarBackground.isEmpty() && !nv_actionbarBackground.equals("") && !nv_actionbarBackground.equals("null")) {
                int drawableBgID = getResources().getIdentifier(nv_actionbarBackground, "drawable", getPackageName());
                if (nv_actionbarBackground.endsWith(".jpg") || nv_actionbarBackground.endsWith(".jpeg") || nv_actionbarBackground.endsWith(".png")) {
                    new BitmapImageTask(new BitmapAsyncResponse() {
                        @Override
                        public void processFinish(Bitmap output) {
                            if (output != null) {
                                nv_actionBarLL.setBackgroundDrawable(new BitmapDrawable(output));
                            } else {
                                nv_actionBarLL.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }
                        }
                    }).execute(nv_actionbarBackground);
                } else if (drawableBgID != 0) {
                    nv_actionBarLL.setBackgroundDrawable(getResources().getDrawable(drawableBgID));
                } else if (nv_actionbarBackground.startsWith("rgba(")) {
                    int[] rgba = uiUtils.rgba_calculate(nv_actionbarBackground);
                    nv_actionBarLL.setBackground(new ColorDrawable(Color.argb(rgba[0], rgba[1], rgba[2], rgba[3])));
                } else if (nv_actionbarBackground.startsWith("#")) {
                    if (nv_actionbarBackground.length() == 7) {
                        nv_actionBarLL.setBackgroundDrawable(new ColorDrawable(Color.parseColor(nv_actionbarBackground)));
                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.WARN, TAG, "Color Code Warning : Hex color code format is not correct. Correct format is: #RRGGBB", 1);
                        nv_actionBarLL.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }
                } else nv_actionBarLL.setBackgroundColor(Color.parseColor("#FFFFFF"));
            } else nv_actionBarLL.setBackgroundColor(Color.parseColor("#FFFFFF"));
        } else nv_actionBarLL.setBackgroundColor(Color.parseColor("#FFFFFF"));

//        custom title for action bar
        TextView title = new TextView(this);
        // Width 0 with weight 1 lets the title take all width the close button leaves.
        LinearLayout.LayoutParams title_param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        title.setLayoutParams(title_param);
        title.setGravity(Gravity.CENTER);
        // Setting the margin after setLayoutParams still applies, because the view keeps this same
        // params object.
        title_param.setMargins(uiUtils.dpToPx(22), 0, 0, 0);
        title.setMaxLines(2);
        nv_actionBarLL.addView(title);
        title.setText(uiUtils.getString("nv_actionbarTitle", "Notifications"));
        title.setTextColor(uiUtils.getColor("nv_actionbarTitleTextColor", "#ffffff"));
        title.setTextSize(uiUtils.getInteger("nv_actionbarTitleFontSize", 22));
        title.setTypeface(nv_customFont, uiUtils.getTextStyle("nv_actionbarTitleStyle", Typeface.BOLD));

        // Integer math gives 10% of the display width in pixels; a 1080-pixel wide display yields
        // 108.
        int width = getWindowManager().getDefaultDisplay().getWidth() * 10 / 100;
        //custom close button for action bar
        ImageButton closeBtn = new ImageButton(this);
        closeBtn.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
        closeBtn.setBackgroundColor(Color.TRANSPARENT);
        nv_actionBarLL.addView(closeBtn);
        closeBtn.setClickable(true);
        closeBtn.setColorFilter(uiUtils.getColor("nv_actionbarButtonColor", "#ffffff"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the screen is the button's only action; onDestroy then dismisses any
                // dialog left.
                finish();
            }
        });
        // The icon comes from a drawable named by the nv_actionbarCloseBtnImage string; a missing
        // resource, an empty name, the text null, or a name with no drawable all use cross_nv_new.
        Bitmap bitmap = null;
        int nv_actionbarCloseBtnImage = getResources().getIdentifier("nv_actionbarCloseBtnImage", "string", getPackageName());
        if (nv_actionbarCloseBtnImage!=0){
            String nv_actionbarCloseBtnImageName = getString(nv_actionbarCloseBtnImage);
            if (!nv_actionbarCloseBtnImageName.isEmpty() && !nv_actionbarCloseBtnImageName.equals("null")){
                int resID = getResources().getIdentifier(nv_actionbarCloseBtnImageName, "drawable", getPackageName());
                if (resID!=0) bitmap = BitmapFactory.decodeResource(getResources(), resID);
                else bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cross_nv_new);
            }else bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cross_nv_new);
        }else bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cross_nv_new);
        int button_size = uiUtils.getInteger("nv_actionbarButtonSize", 18);
        // Scaled to a square of nv_actionbarButtonSize dp, 18 being the default passed; at 3x
        // density 18dp is 54 pixels.
        closeBtn.setImageBitmap(Bitmap.createScaledBitmap(bitmap, uiUtils.dpToPx(button_size), uiUtils.dpToPx(button_size), true));
        return nv_actionBarLL;
    }

    /**
     * Builds the centered empty-state block and closes the loading dialog. It also starts view
     * statistics for listDetails, which may be null or empty at this point.
     */
    public View setEmptyView() {
        checkViewCount(listDetails);
        LinearLayout parentLinearLayout = new LinearLayout(this);
        parentLinearLayout.setOrientation(LinearLayout.VERTICAL);
        parentLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        //child vertical linear layout
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(childParams);
        linearLayout.setWeightSum(1.0f);

        View leftEdge = new View(this);
        leftEdge.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
        linearLayout.addView(leftEdge);

        // The image is shown when nv_show_NC_emptyImage is absent or non-zero; only a resource set
        // to 0 hides it.
        int nv_show_NC_emptyImage = getResources().getIdentifier("nv_show_NC_emptyImage", "integer", getPackageName());
        //true = visible, false = gone
        if (nv_show_NC_emptyImage==0 || getResources().getInteger(nv_show_NC_emptyImage)!=0){
            ImageView imageView = new ImageView(this);
            // Width and height are raw pixels, with 200 and 300 as the defaults passed.
            int imageHeight = uiUtils.getInteger("nv_emptyImageHeight", 300);
            int imageWidth = uiUtils.getInteger("nv_emptyImageWidth", 200);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageHeight);
            params.gravity = Gravity.CENTER;
            imageView.setLayoutParams(params);
            int emptyImageID = getResources().getIdentifier("nv_emptyImage", "string", getPackageName());
            if (emptyImageID != 0) {
                String nv_emptyImage = getString(emptyImageID);
                // A name with no matching drawable uses the bundled empty image.
                int drawableID = getResources().getIdentifier(nv_emptyImage, "drawable", getPackageName());
                if (drawableID == 0) imageView.setImageResource(R.drawable.empty);
                else imageView.setImageResource(drawableID);
            } else {
                imageView.setImageResource(R.drawable.empty);
                imageView.setColorFilter(Color.parseColor("#9C9C9C"));
            }
            // Set on every path, so this tint replaces the grey filter set just above.
            imageView.setColorFilter(uiUtils.getColor("nv_emptyImageTintColor", "#9C9C9C"));
            linearLayout.addView(imageView);
        }

        //empty textview
        TextView textView = new TextView(this);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.gravity = Gravity.CENTER;
        textView.setLayoutParams(params1);
        textView.setText(uiUtils.getString("no_notifications", "No New Notifications!"));
        textView.setTextSize(uiUtils.getInteger("nv_noNotificationMsgFontSize", 20));
        textView.setTextColor(uiUtils.getColor("nv_noNotificatioMsgColor", "#9C9C9C"));
        // Padding is 10 raw pixels, not dp.
        textView.setPadding(10, 10, 10, 10);
        textView.setTypeface(null, uiUtils.getTextStyle("nv_noNotificationTextStyle", Typeface.NORMAL));
        linearLayout.addView(textView);

        View rightEdge = new View(this);
        rightEdge.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
        linearLayout.addView(rightEdge);

        parentLinearLayout.addView(linearLayout);
        if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
        return parentLinearLayout;
    }


    /**
     * Implemented in buildWithoutTabUI; the static ShowEmptyNCCallback lets code without a
     * reference to the activity trigger it.
     */
    public interface ShowEmptyNCInterface {
        void showEmptyView();
    }

    /**
     * Does nothing until a plain list has registered a listener.
     */
    public static void ShowEmptyNCCallback() {
        if (showEmptyNCInterface != null) showEmptyNCInterface.showEmptyView();
    }

    /**
     * Builds the tabbed view. getDataForFragments returns a list whose entry 0 is the Bundle
     * handed to TabPager, entries 1 to 3 decide which tabs appear and feed the unread counts, and
     * entries 4 to 6 drive view statistics. With more than one tab configured, strip, header and
     * pager are added only after the unread counts arrive, on the main looper; otherwise the first
     * tab's items become a plain list.
     */
    private void tabView(final LinearLayout mainLayout) {
        tabConfig.checkForAllAndOthersTabData(listDetails);
        final TabLayout tabLayout = new TabLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, uiUtils.dpToPx(40));
        params.rightMargin = uiUtils.dpToPx(0);
        params.leftMargin = uiUtils.dpToPx(0);
        tabLayout.setLayoutParams(params);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setSelectedTabIndicatorColor(tabConfig.getSelectTabIndicatorCol());
        tabLayout.setBackgroundColor(uiUtils.getColor("nv_center_tab_view_bg","#FFFFFF"));
        tabLayout.setTabTextColors(tabConfig.getUnSelectTabCol(), tabConfig.getSelectTabCol());
        ArrayList bundles = tabConfig.getDataForFragments();
        final Bundle tabArgs = (Bundle) bundles.get(0);
        tabOneList = (ArrayList) bundles.get(1);
        tabTwoList = (ArrayList) bundles.get(2);
        tabThreeList = (ArrayList) bundles.get(3);
        tab1List = (ArrayList) bundles.get(4);
        tab2List = (ArrayList) bundles.get(5);
        tab3List = (ArrayList) bundles.get(6);


        if (totalTabCount>1){
            new PushCount(NotificationsListActivity.this).getTabsUnreadCount(new OnTabUnreadPushCountListener() {
                @Override
                public void unreadCountForTabs(int tab1Count, int tab2Count, int tab3Count) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                        // Each tab is added only when authenticateTab accepts its label, title and
                        // list, so the strip can hold fewer than three tabs; the first is added
                        // already selected.
                        if (tabConfig.authenticateTab(tabConfig.firstTabLabel(), tabConfig.firstTabTitle(), tabOneList)) {
                            TabLayout.Tab tab = tabLayout.newTab();
                            tab.setTag(tabConfig.firstTabLabel());
                            tab.setText(tabConfig.firstTabTitle());
                            addBadgeToTab(tab1Count,tab);
                            tabLayout.addTab(tab, true);
                        }
                        if (tabConfig.authenticateTab(tabConfig.secondTabLabel(), tabConfig.secondTabTitle(), tabTwoList)) {
                            TabLayout.Tab tab = tabLayout.newTab();
                            tab.setTag(tabConfig.secondTabLabel());
                            tab.setText(tabConfig.secondTabTitle());
                            addBadgeToTab(tab2Count,tab);
                            tabLayout.addTab(tab);
                        }
                        if (tabConfig.authenticateTab(tabConfig.thirdTabLabel(), tabConfig.thirdTabTitle(), tabThreeList)) {
                            TabLayout.Tab tab = tabLayout.newTab();
                            tab.setTag(tabConfig.thirdTabLabel());
                            tab.setText(tabConfig.thirdTabTitle());
                            addBadgeToTab(tab3Count,tab);
                            tabLayout.addTab(tab);
                        }
                        final ViewPager viewPager = new ViewPager(NotificationsListActivity.this);
                        LinearLayout.LayoutParams viewPagerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        viewPager.setLayoutParams(viewPagerParams);
                        viewPager.setId(R.id.ir_frame_container);
                        // Added in this order, the header sits between the tab strip and the
                        // pager.
                        mainLayout.addView(tabLayout);
                        if (showHeader == 1) mainLayout.addView(headerView(16));
                        mainLayout.addView(viewPager);
                        // The page count follows the tabs actually added, not totalTabCount.
                        TabPager adapter = new TabPager(getSupportFragmentManager(), tabLayout.getTabCount(), tabArgs);
                        // Keeps every page alive: 3 tabs give a limit of 2, 2 tabs give 1, and a
                        // single tab still uses 1, the smallest limit ViewPager accepts.
                        int offScreenPageLimit = adapter.getCount() > 1 ? adapter.getCount() - 1 : 1;
                        viewPager.setAdapter(adapter);
                        viewPager.setOffscreenPageLimit(offScreenPageLimit);
                        // Swipes move the tab indicator and taps move the pager, keeping the two
                        // in step.
                        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
                        viewPager.setCurrentItem(tabLayout.getSelectedTabPosition());
                        // Unselect and reselect also call updateTabBadgeAndViewCount, so leaving
                        // the first tab marks it viewed even within the first three seconds.
                        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                            @Override
                            public void onTabSelected(TabLayout.Tab tab) {
                                viewPager.setCurrentItem(tab.getPosition());
                                updateTabBadgeAndViewCount(tab);
                            }

                            @Override
                            public void onTabUnselected(TabLayout.Tab tab) {
                                updateTabBadgeAndViewCount(tab);
                            }

                            @Override
                            public void onTabReselected(TabLayout.Tab tab) {
                                updateTabBadgeAndViewCount(tab);
                            }
                        });
                            // The first tab is selected before this listener exists, so no
                            // listener call covers it; after 3000 ms, if it is still selected and
                            // not yet viewed, its statistics are sent and its badge hidden.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isTab1Viewed){
                                        if (tabLayout.getSelectedTabPosition()==0){
                                            checkViewCount(tab1List);
                                            if (tabLayout.getTabAt(0)!=null && Objects.requireNonNull(tabLayout.getTabAt(0)).getBadge()!=null){
                                                Objects.requireNonNull(Objects.requireNonNull(tabLayout.getTabAt(0)).getBadge()).setVisible(false);
                                            }
                                            isTab1Viewed = true;
                                        }
                                    }
                                }
                            }, 3000);

                            if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        }
                    });
                }
            },tabOneList,tabTwoList,tabThreeList);
        }else {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            // With one tab or none configured, the first tab's items are listed without a strip.
            buildWithoutTabUI(mainLayout, tab1List);
            checkIfMainViewAlreadyLoaded = true;
        }
    }


    /**
     * Filled from entries 4 to 6 of getDataForFragments; each tab's view statistics are counted
     * against these lists.
     */
    private ArrayList tab1List = null,tab2List = null,tab3List = null;

    /**
     * Sends view statistics for the given list on a new thread. NVPushAmplification.checkData
     * yields ids reported as inbox_push_view, then PushCount.getReadCount yields ids reported as
     * inbox_view; each is sent only when non-empty, with ids joined by hyphens, so 12 and 15
     * become 12-15. The synchronized lock covers only starting the thread, not the work inside it.
     */
    private synchronized void checkViewCount(final ArrayList list) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    NVPushAmplification amplificationCls = new NVPushAmplification(NotificationsListActivity.this);
                    amplificationCls.checkData(list, new NVPushAmplification.OnPushAmplifyListener() {
                        @Override
                        public void onComplete(ArrayList nids) {
                            if (nids!=null && nids.size()>0){
                                new SendStatsClass(NotificationsListActivity.this, TextUtils.join("-",nids), null, "inbox_push_view", "", "").sendStats();
                            }
                            try {
                                new PushCount(NotificationsListActivity.this).getReadCount(list, new OnNotificationViewInCenter() {
                                    @Override
                                    public void getViewCount(int viewCount, ArrayList nid) {
                                        if (nid!=null && nid.size()>0){
                                            new SendStatsClass(NotificationsListActivity.this, TextUtils.join("-",nid), null, "inbox_view", "", "").sendStats();
                                        }
                                    }
                                });
                            }catch (Exception e){
                                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG, "Error10 = "+e,1);
                            }
                        }
                    });
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error11 = " + e, 1);
                }
            }
        });
        thread.start();
    }


    /**
     * On a new thread, keeps only the ids in nv_clicked_nid_in_center that still belong to an item
     * of listDetails, in listDetails order, then deletes the key and writes it back only when
     * something remains. Stored a, b, c with list ids b and d leaves just b; an empty list or no
     * match removes the key.
     */
    private void centerNotificationsClickData(){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray newJsonArray = new JSONArray();
                    if (prefsMgr.readP().contains("nv_clicked_nid_in_center")){
                        String oldIds = prefsMgr.readP().getString("nv_clicked_nid_in_center", null);
                        if (oldIds!=null && !oldIds.isEmpty()){
                            JSONArray oldJsonArray = new JSONArray(oldIds);
                            if (oldJsonArray.length()>0 && listDetails.size()>0){
                                for (int i=0; i<listDetails.size();i++){
                                    String newNid = ((NotificationsListDetails)listDetails.get(i)).nid;
                                    boolean isNewIdPresentInOldData = false;
                                    String oldNid = null;
                                    for (int j=0; j<oldJsonArray.length();j++){
                                        oldNid = oldJsonArray.getString(j);
                                        if (newNid.equals(oldNid)) {
                                            isNewIdPresentInOldData = true;
                                            break;
                                        }
                                    }
                                    // oldNid holds a matched id only when the inner loop broke on
                                    // a match, so the flag is checked before it is used.
                                    if (isNewIdPresentInOldData && !oldNid.isEmpty()) newJsonArray.put(oldNid);
                                }
                            }
                        }
                    }
                    // An exception earlier, such as a malformed stored array, skips this delete
                    // and leaves the stored value unchanged.
                    prefsMgr.deleteP("nv_clicked_nid_in_center");
                    if (newJsonArray.length()>0)prefsMgr.writeP("nv_clicked_nid_in_center", String.valueOf(newJsonArray));
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error12 = " + e, 1);
                }
            }
        });
        thread.start();
    }


    /**
     * Positions 0, 1 and 2 map to tab1List, tab2List and tab3List; each position sends its
     * statistics and hides its badge once per activity instance, and later calls for it do
     * nothing.
     */
    private void updateTabBadgeAndViewCount(TabLayout.Tab tab) {
        try {
            if (!isTab1Viewed && tab.getPosition()==0) {
                checkViewCount(tab1List);
                if (tab.getBadge() != null) tab.getBadge().setVisible(false);
                isTab1Viewed = true;
            }else if (!isTab2Viewed && tab.getPosition()==1) {
                checkViewCount(tab2List);
                if (tab.getBadge() != null) tab.getBadge().setVisible(false);
                isTab2Viewed = true;
            }else if (!isTab3Viewed && tab.getPosition()==2) {
                checkViewCount(tab3List);
                if (tab.getBadge() != null) tab.getBadge().setVisible(false);
                isTab3Viewed = true;
            }
        }catch (Exception e){
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error13 = " + e, 0);
        }
    }

    /**
     * A zero or negative count creates no badge, so a tab with nothing unread shows none.
     */
    private void addBadgeToTab(int unReadCount, TabLayout.Tab tab){
        if (unReadCount>0){
            BadgeDrawable badgeDrawable = tab.getOrCreateBadge();
            badgeDrawable.setNumber(unReadCount);
            badgeDrawable.setBadgeTextColor(uiUtils.getColor("nv_center_tab_badge_textColor","#ffffff"));
            badgeDrawable.setBackgroundColor(uiUtils.getColor("nv_center_tab_badge_bg","#ff0000"));
        }
    }


    /**
     * Writes the static field, so the plain list registered last by any instance receives
     * ShowEmptyNCCallback.
     */
    public void ShowEmptyNCListener(ShowEmptyNCInterface listener) {
        this.showEmptyNCInterface = listener;
    }

}
