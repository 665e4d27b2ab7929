/*
 * Shows the SDK's push permission popup and, from its first button, the Android 13+ system
 * permission prompt, reporting outcomes to the app's listener as a {"status","message"} JSON.
 * checkIsConditionTrue is the entry point: it answers at once when notifications are on or the
 * popup already ran this session; otherwise it marks the session and builds the popup on the UI
 * thread. Button one leads to launchNativePrompt and button two to a "fail" callback. The Activity
 * comes from the given context or from WelmeTixApiCore, and the session flag and listener are
 * static fields of WelmeTixApiCore.
 */
package com.welmetix.welmetix.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.welmetix.welmetix.WelmeTixApiCore;
import com.welmetix.welmetix.interfaces.OnPushRuntimePermission;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;
import com.welmetix.welmetix.utilities.UIUtils;

import org.json.JSONObject;

/**
 * Push permission on Android 13 and up: shows the SDK's popup before the system prompt, launches
 * the system prompt, and tells the app's OnPushRuntimePermission listener the outcome.
 */
public class NVCheckConditions {
    private final String TAG = "NV-CC";
    /**
     * The request code the system prompt's result carries back to the Activity's permission result
     * callback, so the app can tell this request apart from its own.
     */
    private static final int PUSH_PERMISSION_REQUEST_CODE = 5341;
    /**
     * Left null by the no-argument constructor; checkIsConditionTrue and launchNativePrompt read
     * it.
     */
    Context context;
    /**
     * Null means showPopup builds a default NVPopupDesign, so every text and colour takes the SDK
     * default.
     */
    NVPopupDesign popupDesign;

    public NVCheckConditions() {
    }

    public NVCheckConditions(Context context) {
        this.context = context;
    }

    public NVCheckConditions(Context context, NVPopupDesign popupDesign) {
        this.context = context;
        this.popupDesign = popupDesign;
    }

