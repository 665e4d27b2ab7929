/*
 * Shows a full-screen in-app notification inside a dialog, either as a downloaded bitmap or as a
 * WebView page. The constructor reads the notification details, display mode and shared instance
 * from the popup handler's layout, then calls showBanner. When loadImage is 1, DownloadBannerImage
 * fetches the image in the background and onPostExecute builds the image layout. When it is 0, a
 * WebView loads either a generated survey URL (template "102") or inline HTML (template "4"). Both
 * layouts get a hidden close icon, go through showAlertView, and are dismissed 400 ms after a
 * click through cancelInApp.
 */
package com.welmetix.welmetix.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmetix.welmetix.events.NVEventResponseHandler;
import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVCookiesManager;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.utilities.NVKeys;
import com.welmetix.welmetix.utilities.NVUtils;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class FullScreenBanner
{
    private final String TAG = "NV-FSB";
    /**
     * Created only in showAlertView; setAnimation and cancelInApp both dereference it, so they
     * assume showAlertView has already run.
     */
    private AlertDialog fullScreenAlert;
    Context context;
    WebView bannerWebView;
    ImageView bannerImageView;
    TemplateClass templateClass;
    String bannerImageUrl;
    PopupHandler popupHandler;
    /**
     * Holds the icon from the latest setCloseIcon call; setCloseButtonVisibility makes this field
     * visible, not the icon passed to the click-listener setup.
     */
    ImageView crossIcon;
    RelativeLayout mainLayout;
    ReadInAppNotification instance;
    NotificationDetails notificationDetails;
    /**
     * Scratch holder for the last colour string passed to inAppMethods.setColors.
     */
    String colors;
    InAppMethods inAppMethods;
    /**
     * Copied from the popup layout: 1 selects the image path and 0 selects the web path. Any other
     * value shows nothing.
     */
    int loadImage;
    /**
     * Sent as a JSON query parameter on the template "102" URL, and only when it is non-null and
     * non-empty.
     */
    JSONObject tokens;

    /**
     * The context must be an Activity, because showAlertView casts it to one when building the
     * dialog.
     */
    FullScreenBanner(Context context, PopupHandler popupHandler, JSONObject _tokens) {
        this.context = context;
        // Any exception while reading the popup layout or building the banner is logged here, so
        // the constructor itself never throws.
        try
        {
            this.popupHandler = popupHandler;
            instance = popupHandler.popupsLayout.get().instance;
            notificationDetails = popupHandler.popupsLayout.get().notificationDetails;
            loadImage = popupHandler.popupsLayout.get().loadImage;
            tokens = _tokens;
            // Built before showBanner because every display path and click handler goes through
            // inAppMethods.
            inAppMethods = new InAppMethods(context, notificationDetails, instance);
            showBanner();
        }
        catch (Exception e)
        {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }

    public void showBanner() {
        try
        {
            if (loadImage == 1) {
                // On the image path the description field holds the image URL, while template "4"
                // reads the same field as HTML.
                bannerImageUrl = notificationDetails.description;
                // The download runs off the main thread, so nothing is shown until onPostExecute
                // receives a non-null bitmap.
                new DownloadBannerImage(bannerImageUrl).execute();
            } else if (loadImage == 0) {
                showFullScreenBannerWeb();
            }
        }catch (Exception e)
        {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }

    /**
     * Puts a full-size ImageView inside a vertical LinearLayout under a RelativeLayout root.
     * FIT_XY stretches the bitmap to fill both dimensions, ignoring its aspect ratio.
     */
    private void showFullScreenBannerImage(Bitmap result) {
        try
        {
            mainLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams mainLayoutParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mainLayout.setLayoutParams(mainLayoutParam);

            LinearLayout mainContainer = new LinearLayout(context);
            mainContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams mainContainerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            mainContainer.setLayoutParams(mainContainerParams);

            bannerImageView = new ImageView(context);
            LinearLayout.LayoutParams imageparams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            bannerImageView.setLayoutParams(imageparams);
            bannerImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            bannerImageView.setImageBitmap(result);

            mainContainer.addView(bannerImageView);
            mainLayout.addView(mainContainer);
            ImageView crossIcon = setCloseIcon();
            setCloseButtonClickListener(crossIcon);
            // Added after the image container so the close icon draws on top of the image.
            mainLayout.addView(crossIcon);

            // A tap anywhere on the image counts as action 1. It records the click action,
            // notifies the server, applies the "actionBtn" show rules and then dismisses.
            bannerImageView.setOnClickListener(v -> {
                try {
                    inAppMethods.setClickAction(notificationDetails, 1);
                    inAppMethods.notify_server_clicks();
                    inAppMethods.setInAppShowRules("actionBtn");
                    if (notificationDetails.actionExtra.has("dismiss")) {
                        String dismiss = notificationDetails.actionExtra.getString("dismiss");
                        if (dismiss != null) {
                            if (dismiss.equals("1")) {
                            }
                        }
                    }
                    cancelInApp();
                } catch (Exception e) {
                    NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
                }
            });
            NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "going to show full screen image banner", 0);
            showAlertView(mainLayout);
        }catch (Exception e)
        {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
        }
    }

    /**
     * Builds the WebView layout. The close icon and, for template "4", a bottom button strip are
     * stacked over the page before it is shown.
     */
    private void showFullScreenBannerWeb()
    {
        try
        {
            mainLayout = new RelativeLayout(context);
            RelativeLayout.LayoutParams mainLayoutParam =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            mainLayout.setLayoutParams(mainLayoutParam);

            bannerWebView = new WebView(context);
            RelativeLayout.LayoutParams webParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            bannerWebView.setLayoutParams(webParam);

            // A failure while applying the background colour is logged on its own, so the banner
            // is still built.
            try {
                String colors = notificationDetails.bgColor;
                inAppMethods.setColors(colors, bannerWebView, false, false);
            } catch (Exception e) {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error6 = " + e, 0);
            }
            {
                // Only templates "102" and "4" put content into the WebView; any other template
                // shows an empty page with the close icon.
                if (notificationDetails.template.equals("102"))
                {
                    bannerWebView.setWebViewClient(new WebViewClient() {
                        // Navigation stays inside the WebView (returns false) only when the host
                        // equals the fixed host or the authority equals the one NVManifestWorker
                        // resolves. Any other URL, including one that fails to parse, returns true
                        // and is not loaded here.
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            try {
                                URL realUrl = new URL(url);
                                if ("www.welmetix.com".equals(realUrl.getHost()) || new NVManifestWorker(context).getAuthority("mobile.welmetix.com").equals(realUrl.getAuthority())) {
                                    view.loadUrl(url);
                                    return false;
                                }
                            } catch (MalformedURLException e) {
                                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error7 = " + e, 0);
                            }

                            return true;
                        }

                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                            // Page is loading
                        }

                        public void onPageFinished(WebView view, String url) {
                            // Page loaded
                        }
                    });
                    // Read on the calling thread before the worker starts; it defaults to 0 when
                    // no brand ID is stored.
                    int brandID = instance.prefs.getInt("bid", 0);
                    bannerWebView.getSettings().setJavaScriptEnabled(true);
                    // Gives the page's JavaScript access to inAppMethods' interface object under
                    // the name "NV".
                    bannerWebView.addJavascriptInterface(inAppMethods.javaScriptInterface, "NV");
                    // Writes the notification ID and instance back onto the shared popup layout
                    // before the URL is built.
                    popupHandler.popupsLayout.get().nid = notificationDetails.notificationID;
                    popupHandler.popupsLayout.get().instance = instance;
                    // The page waits for the click ID, so it is built off the main thread.
                    new Thread(() -> { try {
                        // Each group of values is gathered in its own try. A failure leaves null,
                        // "" or 0, and the matching optional query parameter below is then
                        // skipped.
                        String cookiesData = null;
                        try {
                            cookiesData = new NVCookiesManager(context).getCookiesData();
                        } catch (Exception e) {
                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error8 = " + e, 0);
                        }
                        String packageName = "";
                        int versionCode = 0;
                        double osVersion = 0;
                        String screenName = "";
                        JSONObject deviceInfo = null;
                        try {
                            NVUtils nvUtils = new NVUtils(context);
                            packageName = nvUtils.getAppPackageName();
                            screenName = NVKeys.PAGE_NAME_VALUE ;
                            versionCode = nvUtils.getAppVersion();
                            osVersion = nvUtils.getOSVersion();
                            deviceInfo = nvUtils.getUserDeviceInfo();
                        } catch (Exception e) {
                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error9 = " + e, 0);
                        }
                        int gmOffset;

                        try {
                            // UTC's raw offset is 0, so this is the local offset, including
                            // daylight time for the current instant, negated and in minutes. For
                            // example, UTC+5:30 gives -330 and UTC-4 gives 240.
                            gmOffset = (
                                    TimeZone.getTimeZone("UTC").getRawOffset() -
                                            TimeZone.getDefault().getOffset(System.currentTimeMillis())
                            ) / 60000;
                        } catch (Exception e) {
                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error10 = " + e, 0);
                            gmOffset = 0;
                        }

                        String deviceId = instance.prefs.getString("ANDROID_ID", "");
                        String userId = instance.prefs.getString("userID", "");
                        String language = Locale.getDefault().getDisplayLanguage();
                        String mode = instance.prefs.getString("mode", "");
                        String clickID = instance.prefs.getString("nv_anal_id", "");
                        boolean clickIdCheck = instance.prefs.getBoolean("ClickIdCheck", false);
                        // Polling happens only when no click ID is stored and the check flag is
                        // still false. It re-reads the flag every 500 ms with no time limit, and
                        // an interrupt is only logged. After the flag turns true, the ID is
                        // re-read and may still be empty.
                        if (clickID.isEmpty() && !clickIdCheck) {
                            // Wait until the click ID has been resolved
                            while (!clickIdCheck) {
                                clickIdCheck = instance.prefs.getBoolean("ClickIdCheck", false);

                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException interruptedException) {
                                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error11 = " + interruptedException, 0);
                                }
                            }

                            clickID = instance.prefs.getString("nv_anal_id", "");
                        }

                        // Scheme and authority come from NVManifestWorker and the path is fixed.
                        // Uri.Builder percent-encodes every appended value, including the JSON
                        // strings added below.
                        Uri.Builder builder = (new Uri.Builder())
                                .scheme(new NVManifestWorker(context).getScheme())
                                .encodedAuthority(new NVManifestWorker(context).getAuthority("mobile.welmetix.com"))
                                .path("user/survey/modal")
                                .appendQueryParameter("brandid", String.valueOf(brandID))
                                .appendQueryParameter("notificationid", notificationDetails.notificationID)
                                .appendQueryParameter("sdk_version", "5.4.9.4")
                                .appendQueryParameter("deviceID", deviceId)
                                .appendQueryParameter("device", "1")
                                .appendQueryParameter("userID", userId)
                                .appendQueryParameter("gmOffset", String.valueOf(gmOffset))
                                .appendQueryParameter("clickID", clickID)
                                .appendQueryParameter("language", language)
                                .appendQueryParameter("mode", mode)
                                .appendQueryParameter("app_version", String.valueOf(versionCode))
                                .appendQueryParameter("os_version", String.valueOf(osVersion))
                                .appendQueryParameter("sdk_version", "5.4.9.4");

                        // Each optional parameter is appended only when its value is present and
                        // non-empty, so the page must cope with any of them being missing.
                        if (tokens != null && tokens.length() != 0) {
                            builder.appendQueryParameter("tokens", tokens.toString());
                        }
                        if (packageName != null && !packageName.isEmpty()) {
                            builder.appendQueryParameter("mobile_app_id", packageName);
                        }
                        if (deviceInfo != null && deviceInfo.length() > 0) {
                            builder.appendQueryParameter("device_info", deviceInfo.toString());
                        }
                        if (cookiesData != null && !cookiesData.isEmpty()) {
                            builder.appendQueryParameter("cookieData", cookiesData);
                        }
                        if (screenName!= null && !screenName.isEmpty()) {
                            builder.appendQueryParameter("screen_name",screenName);
                        }

                        // Construct the final URL
                        URL url = new URL(builder.build().toString());

                        // loadUrl is posted to the main looper because WebView calls must run on
                        // the UI thread. The dialog may therefore appear with a blank page until
                        // this runs.
                        new Handler(context.getMainLooper()).post(() -> bannerWebView.loadUrl(url.toString()));
                        popupHandler.popupsLayout.get().notificationDetails = notificationDetails;
                    } catch (Exception e) {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error12 = " + e, 0);
                    } }).start();
                }else if (notificationDetails.template.equals("4")) {
                    // Template "4" renders the description as inline HTML with no base URL and
                    // with the same "NV" JavaScript interface.
                    bannerWebView.getSettings().setJavaScriptEnabled(true);
                    bannerWebView.addJavascriptInterface(inAppMethods.javaScriptInterface, "NV");
                    bannerWebView.loadDataWithBaseURL(null,
                            notificationDetails.description,
                            "text/html",
                            "utf-8",
                            null);
                }
            }
            // Order sets stacking: the WebView first, then the close icon, then (below) the button
            // strip, so the later views draw over the page.
            mainLayout.addView(bannerWebView);
            ImageView crossView = setCloseIcon();
            setCloseButtonClickListener(crossView);
            mainLayout.addView(crossView);

            // The width, less 2 pixels, is passed to TemplateClass to size the action buttons.
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;


            // A full-width strip pinned to the bottom of the root, tinted with the banner's
            // background colour.
            RelativeLayout survey_banner_button_layout = new RelativeLayout(context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            survey_banner_button_layout.setLayoutParams(layoutParams);

            TextView actionBtnOne = new TextView(context);
            actionBtnOne.setPadding(25, 18, 25, 18);
            actionBtnOne.setTextSize(17);

            TextView actionBtnTwo = new TextView(context);
            actionBtnTwo.setPadding(25, 18, 25, 18);
            actionBtnTwo.setTextSize(17);

            LinearLayout verticalLayout1 = new LinearLayout(context);
            LinearLayout verticalLayout2 = new LinearLayout(context);

            templateClass = new TemplateClass();
            // setButtonsView receives both buttons and both layouts, but only verticalLayout1 is
            // attached to the strip below.
            templateClass.setButtonsView(notificationDetails, verticalLayout1, verticalLayout2, actionBtnOne, actionBtnTwo, screenWidth - 2);

            colors = notificationDetails.bgColor;
            inAppMethods.setColors(colors, survey_banner_button_layout, false, false);
            // The strip is added only for template "4", and only when at least one of the two
            // action texts is non-empty.
            if ((notificationDetails.actionText != null && !notificationDetails.actionText.isEmpty()) || (notificationDetails.actionTextTwo != null && !notificationDetails.actionTextTwo.isEmpty())) {
                if (notificationDetails.template.equals("4")) {
                    survey_banner_button_layout.addView(verticalLayout1);
                    mainLayout.addView(survey_banner_button_layout);
                    // Button one reports action 1 and button two reports action 2. Both then apply
                    // the "actionBtn" show rules and dismiss.
                    actionBtnOne.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            inAppMethods.setClickAction(notificationDetails, 1);
                            inAppMethods.notify_server_clicks();
                            inAppMethods.setInAppShowRules("actionBtn");
                            cancelInApp();
                        }
                    });
                    actionBtnTwo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            inAppMethods.setClickAction(notificationDetails, 2);
                            inAppMethods.notify_server_clicks();

                            inAppMethods.setInAppShowRules("actionBtn");
                            cancelInApp();
                        }
                    });
                }
            }

            NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "going to show full screen web banner/survey", 0);
            showAlertView(mainLayout);
        }catch (Exception e)
        {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error13 = " + e, 0);
        }
    }

    public void showAlertView(RelativeLayout layout) {
        try
        {
            // The view notice is sent before the dialog is created, so it is sent even if creating
            // or showing the dialog then throws.
            inAppMethods.notify_server_views(true);
            // The cast fails for a non-Activity context, and that error is logged by the outer
            // catch. The theme gives a full-screen dialog without an action bar.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder((Activity) context, android.R.style.Theme_DeviceDefault_NoActionBar);
            // Being cancelable lets the back key close the dialog without calling
            // setInAppShowRules, unlike the close icon and buttons.
            dialogBuilder.setCancelable(true);
            dialogBuilder.setView(layout);
            fullScreenAlert = dialogBuilder.create();
            // Runs after create() so the dialog window and its decor view exist, and before show()
            // so the animation plays as the dialog appears.
            setAnimation(notificationDetails.animation);
            fullScreenAlert.show();
            try {
                JSONObject extraData = new JSONObject();
                extraData.put("notification_id", notificationDetails.notificationID);
                // Reports the impression with the notification ID. A failure here is logged and
                // does not stop the banner.
                new NVEventResponseHandler().set("Banner Impression", "success", "InApp Banner Shown.", 15.14, extraData, "banner");
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error14 = " + e, 0);
            }

            // Clearing both flags after show lets the dialog window take focus and work with the
            // input method, so fields in a web page can open the soft keyboard.
            Objects.requireNonNull(fullScreenAlert.getWindow()).clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }catch (Exception e)
        {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error15 = " + e, 0);
        }
    }

    /**
     * The icon size is one thirtieth of the screen width, raised to 39 when below 38. For example,
     * 1080 px gives 36 and becomes 39, while 1440 px gives 48.
     */
    public ImageView setCloseIcon() {
        NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "close button is adding .. ", 0);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int size = screenWidth / 30;
        if (size < 38) {
            size = 39;
        }
        crossIcon = new ImageView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_TOP, -1);
        params.setMargins(1, 15, 15, 1);
        crossIcon.setLayoutParams(params);

        // The drawable is looked up by name at runtime; if none is found, the id is 0 and the icon
        // shows no image.
        int imageResource = context.getResources().getIdentifier("cross_nv_new", "drawable", context.getPackageName());

        crossIcon.setImageResource(imageResource);
        colors = notificationDetails.ctaBgColor;
        // Called with a null view, setColors is used here only for the colour int it returns,
        // which tints the icon.
        int colorCode = inAppMethods.setColors(colors, null, false, false);

        crossIcon.setColorFilter(colorCode);
        // The icon starts hidden; setCloseButtonVisibility decides if and when it appears.
        crossIcon.setVisibility(View.GONE);

        return crossIcon;

    }

    /**
     * The click applies the "crossBtn" show rules before dismissing. Visibility is scheduled here,
     * so every layout that gets a close listener also gets its reveal timer.
     */
    public void setCloseButtonClickListener(ImageView crossIcon) {

        crossIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    inAppMethods.setInAppShowRules("crossBtn");
                    cancelInApp();
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error16 = " + e, 0);
                }
            }
        });
        try {
            setCloseButtonVisibility();
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error17 = " + e, 0);
        }
    }

    /**
     * Codes "3", "4" and "6" slide the content in from the left and "5" uses the slide-out-right
     * animation; any other code plays nothing. A null code throws in the switch, and that error is
     * logged.
     */
    public void setAnimation(String anim) {
        try {
            int animationResId = 0;
            switch (anim) {
                case "4":
                case "3":
                case "6":
                    animationResId = android.R.anim.slide_in_left;
                    break;
                case "5":
                    animationResId = android.R.anim.slide_out_right;
                    break;
            }

            if (animationResId != 0) {
                // The animation is started on the first child of the dialog's decor view, not on
                // the decor view itself.
                View decorView = fullScreenAlert.getWindow().getDecorView();
                View rootView = ((ViewGroup) decorView).getChildAt(0);
                rootView.startAnimation(AnimationUtils.loadAnimation(context, animationResId));
            }
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error18 = " + e, 0);
        }
    }


    /**
     * "0" leaves the icon hidden for good. Any other value is read as seconds. For example, "3"
     * shows the icon after 3000 ms, while values of 5000 or more, such as "6000", are reset to 0
     * so it shows at once.
     */
    public void setCloseButtonVisibility() {
        try {
            if (notificationDetails.nv_closeBtnShowTime.equals("0")) {
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "InApp's close button is off from Welmetix panel for NID: " + notificationDetails.notificationID + ".", 0);
            } else {
                // A non-numeric value throws NumberFormatException, which is logged, and the icon
                // stays hidden.
                int delay = Integer.parseInt(notificationDetails.nv_closeBtnShowTime);

                if (delay >= 5000) {
                    delay = 0;
                }

                // The handler binds to the current thread's looper, which is the UI thread when
                // called while the banner layouts are being built.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        crossIcon.setVisibility(View.VISIBLE);
                    }
                }, delay * 1000);
            }

        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error19 = " + e, 0);
        }

    }

    /**
     * Dismisses the dialog 400 ms after a click on a fresh Timer thread. The task cancels its own
     * timer so that thread ends.
     */
    private void cancelInApp() {
        try {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "closing banner/surveys", 0);
                    // Dialog.dismiss posts itself to the dialog's own thread when called from
                    // another thread, which is why the Timer thread can call it directly.
                    if (fullScreenAlert.isShowing()) {
                        fullScreenAlert.dismiss();
                    } else {
                        fullScreenAlert.dismiss();
                    }
                    timer.cancel();
                }
            }, 400);
        } catch (Exception e) {
            NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error20 = " + e, 0);
        }
    }

    /**
     * The fetch runs in doInBackground off the main thread, and the result reaches onPostExecute
     * on the main thread, where the views are built.
     */
    private class DownloadBannerImage extends AsyncTask<Void, Void, Bitmap> {
        Bitmap bannerBitmap;
        HttpURLConnection connection = null;
        String mURL;

        DownloadBannerImage(String url) {
            this.mURL = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                // Any failure while converting or fetching leaves bannerBitmap null, and it is
                // returned as the result.
                URL myURL = new NVUtils(context).stringToURL(mURL);
                bannerBitmap = new HttpConnector(context,myURL).connectB();
            }catch (Exception e)
            {
                NVLogger.nv_log(context, NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
            }

            return bannerBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "banner image download successfully ", 0);
            // A null result means no banner is shown and nothing else is attempted.
            if (result != null) {
                showFullScreenBannerImage(result);
            } else {
                NVLogger.nv_log(context, NVLogger.LogLevel.INFO, TAG, "downloaded image is null", 0);
            }
        }
    }
}
