/*
 * Builds in-app notifications inside the host activity and shows them: top and bottom banners,
 * centered popups, and a full-screen variant handed to FullScreenBanner through the shared
 * PopupHandler. The banner and popup paths take the activity's current content view, move it into
 * a new wrapper layout together with the notification, and make that wrapper the content. They
 * then reveal the notification with an animation resource picked by its animation code, and report
 * a view or unique view through ReadInAppNotification. Taps lead through action or actionTwo to
 * setClickAction, which starts NVClickHandler with that CTA's data. Closes go to
 * setNotificationCloseListener, which records when the notification may show again. HTML content
 * runs in a WebView with a JavaScript bridge named "NV", whose methods read this object's context,
 * instance and notificationDetails fields at call time, so the HTML paths store those fields
 * before loading the page.
 */
package com.welmetix.welmetix.inapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.R;
import com.welmetix.welmetix.events.NVEventResponseHandler;
import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVClickHandler;
import com.welmetix.welmetix.internal.NVCookiesManager;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.utilities.DateUtils;
import com.welmetix.welmetix.utilities.NVKeys;
import com.welmetix.welmetix.utilities.NVUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object carries state shared by the show methods and the JavaScript bridge; the HTML paths
 * overwrite instance, notificationDetails and nid, so the bridge always acts on the notification
 * most recently built as HTML by this object.
 */
public class PopupsLayout {
    /**
     * Set by the HTML content paths and by fullPopup; the bridge's stopShowAgain passes it to
     * setNotificationCloseListener, which reads its prefs for stored close rules.
     */
    ReadInAppNotification instance;
    /**
     * Stored only by fullPopup; elsewhere the same value arrives as a parameter, where 0 means the
     * description is HTML for a WebView and 1 means it is an image URL to download.
     */
    int loadImage;
    /**
     * Last notification whose HTML view was built, or the one given to fullPopup; read by the
     * bridge when the page calls stopShowAgain.
     */
    NotificationDetails notificationDetails;
    /**
     * Assigned in the instance initializer below, so it already exists when the constructor body
     * runs; every HTML WebView registers this same object under the name "NV".
     */
    Object javaScriptInterface;
    /**
     * Set once by the constructor; the bridge uses it to start activities, show toasts and reach
     * the clipboard, and WebClass uses it to build its wrapper layout.
     */
    Context context;
    /**
     * Notification id of the last HTML view built, stored beside notificationDetails.
     */
    String nid;
    public boolean maketransparent = false;
    /**
     * Callback fired once popup content is ready, either when the page finishes loading or when
     * the image bitmap arrives; it receives the root to attach and the inner layout to animate.
     */
    interface WebPageLoaded{
        void onWebPageLoaded(View view, LinearLayout linearLayout);
    }
    private final String TAG="NV-PL";