    /**
     * Sends {"status", "message"} to the listener on the main thread; without a listener it is
     * only logged.
     */
    public void handleCallback(String status, String message) {
        try {
            // Read once into a final local, so the posted Runnable calls the listener that was set
            // at this moment even if the static field changes before the main thread runs it.
            final OnPushRuntimePermission listener = WelmeTixApiCore.pushRuntimePermListener;
            final JSONObject response = new JSONObject();
            response.put("status", status);
            response.put("message", message);
            if (listener != null) {
                // Posting to the main Looper means the listener always runs on the main thread,
                // whatever thread called handleCallback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.getPermissionResponse(response);
                    }
                });
            } else {
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "No push permission listener set, response = " + response, 2);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }

    /**
     * Shows the popup at most once per session, and only while notifications are off.
     */
    public void checkIsConditionTrue() {
        try {
            // Checked first, so a user whose notifications are already on never sees the popup,
            // whether or not it ran this session; the pref is then stored as shown.
            if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                new NVPreferenceManager(context).writeP("nv_isPushPermissionPopupShown", true);
                handleCallback("success", "Push Notification Settings is ON.");
            } else if (WelmeTixApiCore.nv_isShowPushPermPopupInSession) {
                handleCallback("fail", "Push Notification permission popup is already shown in this session.");
            } else {
                final Activity activity = getActivity();
                if (activity == null) {
                    handleCallback("fail", "Push Notification permission popup needs an Activity context.");
                    return;
                }
                // Set before the popup is posted rather than when it appears, so a second call
                // made while the first popup waits for the UI thread already gets the "already
                // shown" answer; the flag also stays set if showPopup fails.
                WelmeTixApiCore.nv_isShowPushPermPopupInSession = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPopup(activity);
                    }
                });
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }

    /**
     * The result of the system prompt goes to the app's Activity, which then calls
     * enablePushPermission(true).
     */
    public void launchNativePrompt() {
        try {
            // Below Android 13 (TIRAMISU) notifications need no runtime permission, so success is
            // reported without asking.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                handleCallback("success", "Push Notification Settings is enabled by default from OS below Android 13.");
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                handleCallback("success", "Push Notification Settings is ON.");
            } else {
                Activity activity = getActivity();
                if (activity == null) {
                    handleCallback("fail", "Push Notification permission prompt needs an Activity context.");
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, PUSH_PERMISSION_REQUEST_CODE);
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
    }

    private Activity getActivity() {
        // An Activity context is used as is; any other context falls back to
        // WelmeTixApiCore.getActivity().
        if (context instanceof Activity) {
            return (Activity) context;
        }
        try {
            return WelmeTixApiCore.getActivity();
        } catch (ClassCastException e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
            return null;
        }
    }

    /**
     * Title, description and two buttons; sizes in dp/sp come from the nv_prpp* resources and the
     * texts and colours from NVPopupDesign.
     */
    private void showPopup(Activity activity) {
        try {
            NVPopupDesign design = popupDesign != null ? popupDesign : new NVPopupDesign();
            UIUtils uiUtils = new UIUtils(activity);
            // Unset colours fall back to #212121 for text and #0389C8 for buttons; the button
            // colour is the fill of button one and the text and border of button two.
            int textColor = getColour(uiUtils, design.textColor, "#212121");
            int buttonColor = getColour(uiUtils, design.buttonColor, "#0389C8");

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            // Each padding is an integer resource in dp, 20 when absent, converted to pixels
            // because setPadding takes pixels.
            layout.setPadding(uiUtils.dpToPx(uiUtils.getInteger("nv_prppMainLeftPadding", 20)),
                    uiUtils.dpToPx(uiUtils.getInteger("nv_prppMainTopPadding", 20)),
                    uiUtils.dpToPx(uiUtils.getInteger("nv_prppMainRightPadding", 20)),
                    uiUtils.dpToPx(uiUtils.getInteger("nv_prppMainBottomPadding", 20)));
            // The rounded background sits on the layout itself; the dialog window is made
            // transparent further down so these 8 dp corners show.
            GradientDrawable background = new GradientDrawable();
            background.setColor(getColour(uiUtils, design.backgroundColor, "#FFFFFF"));
            background.setCornerRadius(uiUtils.dpToPx(8));
            layout.setBackground(background);

            TextView title = new TextView(activity);
            title.setText(design.title != null ? design.title : "Stay updated");
            title.setTextColor(textColor);
            // Sizes are in sp: 20 for the title and 16 for the description unless the resources
            // override them; the title is bold and the description normal by default.
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiUtils.getInteger("nv_prppTitleTextSize", 20));
            title.setTypeface(Typeface.DEFAULT, uiUtils.getTextStyle("nv_prppTitleTextStyle", Typeface.BOLD));
            layout.addView(title);

            TextView description = new TextView(activity);
            description.setText(design.description != null ? design.description : "Allow notifications to get our latest offers and updates.");
            description.setTextColor(textColor);
            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiUtils.getInteger("nv_prppDescTextSize", 16));
            description.setTypeface(Typeface.DEFAULT, uiUtils.getTextStyle("nv_prppDescTextStyle", Typeface.NORMAL));
            LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Gaps above and below the description, 10 and 20 dp by default, separate it from the
            // title and from button one.
            descParams.setMargins(0, uiUtils.dpToPx(uiUtils.getInteger("nv_prppDescTopMargin", 10)), 0, uiUtils.dpToPx(uiUtils.getInteger("nv_prppDescBottomMargin", 20)));
            layout.addView(description, descParams);

            // Button one defaults to "Allow" in buttonTextColor (white), filled and bordered with
            // the button colour; its border resource defaults to 0, so getButton draws no border.
            Button buttonOne = getButton(activity, uiUtils, "nv_prppBtnOne", design.buttonOneText != null ? design.buttonOneText : "Allow",
                    getColour(uiUtils, design.buttonTextColor, "#FFFFFF"), buttonColor, buttonColor,
                    uiUtils.getInteger("nv_prppBtnOneBorderWidth", 0), Typeface.BOLD);
            layout.addView(buttonOne, getButtonParams(uiUtils, "nv_prppBtnOne", 0));

            // Template 1 reads a border width that defaults to 0, giving a text-only button two;
            // any other template reads one that defaults to 1, so template 0 with no resource
            // gives a 1 dp outline in the button colour around a transparent fill.
            int borderWidth = design.template == 1 ? uiUtils.getInteger("nv_prppBtnTwoBorderWidthTemp1", 0)
                    : uiUtils.getInteger("nv_prppBtnTwoBorderWidthTemp0", 1);
            Button buttonTwo = getButton(activity, uiUtils, "nv_prppBtnTwo", design.buttonTwoText != null ? design.buttonTwoText : "Not now",
                    buttonColor, Color.TRANSPARENT, buttonColor, borderWidth, Typeface.NORMAL);
            // Converted to pixels here because getButtonParams stores topMargin as given; button
            // one gets 0.
            layout.addView(buttonTwo, getButtonParams(uiUtils, "nv_prppBtnTwo", uiUtils.dpToPx(uiUtils.getInteger("nv_prppBtnTwoTopMargin", 10))));

            // Not cancelable, so back presses and outside taps cannot close it; the user leaves
            // only through one of the two buttons.
            final AlertDialog dialog = new AlertDialog.Builder(activity).setView(layout).setCancelable(false).create();
            buttonOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed first so the popup does not stay behind the system prompt; button
                    // one sends no callback itself, and launchNativePrompt sends one only on the
                    // branches that do not launch the prompt.
                    dialog.dismiss();
                    launchNativePrompt();
                }
            });
            buttonTwo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Declining the popup is reported as "fail".
                    handleCallback("fail", "Push Notification permission is denied by the user.");
                }
            });
            dialog.show();
            // Clearing the window's own background leaves only the layout's rounded drawable
            // visible.
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
            // A failure while building or showing the popup still reaches the listener as "fail",
            // while the session flag set earlier stays on.
            handleCallback("fail", "Push Notification permission popup could not be shown.");
        }
    }

    private Button getButton(Activity activity, UIUtils uiUtils, String resPrefix, String text, int textColor, int fillColor,
                             int borderColor, int borderWidth, int defaultTextStyle) {
        Button button = new Button(activity);
        button.setText(text);
        // Keeps the label in the case it was given.
        button.setAllCaps(false);
        button.setTextColor(textColor);
        // Resource names are built from the prefix, e.g. "nv_prppBtnOneTextSize", which gives 16
        // sp when absent; the style resource follows the same naming.
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, uiUtils.getInteger(resPrefix + "TextSize", 16));
        button.setTypeface(Typeface.DEFAULT, uiUtils.getTextStyle(resPrefix + "TextStyle", defaultTextStyle));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(uiUtils.dpToPx(6));
        // A border is drawn only for a positive width, given in dp; 0 leaves just the 6 dp rounded
        // fill.
        if (borderWidth > 0) {
            drawable.setStroke(uiUtils.dpToPx(borderWidth), borderColor);
        }
        button.setBackground(drawable);
        return button;
    }

    // A width of 0 or less fills the popup.
    private LinearLayout.LayoutParams getButtonParams(UIUtils uiUtils, String resPrefix, int topMargin) {
        // Width and height are read the same way, e.g. "nv_prppBtnTwoHeight", with the height
        // defaulting to 44 dp.
        int width = uiUtils.getInteger(resPrefix + "Width", 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width > 0 ? uiUtils.dpToPx(width) : LinearLayout.LayoutParams.MATCH_PARENT,
                uiUtils.dpToPx(uiUtils.getInteger(resPrefix + "Height", 44)));
        params.topMargin = topMargin;
        return params;
    }

    private int getColour(UIUtils uiUtils, String colour, String defaultHex) {
        // Null or empty falls back to defaultHex before the lookup, and defaultHex is also passed
        // as UIUtils.getColour's second argument.
        return uiUtils.getColour(colour != null && !colour.isEmpty() ? colour : defaultHex, defaultHex);
    }
}