    /**
     * Stacks the banner above the app's layout in a vertical LinearLayout, so the banner pushes
     * the content down rather than covering it; the banner stays hidden for two seconds and is
     * then revealed by setAnimation.
     */
    public void topBanner(NotificationDetails notificationDetails, ReadInAppNotification instance, int loadImage) {
        final Context context = instance.context;
        final Activity activity = (Activity) context;

        //-----------Current Layout---------------------
        //Set height width of current child layout to Main Relative Layout
        ViewGroup vg = activity.findViewById(android.R.id.content);
        // The first child of the content frame is treated as the app's own layout; with nothing
        // set as content this is null and the next calls fail.
        final View mainView = vg.getChildAt(0);

        //---------------Main Layout---------------------
        final LinearLayout mainRL = new LinearLayout(context);
        RelativeLayout.LayoutParams mainRLLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainRL.setOrientation(LinearLayout.VERTICAL);
        mainRL.setLayoutParams(mainRLLayoutParams);
        mainView.setLayoutParams(mainRLLayoutParams);

        // A view can have only one parent, so it is detached from the content frame before being
        // added to the wrapper; addView would throw otherwise.
        if (mainView.getParent() != null) ((ViewGroup) mainView.getParent()).removeView(mainView);
        final View topBannerView = topBannerView(context, notificationDetails, instance, loadImage);
        // GONE takes no space, so the content keeps the full height until the delayed animation
        // makes the banner visible.
        topBannerView.setVisibility(View.GONE);
        mainRL.addView(topBannerView);
        // Order of addView sets the stacking: banner first puts it on top in this vertical layout.
        mainRL.addView(mainView);

        //-----------------------Set Main Layout to current View---------------------------
        activity.setContentView(mainRL);

        // A Handler made without a looper binds to the calling thread's looper, so this method
        // must run on a thread that has one, normally the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                setAnimation(notificationDetails, activity, topBannerView);

            }
        }, 2000);



        // The label is stored on instance just before notifyServer is called with the same
        // instance; keep the assignment ahead of that call.
        if (instance.checkIfFirstView(notificationDetails.notificationID, true)){
            instance.action = "uniqueView";
        }else{
            instance.action = "view";
        }
        instance.notifyServer(notificationDetails);
    }

    /**
     * Shows the same banner body that topBanner uses, but in a RelativeLayout aligned to the
     * bottom, so it overlays the lower edge of the app's layout instead of shifting it.
     */
    public void bottomBanner(final NotificationDetails notificationDetails, ReadInAppNotification instance, int loadImage) {
        final Context context = instance.context;
        final Activity activity = (Activity) context;

        //-----------Current Layout---------------------
        //Set height width of current child layout to Main Relative Layout
        ViewGroup vg = activity.findViewById(android.R.id.content);
        // Same rule as topBanner: the content frame's first child must exist and is moved under
        // the new wrapper.
        final View mainView = vg.getChildAt(0);

        //---------------Main Layout---------------------
        final RelativeLayout mainRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams mainRLLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainRL.setLayoutParams(mainRLLayoutParams);
        mainView.setLayoutParams(mainRLLayoutParams);

        if (mainView.getParent() != null) ((ViewGroup) mainView.getParent()).removeView(mainView);
        // Added before the banner so the banner, as the later child, is drawn over the content.
        mainRL.addView(mainView);
        final View bannerView = topBannerView(context, notificationDetails, instance, loadImage);
        bannerView.setVisibility(View.GONE);
        // Full width but only as tall as its content, so ALIGN_PARENT_BOTTOM can pin it to the
        // bottom edge.
        RelativeLayout.LayoutParams bannerViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bannerViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bannerView.setLayoutParams(bannerViewParams);
        mainRL.addView(bannerView);

        //-----------------------Set Main Layout to current View---------------------------
        activity.setContentView(mainRL);

        // After two seconds the hidden banner is revealed with the animation chosen by the
        // notification's code.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                setAnimation(notificationDetails, activity, bannerView);
            }
        }, 2000);

        // Same view or unique-view reporting as topBanner, done as soon as the layout is installed
        // and before the banner is visible.
        if (instance.checkIfFirstView(notificationDetails.notificationID, true)){
            instance.action = "uniqueView";
        }else{
            instance.action = "view";
        }
        instance.notifyServer(notificationDetails);


    }

    /**
     * Maps animation codes "0" to "14" to the reveal methods below; any other string matches no
     * case and the view stays GONE, and a null code throws NullPointerException from the string
     * switch.
     */
    public void setAnimation(NotificationDetails notificationDetails, Activity activity, View view){

        switch (notificationDetails.animation) {
            case "0":
                animateNone(view, activity);
                break;
            case "1":
                animateBounce(view, activity);
                break;
            case "2":
                animateShake(view, activity);
                break;
            case "3":
                animateSlideInUp(view, activity);
                break;
            case "4":
                animateSlideInDown(view, activity);
                break;
            case "5":
                animateSlideInLeft(view, activity);
                break;
            case "6":
                animateSlideInRight(view, activity);
                break;
            case "7":
                animateZoomIn(view, activity);
                break;
            case "8":
                animateRollIn(view, activity);
                break;
            case "9":
                animateRotateIn(view, activity);
                break;
            case "10":
                animateRotateInDownLeft(view, activity);
                break;
            case "11":
                animateRotateInDownRight(view, activity);
                break;
            case "12":
                animateRotateInUpLeft(view, activity);
                break;
            case "13":
                animateRotateInUpRight(view, activity);
                break;
            case "14":
                animateZoomRotate(view, activity);
                break;
        }
    }

    /**
     * Code "0": only makes the view visible, with no animation.
     */
    public void animateNone(View view, Activity activity) {
        if(view.getVisibility()== View.GONE)
            view.setVisibility(View.VISIBLE);
    }

    /**
     * Each animate method makes the view visible first and then loads an anim resource by name
     * from the host package; if that name is absent getIdentifier returns 0 and loadAnimation
     * throws Resources.NotFoundException to the caller.
     */
    public void animateBounce(View view, Activity activity) {
        if(view.getVisibility()== View.GONE)
            view.setVisibility(View.VISIBLE);
        Animation slideUpAnimation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("bounce", "anim", activity.getPackageName()));
        view.startAnimation(slideUpAnimation);
    }

    public void animateShake(View view, Activity activity) {
        if(view.getVisibility()== View.GONE)
            view.setVisibility(View.VISIBLE);
        Animation slideUpAnimation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("shake", "anim", activity.getPackageName()));
        view.startAnimation(slideUpAnimation);
    }

    public void animateZoomIn(View view, Activity activity) {
        if(view.getVisibility()== View.GONE)
            view.setVisibility(View.VISIBLE);
        Animation slideUpAnimation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("zoom_in", "anim", activity.getPackageName()));
        view.startAnimation(slideUpAnimation);
    }

    public void animateRollIn(View view, Activity activity) {
        if(view.getVisibility()== View.GONE)
            view.setVisibility(View.VISIBLE);
        Animation slideUpAnimation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("rollin", "anim", activity.getPackageName()));
        view.startAnimation(slideUpAnimation);
    }

    public void animateRotateIn(View view, Activity activity) {
        if(view.getVisibility()== View.GONE)
            view.setVisibility(View.VISIBLE);
        Animation slideUpAnimation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("rotate_in", "anim", activity.getPackageName()));
        view.startAnimation(slideUpAnimation);
    }
    public void animateRotateInDownLeft(View view, Activity activity) {
        if(view.getVisibility()== View.GONE)
            view.setVisibility(View.VISIBLE);
        Animation slideUpAnimation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("rotate_in_down_left", "anim", activity.getPackageName()));
        view.startAnimation(slideUpAnimation);
    }

    public void animateRotateInDownRight(View view, Activity activity) {
        if(view.getVisibility()== View.GONE)
            view.setVisibility(View.VISIBLE);
        Animation slideUpAnimation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("rotate_in_down_right", "anim", activity.getPackageName()));
        view.startAnimation(slideUpAnimation);
    }
    public void animateRotateInUpLeft(View view, Activity activity) {

        if (view.getVisibility() == View.GONE)
            view.setVisibility(View.VISIBLE);
        Animation slideUpAnimation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("rotate_in_up_left", "anim", activity.getPackageName()));
        view.startAnimation(slideUpAnimation);
    }

    public void animateRotateInUpRight(View view, Activity activity) {
        if(view.getVisibility()== View.GONE)
            view.setVisibility(View.VISIBLE);
        Animation slideUpAnimation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("rotate_in_up_right", "anim", activity.getPackageName()));
        view.startAnimation(slideUpAnimation);
    }

    public void animateSlideInUp(View view, Activity activity) {
        if(view.getVisibility()== View.GONE)
            view.setVisibility(View.VISIBLE);
        // Code "3" uses the "bottom_to_top" resource; the slide methods map their direction to
        // these resource names rather than to their method names, for example slide-in-left uses
        // "right_to_left".
        Animation slideUpAnimation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("bottom_to_top", "anim", activity.getPackageName()));
        view.startAnimation(slideUpAnimation);
    }

    public void animateSlideInDown(View view, Activity activity) {
        if(view.getVisibility()== View.GONE)
            view.setVisibility(View.VISIBLE);
        Animation slideDownAnimation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("top_to_bottom", "anim", activity.getPackageName()));
        view.startAnimation(slideDownAnimation);
    }

    public void animateSlideInLeft(View view, Activity activity) {
        if(view.getVisibility()== View.GONE)
            view.setVisibility(View.VISIBLE);
        Animation slideDownAnimation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("right_to_left", "anim", activity.getPackageName()));
        view.startAnimation(slideDownAnimation);
    }

    public void animateSlideInRight(View view, Activity activity) {
        if(view.getVisibility()== View.GONE)
            view.setVisibility(View.VISIBLE);
        Animation slideDownAnimation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("left_to_right", "anim", activity.getPackageName()));
        view.startAnimation(slideDownAnimation);
    }

    public void animateZoomRotate(View view, Activity activity) {
        if(view.getVisibility()== View.GONE)
            view.setVisibility(View.VISIBLE);
        Animation slideRotateAnimation = AnimationUtils.loadAnimation(activity, activity.getResources().getIdentifier("zoom_rotate", "anim", activity.getPackageName()));
        view.startAnimation(slideRotateAnimation);
    }

    //--------------------------TOP BANNER----------------------------------------------------
    public View topBannerView(Context context, NotificationDetails notificationDetails, ReadInAppNotification instance, int loadImage) {
        //---------------Main RelativeLayout---------------------
        final RelativeLayout mainRL = new RelativeLayout(context);
        // Builds the banner body used by both banners: an HTML WebView (loadImage 0) or a
        // downloaded image (loadImage 1), a content holder, a delayed close button and an
        // impression event; the root is returned unattached and the caller places it.
        RelativeLayout.LayoutParams mainRLLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainRL.setLayoutParams(mainRLLayoutParams);
        // setColors both paints mainRL and returns the parsed color; an empty or unrecognised
        // color string returns -1, which as a color int is opaque white.
        mainRL.setBackgroundColor(setColors(notificationDetails.bgColor, mainRL, false, false));
        // The root is also recorded in the shared viewsList when that list has been created.
        if (WelmeTixApiCore.viewsList!=null)WelmeTixApiCore.viewsList.add(mainRL);

        //---------------Content RelativeLayout------------------
        final RelativeLayout contentRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams contentRLLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentRL.setLayoutParams(contentRLLayoutParams);

        if (loadImage == 0) {
            WebView wv = new WebView(context);
            // A null base URL loads the description string itself as the page, so relative links
            // in it have no base.
            wv.loadDataWithBaseURL(null, notificationDetails.description, "text/html", "utf-8", null);
            wv.getSettings().setJavaScriptEnabled(true);
            // These fields are what the "NV" bridge reads later, so they are stored before the
            // interface is registered.
            nid = notificationDetails.notificationID;
            this.instance = instance;
            this.notificationDetails = notificationDetails;
            wv.addJavascriptInterface(javaScriptInterface, "NV");
            wv.setBackgroundColor(Color.TRANSPARENT);
            // The listener returns true for every event, so the page never receives touches; each
            // ACTION_DOWN counts as one click and runs the CTA1 action.
            wv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the down event is handled, so one tap reports one click rather than one
                    // per move or up event.
                    if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        //Update notifyServer data
                        if (instance.checkIfFirstClick(notificationDetails.notificationID)) {
                            instance.action = "uniqueClick";
                        }else{
                            instance.action = "click";
                        }
                        instance.notifyServer(notificationDetails);
                        action(notificationDetails, context, mainRL);
                    }
                    return true;
                }

            });
            mainRL.addView(wv);

            // Waits for the WebView's first measured height and copies it into contentRL, then
            // removes itself; returning false cancels each draw pass it sees, so frames are
            // skipped until the height is known.
            wv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int height = wv.getMeasuredHeight();
                    if (height != 0) {
                        //----------Set content RelativeLayout logic starts here-------------
                        contentRL.getLayoutParams().height = height;
                        contentRL.requestLayout();
                        wv.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });

        }else if (loadImage == 1) {
            // Image mode: the whole banner root is the tap target, and the picture arrives later
            // from setImage's background download.
            ImageView banner = new ImageView(context);
            LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            banner.setLayoutParams(bannerParams);
            // No WebPageLoaded callback is passed, so the banner is placed by its caller straight
            // away and the image simply appears when downloaded.
            setImage(banner, notificationDetails.description, context,null,null,null);


            mainRL.addView(banner);
            mainRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Update notifyServer data
                    if (instance.checkIfFirstClick(notificationDetails.notificationID)) {
                        instance.action = "uniqueClick";
                    }else{
                        instance.action = "click";
                    }
                    instance.notifyServer(notificationDetails);
                    action(notificationDetails, context, mainRL);

                }
            });

        }

        // contentRL is added after the content view, so it is the later sibling inside mainRL.
        mainRL.addView(contentRL);

        //-----------Cross view--------------
        final RelativeLayout crossButton = new RelativeLayout(context);
        RelativeLayout.LayoutParams crossButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        crossButtonParams.setMargins(4, 2, 4, 2);
        crossButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // For HTML banners the close button is also centred vertically; image banners keep it at
        // the top right.
        if (loadImage == 0) crossButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        crossButton.setLayoutParams(crossButtonParams);
        crossButton.setPadding(14, 14, 14, 14);
        setColors(notificationDetails.bgColor, crossButton, false, false);
        crossButton.setBackgroundColor(Color.TRANSPARENT);

        ImageView cross = new ImageView(context);
        // Size is 25 by 25 raw pixels, not density-independent units, so the icon looks smaller on
        // denser screens.
        RelativeLayout.LayoutParams crossparams = new RelativeLayout.LayoutParams(25, 25);
        cross.setLayoutParams(crossparams);
		// getIdentifier returns 0 when the drawable is missing from the host package, in which
		// case the ImageView stays empty.
		int crossId = context.getResources().getIdentifier("cross_nv_new", "drawable", context.getPackageName());
		if (crossId != 0) {
			cross.setImageResource(crossId);
		}
        // Only the returned color int is used here, to tint the close icon with the CTA background
        // color.
        cross.setColorFilter(setColors(notificationDetails.ctaBgColor, null, false, false));

        // The banner root rides on the button's tag so the click handler hides exactly that root.
        crossButton.setTag(mainRL);
        crossButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout mainRL = (RelativeLayout) v.getTag();
                mainRL.setVisibility(View.GONE);
                // A cross tap is recorded as "crossBtn", which makes setNotificationCloseListener
                // use the repeat-on-close rule.
                setNotificationCloseListener(notificationDetails, instance,"crossBtn",false);
            }
        });
        // The cross icon and its button are attached to mainRL only after the configured delay;
        // see setCloseButtonVisibility.
        setCloseButtonVisibility(notificationDetails,crossButton,cross,mainRL);


        try {
            JSONObject impressionData = new JSONObject();
            impressionData.put("notification_id",notificationDetails.notificationID);
            NVEventResponseHandler eventResponseHandler = new NVEventResponseHandler();
            // Records a banner impression event with the notification id; a failure here is logged
            // and does not stop the banner from being returned.
            eventResponseHandler.set("Banner Impression", "success", "InApp Banner Shown.", 15.18 ,impressionData, "banner");
        }
        catch (Exception e){
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error24 = "+e, 0);
        }

        return mainRL;
    }

    /**
     * Downloads the image on a new thread and posts the result to the main looper, since views may
     * only be changed on the main thread; the bitmap becomes the view's background, so it is
     * stretched to the view bounds.
     */
    public void setImage(final ImageView imageView, final String urlString, final Context context, final WebPageLoaded wpl, final View viewObject, final LinearLayout linearLayout){
        //Starting thread for downloading image
        Thread thread = new Thread(()->{
            //Getting URL
            try {
                URL url;
                NVUtils utils = new NVUtils(context);
                // The string is turned into a URL by NVUtils; any exception here or in the
                // download is logged and nothing is posted.
                url= utils.stringToURL(urlString);

                //Connecting to download image
                HttpConnector hConnector=new HttpConnector(context, url);
                final Bitmap bitmap = hConnector.connectB();
                final Drawable image = new BitmapDrawable(context.getResources(), bitmap);

                //Running on UIThread as task affecting UI Elements
                if (bitmap!=null){
                    // The callback runs only when a bitmap arrived; when the download fails it is
                    // never called, and a popup waiting on it is never attached.
                    new Handler(context.getMainLooper()).post(()->{
                        imageView.setBackground(image);
                        if (wpl!=null)wpl.onWebPageLoaded(viewObject, linearLayout);

                    });
                }
            }
            catch (Exception e){NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error6 = "+e, 0);}

        });

        //Starting downloading image from backgroud thread
        thread.start();
    }

    void popup(NotificationDetails notificationDetails, ReadInAppNotification instance, int loadImage, JSONObject customData) {
        Activity activity = (Activity) instance.context;
        // WebClass is the callback that attaches the popup once its content is ready; popupView
        // itself returns an unattached view.
        WebClass wpl = new WebClass(activity ,notificationDetails);
        popupView(activity,notificationDetails,instance,loadImage,wpl,customData);
        // The view is reported when the popup is built, which can be before the page or image has
        // loaded and shown.
        if (instance.checkIfFirstView(notificationDetails.notificationID, true)){
            instance.action = "uniqueView";
        }else{
            instance.action = "view";
        }
        instance.notifyServer(notificationDetails);
    }

    void fullPopup(NotificationDetails notificationDetails, ReadInAppNotification instance, int loadImage,  JSONObject customData) {
        // The full-screen path stores its inputs on this object before registering it with the
        // PopupHandler singleton, so they are in place when FullScreenBanner is created with that
        // handler.
        this.notificationDetails=notificationDetails;
        this.instance=instance;

        this.loadImage=loadImage;
        Context context= instance.context;
        PopupHandler popupHandler = PopupHandler.getInstance();
        popupHandler.setPopupsLayout(this);
        new FullScreenBanner(context, popupHandler, customData);

    }
    /**
     * Callback for popups that attaches the overlay to the activity once content is ready, then
     * animates the inner layout.
     */
    class WebClass implements WebPageLoaded{
        NotificationDetails notificationDetails;
        View mainView;
        RelativeLayout mainRL;
        Activity activity;
        WebClass(Activity activity, NotificationDetails notificationDetails){
            this.activity=activity;
            this.notificationDetails=notificationDetails;
        }
        /**
         * Runs on the main thread, from onPageFinished or from setImage's main-looper post, and
         * reads the content frame's first child at that moment rather than when popup was called.
         */
        public void onWebPageLoaded(View view, LinearLayout linearLayout){
            ViewGroup vg = activity.findViewById(android.R.id.content);
            mainView = vg.getChildAt(0);

            //---------------Main Layout---------------------
            mainRL = new RelativeLayout(context);
            // New full-screen RelativeLayout wrapper; the app's layout becomes its first child and
            // the overlay its second, so the overlay is drawn over the app.
            RelativeLayout.LayoutParams mainRLLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mainRL.setLayoutParams(mainRLLayoutParams);
            mainView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Both the app layout and the overlay are detached from any earlier parent first,
            // since adding a view that has a parent throws.
            if (mainView.getParent() != null) {
                ((ViewGroup) mainView.getParent()).removeView(mainView);
            }
            mainRL.addView(mainView);
            if (view!=null) {
                if (view.getParent()!=null)((ViewGroup)view.getParent()).removeView(view);
                mainRL.addView(view);
            }

            //-----------------------Set Main Layout to current View---------------------------
            activity.setContentView(mainRL);
            // contentLL was left GONE by popupView; the animation step is what makes the popup
            // card visible.
            setAnimation(notificationDetails, activity, linearLayout);
        }
    }

    /**
     * Builds the popup overlay: a dimmed full-screen RelativeLayout holding a centred card
     * (contentLL) with the content area (contentRL), a delayed close button and, for template "3",
     * CTA buttons. It returns the overlay unattached, and wpl attaches it once content is ready.
     */
    public View popupView(final Activity activity, NotificationDetails notificationDetails, final ReadInAppNotification instance, int loadImage, WebPageLoaded wpl, JSONObject customData) {
        //-------------UI Elements---------------------------------------
        final Context context= instance.context;
        // Screen size in pixels is read once and used for the card margins.
        final DisplayMetrics displayMetrics= context.getResources().getDisplayMetrics();
        final int displayWidth = displayMetrics.widthPixels;
        final int displayHeight = displayMetrics.heightPixels;

        final WebView wv = new WebView(context);
        final RelativeLayout mainRL = new RelativeLayout(context);

        RelativeLayout.LayoutParams mainRLLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mainRL.setLayoutParams(mainRLLayoutParams);
        // The overlay is black with alpha 0xCC (204 of 255, about 80 percent), dimming the app
        // behind the popup.
        mainRL.setBackgroundColor(Color.parseColor("#CC000000"));
        mainRL.setVisibility(View.GONE);
        if (WelmeTixApiCore.viewsList!=null)WelmeTixApiCore.viewsList.add(mainRL);

        // A tap on the dim area outside the card hides the overlay and destroys the WebView,
        // including in image mode where the WebView was created but never shown.
        mainRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setVisibility(View.GONE);
                wv.destroy();
            }
        });

        String bgColor = notificationDetails.bgColor;
        //-----------Content LinearLayout-------------------
        final LinearLayout contentLL = new LinearLayout(context);
        RelativeLayout.LayoutParams contentLLLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The card is centred and wraps its content, within the margins set below.
        contentLLLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentLL.setOrientation(LinearLayout.VERTICAL);
        // Margins are ten percent of the screen on each side. In portrait on a 1080 by 2340 screen
        // that gives 108 px left and right and 234 px top and bottom; in landscape the width and
        // height terms are swapped.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            contentLLLayoutParams.setMargins(displayWidth*10/100, displayHeight*10/100, displayWidth*10/100, displayHeight*10/100);
        } else {
            contentLLLayoutParams.setMargins(displayHeight*10/100, displayWidth*10/100, displayHeight*10/100, displayWidth*10/100);
        }
        contentLL.setLayoutParams(contentLLLayoutParams);

        // The card stays GONE until WebClass runs setAnimation on it.
        contentLL.setVisibility(View.GONE);

        setColors(notificationDetails.bgColor, contentLL, false, false);
        // An empty listener still consumes taps on the card, so they do not fall through to the
        // overlay's tap-to-dismiss.
        contentLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                return;
            }
        });


        final RelativeLayout contentRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams contentRLLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentRLLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        contentRL.setLayoutParams(contentRLLayoutParams);

        // Only HTML content gets the background color on its holder; image content draws its own
        // picture.
        if (loadImage == 0) {
            setColors(bgColor, contentRL, false, false);
        }

        final ImageView image = new ImageView(context);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        image.setLayoutParams(imageParams);

        //-----------Cross view--------------
        final RelativeLayout crossButton = new RelativeLayout(context);
        RelativeLayout.LayoutParams crossButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        crossButtonParams.setMargins(3, 3, 3, 3);
        crossButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        crossButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        crossButton.setLayoutParams(crossButtonParams);
        crossButton.setPadding(7, 7, 7, 7);
        crossButton.setBackgroundColor(Color.TRANSPARENT);

        final ImageView cross = new ImageView(context);
        // Same 25 by 25 raw pixel icon as in the banner.
        RelativeLayout.LayoutParams crossParams = new RelativeLayout.LayoutParams(25, 25);

        cross.setLayoutParams(crossParams);
        String crossColor = notificationDetails.ctaBgColor;
		cross.setColorFilter(setColors(crossColor, null, false, false));
		// The close button is hidden outright when the CTA color's alpha is zero; hex colors give
		// 1 and keep it visible.
		float opacity = getOpacity(crossColor);

        // The overlay root is on the tag so the cross tap hides that root and destroys the page.
        crossButton.setTag(mainRL);
        crossButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelativeLayout mainRL = (RelativeLayout) view.getTag();
                mainRL.setVisibility(View.GONE);
                wv.destroy();
                // Recorded as "crossBtn" so the repeat-on-close rule applies.
                setNotificationCloseListener(notificationDetails, instance,"crossBtn",false);
            }
        });

		if (opacity == 0){
			crossButton.setVisibility(View.GONE);
		}

        // buttonsLL, spaceView, showBtn and showBtnTwo are made for every popup but are only added
        // to the card for template "3" HTML content with CTA text.
        LinearLayout buttonsLL = new LinearLayout(context);

        //----------------------Template 3---------------------------
        LinearLayout spaceView = new LinearLayout(context);
        TextView showBtn = new TextView(context);
        showBtn.setPadding(25,18,25,18);
        showBtn.setTextSize(17);
        TextView showBtnTwo = new TextView(context);
        showBtnTwo.setPadding(25,18,25,18);
        showBtnTwo.setTextSize(17);
        // HTML mode: the page runs JavaScript with DOM storage, and the "NV" bridge is registered
        // after the fields it reads have been stored.
        if (loadImage == 0) {
            wv.setBackgroundColor(Color.TRANSPARENT);
			wv.setVerticalScrollBarEnabled(false);
			wv.setHorizontalScrollBarEnabled(false);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setDomStorageEnabled(true);
            nid = notificationDetails.notificationID;
            this.instance = instance;
            this.notificationDetails = notificationDetails;
            wv.addJavascriptInterface(javaScriptInterface, "NV");

            wv.setWebViewClient(new WebViewClient(){
                // Navigation stays inside the WebView only for a fixed host or for the authority
                // NVManifestWorker returns for the mobile host; any other URL, and any malformed
                // URL, is blocked by returning true.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
						// Will handel only for notifyvisitor link
                        URL hostUrl = new URL(url);
                        if ("www.welmetix.com".equals(hostUrl.getHost()) || new NVManifestWorker(context).getAuthority("mobile.welmetix.com").equals(hostUrl.getAuthority())) {
                            view.loadUrl(url);
                            return false;
                        }
                    } catch (MalformedURLException e) {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error9 = "+e, 0);
                    }
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }
				
                @Override
                public void onPageFinished(WebView view, String url) {
                	// The close icon is set only once the page has finished, so it does not appear
                	// over a blank card.
                	int crossId = context.getResources().getIdentifier("cross_nv_new", "drawable", context.getPackageName());
					if (crossId != 0) {
						cross.setImageResource(crossId);
					}
                    // Runs for each finished page load; the overlay is made visible and handed to
                    // wpl, which attaches it and animates the card.
                    mainRL.setVisibility(View.VISIBLE);
                    wpl.onWebPageLoaded(mainRL, contentLL);
                }
            });

            //----------------------Template 101---------------------------
            if (notificationDetails.template.equals("101")) {
                // The page waits for the click ID, so it is built off the main thread.
                new Thread(() -> {
                // Runs off the main thread; each value has its own try block, so one failing
                // lookup leaves only that value at its default (null or 0) and the URL is still
                // built.
                int bid = instance.prefs.getInt("bid", 0);
                String cookiesData = null, mobile_app_id = null, screen_name = null;
                double os_version = 0;
                int gmOffset = 0, app_version = 0;
                JSONObject device_info = null;
                try {
                    NVCookiesManager nvCookiesManager = new NVCookiesManager(context);
                    cookiesData = nvCookiesManager.getCookiesData();
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error10 = " + e, 0);
                }
                try {
                    NVUtils nvUtils = new NVUtils(context);
                    mobile_app_id = nvUtils.getAppPackageName();
                    screen_name = NVKeys.PAGE_NAME_VALUE;
                    app_version = nvUtils.getAppVersion();
                    os_version = nvUtils.getOSVersion();
                    device_info = nvUtils.getUserDeviceInfo();
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error11 = " + e, 0);
                }
                try {
                    // UTC has a raw offset of 0, so this is minus the local offset in minutes; for
                    // example a zone five and a half hours ahead gives (0 - 19800000) / 60000 =
                    // -330.
                    gmOffset = (TimeZone.getTimeZone("UTC").getRawOffset() - TimeZone.getDefault().getOffset(System.currentTimeMillis())) / (60 * 1000);
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error12 = " + e, 0);
                }
                String deviceID = instance.prefs.getString("ANDROID_ID", "");
                String userID = instance.prefs.getString("userID", "");
                // The language is sent as its display name in the device's own locale, not as a
                // language code.
                String language = Locale.getDefault().getDisplayLanguage();
                String mode = instance.prefs.getString("mode", "");

                String clickID = instance.prefs.getString("nv_anal_id", "");
                boolean clickIdCheck = instance.prefs.getBoolean("ClickIdCheck", false);
                // If no click id is stored and the check flag is not set yet, the thread polls the
                // flag every 500 ms and then re-reads the id; with an id or with the flag already
                // set it goes straight on.
                if (clickID.isEmpty() && !clickIdCheck) {
                    while (!clickIdCheck) {
                        clickIdCheck = instance.prefs.getBoolean("ClickIdCheck", false);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error13 = " + e, 0);
                        }
                    }
                    clickID = instance.prefs.getString("nv_anal_id", "");
                }

                try {
                    // Scheme and authority come from NVManifestWorker; appendQueryParameter
                    // encodes each value, so JSON strings and cookie data can be passed as they
                    // are.
                    Uri.Builder builder = new Uri.Builder()
                            .scheme(new NVManifestWorker(context).getScheme())
                            .encodedAuthority(new NVManifestWorker(context).getAuthority("mobile.welmetix.com"))
                            .path("user/survey/modal")
                            .appendQueryParameter("brandid", String.valueOf(bid))
                            .appendQueryParameter("notificationid", notificationDetails.notificationID)
                            .appendQueryParameter("sdk_version", "5.4.9.4")
                            .appendQueryParameter("deviceID", deviceID)
                            .appendQueryParameter("device", "1")
                            .appendQueryParameter("userID", userID)
                            .appendQueryParameter("gmOffset", String.valueOf(gmOffset))
                            .appendQueryParameter("clickID", clickID)
                            .appendQueryParameter("language", language)
                            .appendQueryParameter("mode", mode)
                            .appendQueryParameter("app_version", String.valueOf(app_version))
                            .appendQueryParameter("os_version", String.valueOf(os_version));
                    // Optional parameters are added only when they have content, so empty tokens,
                    // cookies, package name, device info or screen name are left out of the query.
                    if (customData != null && customData.length() != 0) {
                        builder.appendQueryParameter("tokens", customData.toString());
                    }
                    if (cookiesData != null && !cookiesData.isEmpty()) {
                        builder.appendQueryParameter("cookieData", cookiesData);
                    }
                    if (mobile_app_id != null && !mobile_app_id.isEmpty()) {
                        builder.appendQueryParameter("mobile_app_id", mobile_app_id);
                    }
                    if (device_info != null && device_info.length() > 0) {
                        builder.appendQueryParameter("device_info", device_info.toString());
                    }
                    if (screen_name != null && !screen_name.isEmpty()) {
                        builder.appendQueryParameter("screen_name", screen_name);
                    }

                    String urlString = builder.build().toString();
                    URL linkUrl = new URL(urlString);
                    // WebView calls must run on the main thread, so the load is posted to the main
                    // looper from this worker thread.
                    new Handler(context.getMainLooper()).post(() -> wv.loadUrl(linkUrl.toString()));
                    // Stored again so the bridge sees this notification when the page calls it.
                    this.notificationDetails = notificationDetails;
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error14 = " + e, 0);
                }
                }).start();
            } else if (notificationDetails.template.equals("3")){
                //----------------------Template 3---------------------------
                wv.getSettings().setJavaScriptEnabled(true);
                // Template "3" loads the description HTML directly; HTML notifications with any
                // other template load nothing in this method.
                wv.addJavascriptInterface(javaScriptInterface, "NV");
                wv.loadDataWithBaseURL(null, notificationDetails.description, "text/html", "utf-8", null);
            }

            //---------------set VisibilityListener---------------------
            ViewTreeObserver viewTreeObserver = wv.getViewTreeObserver();
            // Once the WebView has a measured width, TemplateClass lays out the CTA buttons to
            // that width and the listener removes itself; returning false skips draw passes until
            // then.
            viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int width = wv.getMeasuredWidth();
                    if (width != 0) {
                        // Lay out the CTA buttons once the web view width is known
                        TemplateClass templateClass = new TemplateClass();
                        templateClass.setButtonsView(notificationDetails, buttonsLL, spaceView, showBtn, showBtnTwo, width);
                        wv.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });

        } else if (loadImage == 1) {
            String urlString= notificationDetails.description;
            setImage(image, urlString, context, wpl, mainRL, contentLL);

            // An image tap reports the click, runs the CTA1 action and records the close rule as
            // "actionBtn", so the repeat-on-click rule applies.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //----------------Update notifyServer data---------------------
                    if (instance.checkIfFirstClick(notificationDetails.notificationID)) {
                        instance.action = "uniqueClick";
                    }else{
                        instance.action = "click";
                    }
                    instance.notifyServer(notificationDetails);
                    action(notificationDetails, context, mainRL);

                    //----------------Update Closed Notification List------------------
                    setNotificationCloseListener(notificationDetails, instance, "actionBtn", false);

                }
            });
			// INVISIBLE, unlike GONE, still takes part in layout, so the image can be measured by
			// the listener below while nothing is drawn.
			mainRL.setVisibility(View.INVISIBLE);
            
            ViewTreeObserver viewTreeObserver = image.getViewTreeObserver();
            viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    int width = image.getMeasuredWidth();
                    int height = image.getMeasuredHeight();
                    if (width != 0) {
                        // The holder is resized to the notification's aspect ratio only when both
                        // stored dimensions are non-zero, which also keeps the integer division
                        // below from dividing by zero.
                        if(notificationDetails.width!=0 && notificationDetails.height!=0){
                            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                                contentRL.getLayoutParams().width = width;
                                // Portrait keeps the measured width. For example, width 800 with a
                                // 600 by 400 notification gives a height of 800 * 400 / 600 = 533
                                // in integer math.
                                contentRL.getLayoutParams().height = width * notificationDetails.height / notificationDetails.width;
                            } else {
                                contentRL.getLayoutParams().height = height;
                                // Landscape keeps the measured height. For example, height 500
                                // with a 600 by 400 notification gives a width of 500 * 600 / 400
                                // = 750.
                                contentRL.getLayoutParams().width = height * notificationDetails.width / notificationDetails.height;
                            }
                        }
                        contentRL.invalidate();
                        // The overlay becomes visible and gets its close icon only after sizing,
                        // so the image is not drawn at the wrong size first.
                        mainRL.setVisibility(View.VISIBLE);
						int crossId = context.getResources().getIdentifier("cross_nv_new", "drawable", context.getPackageName());
						if (crossId != 0) {
							cross.setImageResource(crossId);
						}
                        image.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    return false;
                }
            });
        }
        //----------------------Setting up content view---------------------------
		if (loadImage == 0 ) {
            // contentRL holds exactly one content view: the WebView for HTML, otherwise the
            // ImageView.
            contentRL.addView(wv);
        }else{
            contentRL.addView(image);
        }


        try {
            JSONObject impressionData = new JSONObject();
            impressionData.put("notification_id",notificationDetails.notificationID);
            NVEventResponseHandler eventResponseHandler = new NVEventResponseHandler();
            // Impression event for popups, sent when the view is built; a failure is logged and
            // the popup is still returned.
            eventResponseHandler.set("Banner Impression", "success", "InApp Banner Shown.", 15.17 ,impressionData, "banner");
        }
        catch (Exception e){
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error15 = "+e, 0);
        }

        // The close button goes into contentRL, the content area, rather than the dim overlay.
        setCloseButtonVisibility(notificationDetails, crossButton, cross, contentRL);

        //----------------------Template 3 OnClick---------------------------
        showBtn.setOnClickListener(new View.OnClickListener() {
            // First CTA button: reports the click, runs action with the CTA1 data, then records
            // the repeat-on-click rule.
            @Override
            public void onClick(View view) {
                //----------------Update notifyServer data---------------------
                if (instance.checkIfFirstClick(notificationDetails.notificationID)) {
                    instance.action = "uniqueClick";
                }else{
                    instance.action = "click";
                }
                instance.notifyServer(notificationDetails);
                action(notificationDetails, context, mainRL);
                setNotificationCloseListener(notificationDetails, instance,"actionBtn",false);
            }
        });

        // Second CTA button: same flow as the first, but actionTwo sends the CTA2 data and uses
        // the CTA2 dismiss flag.
        showBtnTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //----------------Update notifyServer data---------------------
                if (instance.checkIfFirstClick(notificationDetails.notificationID)) {
                    instance.action = "uniqueClick";
                }else{
                    instance.action = "click";
                }
                instance.notifyServer(notificationDetails);
                actionTwo(notificationDetails, context, mainRL);
                setNotificationCloseListener(notificationDetails, instance,"actionBtn",false);
            }
        });

        //----------------------Setting up main view---------------------------
        contentLL.addView(contentRL);
        String ctaText = notificationDetails.actionText;
        String ctaTextTwo = notificationDetails.actionTextTwo;
        // The button row is added only when at least one CTA text is non-empty, the template is
        // "3" and the content is HTML.
        if ((ctaText!=null && !ctaText.isEmpty()) || (ctaTextTwo!=null && !ctaTextTwo.isEmpty())){
            if (notificationDetails.template.equals("3") && loadImage==0) contentLL.addView(buttonsLL);
        }
        mainRL.addView(contentLL);
        return mainRL;
    }


	/**
	 * Returns the alpha of an "rgba(r,g,b,a)" style string: it drops the first five characters and
	 * the last, splits on commas and parses the fourth value, so "rgba(0,0,0,0)" gives 0; any
	 * other non-empty string and the empty string give 1.
	 */
	public float getOpacity(String color){
		if (color.length() != 0 && color.substring(0, 1).equals("r")) {
			String[] array = color.substring(5, color.length() - 1).split(",");
			List<String> list = Arrays.asList(array);
			return Float.parseFloat(list.get(3));
		}else {
			return 1;
		}
	}

    //----------------setColors----------------------------
    public int setColors(String color, View view, boolean isTextView, boolean isFullScreenButton) {
        // Parses a "#" hex color or an "r"-prefixed rgba string, paints it on the view as
        // background or as text color, and returns the color int; -1 (opaque white) is returned
        // for an empty or unrecognised string.
        int bgColor = -1;
        if (color.length() != 0) {
            switch (color.substring(0, 1)) {
                case "#":
                    try {
                        if (!isTextView) {
                            view.setBackgroundColor(Color.parseColor(color));
                        } else {
                            ((TextView) view).setTextColor(Color.parseColor(color));
                        }
                    }
                    catch (Exception e){
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error16 = "+e, 0);
                    }
                    // The color is parsed a second time outside the try block, so an invalid hex
                    // string throws out of setColors even though the paint failure above was only
                    // logged.
                    bgColor = Color.parseColor(color);
                    break;
                case "r":
                    // Same layout as getOpacity: after the five-character prefix and trailing
                    // parenthesis, four comma-separated values are expected, red, green and blue
                    // as integers and alpha as a 0 to 1 float.
                    String[] array = color.substring(5, color.length() - 1).split(",");
                    List<String> list = Arrays.asList(array);
                    float alpha = Float.parseFloat(list.get(3));
                    // Full-screen buttons never go fully transparent: an alpha of 0 is raised to
                    // 1.
                    if (isFullScreenButton && alpha==0){
                        alpha=1;
                    }
                    int red = Integer.parseInt(list.get(0));
                    int green = Integer.parseInt(list.get(1));
                    int blue = Integer.parseInt(list.get(2));
                    // Alpha is scaled to 0 to 255 and truncated; for example 0.5 gives 127 and 1
                    // gives 255.
                    int alphaInt = (int) (alpha * 255.0F);
                    try {
                        if (!isTextView) {
                            view.setBackgroundColor(Color.argb(alphaInt, red, green, blue));
                        } else {
                            ((TextView) view).setTextColor(Color.argb(alphaInt, red, green, blue));
                        }
                    }
                    catch (Exception e){
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error17 = "+e, 0);
                    }
                    bgColor = Color.argb(alphaInt, red, green, blue);
                    break;
            }
        }
        return bgColor;
    }

    /**
     * Adds the cross icon to its button and the button to the content area after
     * nv_closeBtnShowTime seconds; "0" means the button is never added, and a non-numeric value is
     * logged with the button never added.
     */
    public void setCloseButtonVisibility(final NotificationDetails notificationDetails, final RelativeLayout closeButton, final ImageView cross, final RelativeLayout contentRL) {
        try {
            if(notificationDetails.nv_closeBtnShowTime.equals("0")){
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "InApp's close button is off from Welmetix panel for NID: "+notificationDetails.notificationID+".", 0);
            }else {
                int closeBtnTime = Integer.parseInt(notificationDetails.nv_closeBtnShowTime);
                // Values of 5000 or more are treated as 0, so the button is added right away; for
                // example "3" waits 3000 ms and "6000" waits none.
                if(closeBtnTime >= 5000){
                    closeBtnTime =0;
                }
                // Bound to the calling thread's looper, like the banner handlers, so this must be
                // called on the main thread.
                Handler closeHandler = new Handler();
                closeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeButton.addView(cross);
                        contentRL.addView(closeButton);
                    }
                }, closeBtnTime * 1000);
            }
        }catch(Exception e){
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error18 = "+e, 0);
        }
    }
    /**
     * Records when a notification may show again after a close ("crossBtn", using nv_repeatClose)
     * or a CTA tap (any other action, using nv_repeatClick). "501" stores nothing, "0" marks it
     * for the current session, and a day count saves a resume date in preferences.
     */
    public void setNotificationCloseListener(NotificationDetails notificationDetails, ReadInAppNotification instance, String action, boolean isFromBackend){
        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "InApp Showing Rules", 0);
        String notificationID = notificationDetails.notificationID;
        String notificationCondition;
        if (action.equals("crossBtn")){
            notificationCondition  = notificationDetails.nv_repeatClose;
        }else{
            notificationCondition = notificationDetails.nv_repeatClick;
        }

        //-------------When survey call to action button is clicked-----------------------
        if(WelmeTixApiCore.nv_surveyCTAClickedList.length()>0){
            // A notification already in the survey list for this session is skipped entirely, so a
            // later close or click adds no rule for it.
            for(int i=0; i < WelmeTixApiCore.nv_surveyCTAClickedList.length(); i++){
                try {
                    JSONObject obj= WelmeTixApiCore.nv_surveyCTAClickedList.getJSONObject(i);
                    if(obj.getString("nid").equals(notificationID)){
                        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "For Current Session SURVEY_CTA is clicked for NID = "+notificationID +", so don't proceed further", 2);
                        return;
                    }
                }
                catch (JSONException e){
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error19 = "+e, 0);
                }
            }
        }

        // A bridge call that is not under the "501" rule adds the id to the survey list, so every
        // later call for that id in this session returns at the check above.
        if (isFromBackend && !notificationCondition.equals("501")){
            JSONObject obj = new JSONObject();
            try {
                obj.put("nid", notificationID);
                WelmeTixApiCore.nv_surveyCTAClickedList.put(obj);
            }
            catch (JSONException e){
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error20 = "+e, 0);
            }
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"----------Data stored in SurveyList---------",2);
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,WelmeTixApiCore.nv_surveyCTAClickedList+"",2);
        }

        try {
            if(notificationCondition.equals("501")){
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Banner with NID = "+notificationID+" loads every time.", 0);
            }
            else if(notificationCondition.equals("0")){
                // Session rule: the id is added to the shared session list only if it is not there
                // yet, so repeated closes do not create duplicates.
                boolean  check = false;
                if (WelmeTixApiCore.nv_inAppSessionList.length()>0) {
                    for (int i = 0; i < WelmeTixApiCore.nv_inAppSessionList.length(); i++) {
                        if (WelmeTixApiCore.nv_inAppSessionList.getJSONObject(i).getString("nid").equals(notificationID)) {
                            check = true;
                            break;
                        }
                    }
                }

                if (!check) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("nid", notificationID);
                    WelmeTixApiCore.nv_inAppSessionList.put(jsonObject);
                }
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG,"--------Per Session Data Saved---------",2);
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG,WelmeTixApiCore.nv_inAppSessionList+"",2);
            }
            else{
                JSONArray closedNIDsList;
                // The stored list is a JSON array string in prefs; when the key is missing or its
                // value is null a new empty array is used.
                if (instance.prefs.contains("NV_ClosedNotificationList")){
                    String nvClosedNotifications = instance.prefs.getString("NV_ClosedNotificationList",null);
                    if (nvClosedNotifications != null){
                        closedNIDsList = new JSONArray(nvClosedNotifications);

                        if (closedNIDsList.length() > 0){
                            // Any earlier entry for this id is removed before the new one is
                            // added, so each id keeps one entry; only the first match is removed.
                            for (int i = 0; i < closedNIDsList.length(); i++) {
                                if (closedNIDsList.getJSONObject(i).getString("nid").equals(notificationID)){
                                    closedNIDsList.remove(i);
                                    break;
                                }
                            }

                        }

                    }else{
                        closedNIDsList = new JSONArray();
                    }
                }else{
                    closedNIDsList = new JSONArray();
                }

                // Any other rule value is read as a number of days; for example "7" becomes 168
                // hours added to now by DateUtils. A non-numeric value throws here, is logged
                // below, and nothing is saved.
                long additionalHours= Integer.parseInt(notificationCondition)*24;
                String resumeDate = DateUtils.getDateWithAdditionalHrs(String.valueOf(additionalHours));

                JSONObject obj = new JSONObject();
                obj.put("nid",notificationID);
                obj.put("conditionVal",notificationCondition);
                obj.put("resumeDate", resumeDate);
                closedNIDsList.put(obj);

                // apply writes the preferences asynchronously, so the updated list is not
                // guaranteed to be on disk when this method returns.
                SharedPreferences.Editor editor = instance.prefs.edit();
                editor.putString("NV_ClosedNotificationList", closedNIDsList.toString());
                editor.apply();

                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG,"--------Updated Data Saved---------",2);
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG,closedNIDsList+"",2);
            }
        }
        catch (Exception e){
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error21 = "+e, 0);
        }
    }

    //----------------------Javacript Interface Functions---------------------------
    {
        // The bridge is created in an instance initializer, which runs before the constructor
        // body; its methods read eventResHandler, context, instance and notificationDetails only
        // when the page calls them, by which time the constructor has set the first two.
        javaScriptInterface = new Object() {

            // Starts the activity whose class name the page passes; an unknown class or failed
            // start is logged.
            @JavascriptInterface
            public void openInApp(String name) {
                try {
                    // Each bridge action records a "Banner Clicked" event with its own numeric
                    // code before acting.
                    eventResHandler.set("Banner Clicked", "success", "InApp Banner clicked.", 15.6 ,"banner");

                    Intent intent = new Intent(context, Class.forName(name));
                    context.startActivity(intent);
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error1 = "+e, 0);
                }
            }

            @JavascriptInterface
            public void openWeb(String url) {
                try {
                    eventResHandler.set("Banner Clicked", "success", "InApp Banner clicked.", 15.7 ,"banner");

                    // Opens the URL with ACTION_VIEW, leaving the choice of app to the system.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    context.startActivity(intent);
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error2 = "+e, 0);
                }
            }

            // Launches another installed app by package name; when it has no launch intent the
            // store page for that package is opened instead.
            @JavascriptInterface
            public void openThirdPartyApp(String pkg) {
                try {
                    eventResHandler.set("Banner Clicked", "success", "InApp Banner clicked.", 15.8 ,"banner");

                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        onGoToAnotherInAppStore(intent, pkg, context);
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error3 = "+e, 0);
                }
            }

            @JavascriptInterface
            public void share(String msg) {
                try {
                    eventResHandler.set("Banner Clicked", "success", "InApp Banner clicked.", 15.9 ,"banner");

                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    sendIntent.setType("text/plain");
                    // Offers the text through the system share chooser as plain text.
                    context.startActivity(Intent.createChooser(sendIntent, "Share via"));
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error4 = "+e, 0);
                }
            }

            @JavascriptInterface
            public void call(String phoneNumber) {
                try {
                    eventResHandler.set("Banner Clicked", "success", "InApp Banner clicked.", 15.1 ,"banner");

                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call.
                    String uri = "tel:" + phoneNumber;
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                    context.startActivity(intent);
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error5 = "+e, 0);
                }
            }

            // Copies the text to the clipboard as plain text, then shows the host app's
            // "message_copied" string if it exists and is non-empty, else a fixed fallback
            // message.
            @JavascriptInterface
            public void copyToClipboard(String msg) {
                eventResHandler.set("Banner Clicked", "success", "InApp Banner clicked.", 15.11 ,"banner");

                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", msg);
                clipboard.setPrimaryClip(clip);

				int messageCopiedId = context.getResources().getIdentifier("message_copied", "string", context.getPackageName());
				if(messageCopiedId != 0){
					String copiedMessage = context.getString(messageCopiedId);
					if (!copiedMessage.isEmpty() && !copiedMessage.equals(null)) {
						Toast.makeText(context, copiedMessage, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, "Message has been copied", Toast.LENGTH_LONG).show();
					}
				}else {
					Toast.makeText(context, "Message has been copied", Toast.LENGTH_LONG).show();
				}
            }

			// Called by the page to stop further showings; it is handled as a CTA action from the
			// page, so setNotificationCloseListener applies the repeat-on-click rule and also
			// marks the survey list. The URL is only logged.
			@JavascriptInterface
			public void stopShowAgain(String url) {
				NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Javascript Function Called from Backend.\nURL = "+url, 2);
				if(notificationDetails != null){
					NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Found ND(s) NOT NULL.", 2);
				}else {
					NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Found ND(s) NULL.", 2);
				}
				setNotificationCloseListener(notificationDetails, instance, "actionBtn",true);

			}
			
            // Same as the one-argument form, without a URL to log.
            @JavascriptInterface
            public void stopShowAgain() {
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Javascript Function Called from Backend", 2);
                if(notificationDetails != null){
                    NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Found ND(s) NOT NULL.", 2);
                }else {
                    NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Found ND(s) NULL.", 2);
                }
                setNotificationCloseListener(notificationDetails, instance, "actionBtn",true);

            }

            //--------------Survey Events---------------------
            @JavascriptInterface
            public void surveyAttempt(String nid) {
                // Survey events pass the page-supplied notification id with the event.
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Survey Attempted..!", 0);
                eventResHandler.set("Survey Attempt", "success", "Survey attempted successfully.", 14.2, nid, "survey");
            }

            @JavascriptInterface
            public void surveySubmit(String nid) {
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Survey Submittted..!", 0);
                eventResHandler.set("Survey Submit", "success", "Survey submitted successfully.", 14.3, nid, "survey");
            }

        };

    }

    //----------------Action Performed When Popup is Cicked----------------
    public void action(NotificationDetails nd, Context context, View mainRL) {
        // Starts the click handler with the CTA1 data, then hides the given root if the CTA1
        // extras have "dismiss" set to "1"; getString throws for a missing key, which is logged
        // and leaves the view shown.
        setClickAction(nd, 1);
        try {
            String close = (nd.actionExtra.getString("dismiss"));
            if (close != null && close.equals("1")) {
                mainRL.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error7 = "+e, 0);
        }
    }

    //----------------Action Performed When Popup is Cicked----------------
    public void actionTwo(NotificationDetails nd, Context context, View mainRL) {

        // Same as action, but with the CTA2 data and CTA2 dismiss flag.
        setClickAction(nd, 2);
        try {
            String close = (nd.actionExtraTwo.getString("dismiss"));
            if (close != null && close.equals("1")) {
                mainRL.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error8 = "+e, 0);
        }
    }

    /**
     * The passed intent is replaced. The store app's market link is tried first, then the store's
     * web page when no activity handles it; a failure of the second start goes back to the caller.
     */
    public void onGoToAnotherInAppStore(Intent intent, String pkg, Context context) {
        try {
            intent= new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + pkg));
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            intent= new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + pkg));
            context.startActivity(intent);
        }
    }

    /**
     * Assigned in the constructor, after the bridge object exists; the bridge methods only use it
     * once the page calls them.
     */
    NVEventResponseHandler eventResHandler;

    /**
     * Keeps the context for the bridge and WebClass; the show methods take their own context from
     * ReadInAppNotification.
     */
    PopupsLayout(Context context){
        this.context=context;
        eventResHandler = new NVEventResponseHandler();
    }

    /**
     * Sends the click to NVClickHandler as an activity intent with the id, source and either CTA1
     * (clickBtn 1) or CTA2 (clickBtn 2) data; any other clickBtn sends only the common extras.
     */
    public void setClickAction(NotificationDetails nd, int clickBtn){
        try{
            NVLogger.nv_log(context,NVLogger.LogLevel.INFO, TAG,"click action", 0);
            eventResHandler.set("Banner Clicked", "success", "InApp Banner clicked.", 15.16, "banner");

            Intent intent = new Intent(context, NVClickHandler.class);
            // NEW_TASK lets a non-activity context start it; CLEAR_TOP with SINGLE_TOP reuses a
            // running handler instance instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("isFromInApp",true);
            intent.putExtra("sourceOfClick","source-surveyBanner");
            intent.putExtra("nid", nd.notificationID);
            if(clickBtn == 1){
                // Extras that are JSON are sent as strings; a null params array or extras object
                // throws here, which the outer catch logs before anything is started.
                intent.putExtra("activityToLaunch", nd.actionUrl); // CTA1 url
                intent.putExtra("actionParamsArray", nd.actionParamsArray.toString());
                intent.putExtra("target", nd.actionTarget);
                intent.putExtra("url", nd.actionUrl);
                intent.putExtra("clickButton","1");
                intent.putExtra("callToAction","1");
                intent.putExtra("actionExtra",nd.actionExtra.toString());
            }else if(clickBtn == 2){
                intent.putExtra("activityToLaunch", nd.actionUrlTwo); // CTA2 url
                intent.putExtra("actionParamsArray", nd.actionParamsArrayTwo.toString());
                intent.putExtra("target", nd.actionTargetTwo);
                intent.putExtra("url", nd.actionUrlTwo);
                intent.putExtra("clickButton","2");
                intent.putExtra("callToAction","2");
                intent.putExtra("actionExtra",nd.actionExtraTwo.toString());
            }
            // A failed start is logged on its own, separate from failures while building the
            // intent.
            try {
                context.startActivity(intent);

            }
            catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG,"Error22 = "+e, 1);
            }
        }catch (Exception e){
            NVLogger.nv_log(context,NVLogger.LogLevel.ERROR, TAG,"Error23 = "+e, 0);
        }
    }
}
