/*
 * Builds and fills the rows of a notification list shown in a RecyclerView owned by
 * NotificationsListActivity. onCreateViewHolder builds almost the whole row view tree in code
 * under one inflated container, styling each piece from optional app resources looked up by name,
 * with fixed fallbacks. MyViewHolder finds those pieces again by the ids set during creation.
 * onBindViewHolder then fills them from a NotificationsListDetails entry, picks a layout from the
 * entry's type string, and starts pooled background downloads for icons, images, GIFs, slides and
 * carousel frames. Downloaded bitmaps are stored back on the details objects, so a later bind of
 * the same entry draws without the network. Row, button and image taps each build an Intent to
 * NVClickHandler carrying stats extras, and removal goes through a static listener that every bind
 * replaces.
 */
package com.welmetix.welmetix.center;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.center.fragments.NVFilteredFragment1;
import com.welmetix.welmetix.center.fragments.NVFilteredFragment2;
import com.welmetix.welmetix.center.fragments.NVFilteredFragment3;
import com.welmetix.welmetix.downloaders.DownloadCrousal;
import com.welmetix.welmetix.downloaders.DownloadGif;
import com.welmetix.welmetix.downloaders.DownloadSliderImage;
import com.welmetix.welmetix.interfaces.BitmapAsyncResponse;
import com.welmetix.welmetix.interfaces.OnRemoveNotificationListener;
import com.welmetix.welmetix.internal.HttpConnector;
import com.welmetix.welmetix.internal.NVClickHandler;
import com.welmetix.welmetix.internal.TopRoundCornerBitmap;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.utilities.NVUtils;
import com.welmetix.welmetix.utilities.UIUtils;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for whole-row taps: onBindViewHolder tags each row container
 * with its holder and registers this adapter, and onClick reads the holder back from that tag.
 */
public class NotificationRV_CustomAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    /**
     * Raw list whose entries are cast to NotificationsListDetails wherever they are read. The same
     * list object is handed to DownloadSliderImage and DownloadCrousal, and the removal listener
     * deletes from it in place, so it is shared state and not a private copy.
     */
    ArrayList notificationList;
    Context context;
    NVUtils nvUtils;
    RecyclerView recyclerView;
    /**
     * Cast from the constructor's context, so the constructor throws ClassCastException for any
     * other kind of Context. Click handlers read its dismiss field and call finish on it.
     */
    NotificationsListActivity listActivity;
    UIUtils uiUtils;
    /**
     * Icon box size in pixels. It sets the row icon's layout size and is also the output size of
     * every circular icon bitmap that getRoundedShape produces.
     */
    int nv_icon_width, nv_icon_height;
    /**
     * Current carousel frame for type "6" rows. It is one adapter field, not one per row, so every
     * carousel row reads and moves the same value.
     */
    private int index = 0;
    /**
     * Current slide for type "3" rows, shared across all slider rows in the same way as index.
     */
    private int sliderIndex = 0;
    /**
     * Static, so a single listener serves every adapter instance; removeNotifCallback always
     * reaches whichever listener removeNotifListener stored last.
     */
    private static OnRemoveNotificationListener removeNotificationInterface;
    /**
     * Entry counts (one past the last valid index) taken from the most recent bind of a carousel
     * or slider row. The click handlers compare against these fields when they run, not against
     * values captured at bind time.
     */
    private int maxIndex, maxSliderindex;
    private final String TAG = "NV-NRCA";
	/**
	 * Holds the last app icon fetched as a fallback; each fallback path overwrites it before using
	 * it.
	 */
	Bitmap nv_appIcon;
    /**
     * Chosen again each time a holder is created, then passed to every text view built in that
     * call.
     */
    Typeface nv_customFont;

    /**
     * Keeps references to the caller's list and RecyclerView rather than copies, so later edits to
     * either are seen here.
     */
    public NotificationRV_CustomAdapter(Context context, ArrayList notificationList, RecyclerView recyclerView) {

        this.notificationList = notificationList;
        this.context = context;
        this.nvUtils = new NVUtils(context);
        this.recyclerView = recyclerView;
        // Fails with ClassCastException unless the adapter is created from
        // NotificationsListActivity itself.
        this.listActivity = (NotificationsListActivity)context;

        uiUtils = new UIUtils(context);
        //default icon height and width
        nv_icon_width = uiUtils.dpToPx(46);
        // Both sides use the same 46dp value, so icons are laid out square by default.
        nv_icon_height = uiUtils.dpToPx(46);
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty list instead of throwing.
        return (notificationList==null) ? 0 : notificationList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position becomes its own view type. RecyclerView only recycles a holder for a
        // matching type, so a holder built for one row is reused only for that same position;
        // onCreateViewHolder ignores the type and builds the same tree for every row.
        return position;
    }

    @Override
    public void onClick(View v) {

        // The tag is set in onBindViewHolder just before this listener is attached, so it is
        // always the bound holder.
        MyViewHolder holder = (MyViewHolder) v.getTag();

        try {
            // CLEAR_TOP with SINGLE_TOP reuses an existing NVClickHandler instance at the top of
            // the stack instead of stacking a new one; NEW_TASK allows starting from a
            // non-activity context.
            Intent intent = new Intent(context, NVClickHandler.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // A whole-row tap sends the row url both as activityToLaunch and as url, with the
            // row's own target; button taps below send their button's url and target instead.
            intent.putExtra("activityToLaunch", holder.notificationDetails.url);
            intent.putExtra("actionParamsArray", holder.notificationDetails.actionParams.toString());
            intent.putExtra("type",holder.notificationDetails.type);
            intent.putExtra("actionExtra",holder.notificationDetails.actionExtra);
            intent.putExtra("nid",holder.notificationDetails.nid);
            // The sid extra carries the same nid value as nid.
            intent.putExtra("sid",holder.notificationDetails.nid);

            // ---new data passing for stats
            intent.putExtra("isFromNC", true);
            intent.putExtra("sourceOfClick", "source-center");
            // clickType and callToAction "0" mark a tap on the row body; the two action buttons
            // send "1" and "2", and slide or carousel taps go through handlesClick with their
            // frame index.
            intent.putExtra("clickType","0");
            intent.putExtra("callToAction", "0");
            intent.putExtra("tag",holder.notificationDetails.tag);
            intent.putExtra("target", holder.notificationDetails.target);
            intent.putExtra("url", holder.notificationDetails.url);
            intent.putExtra("statsType","inbox_click");

            // Launch failures are caught here, so the finish check below still runs and the
            // adapter keeps working.
            try{
                context.startActivity(intent);
            }catch (Exception e){
                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error01 = "+ e,1);
			}

            // The list closes only when the row target is "0" and the activity's dismiss flag is
            // 1. A null target throws here and is caught and logged by the outer catch, which
            // skips the finish.
            if(holder.notificationDetails.target.equals("0")){

                if(listActivity.dismiss == 1){
                    listActivity.finish();
                }
            }
        }catch (Exception e){
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error1 = "+ e,1);
		}
    }

    /**
     * Builds one complete row. The ids set on each view here must match the lookups in
     * MyViewHolder, otherwise its fields come back null and binding fails.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_row_layout, parent, false);

        // Raw density, used only for the 40dp previous and next buttons; every other size goes
        // through uiUtils.dpToPx.
        float px_density = context.getResources().getDisplayMetrics().density;


        //customFont
        int customFontId = context.getResources().getIdentifier("nv_fontAsset","string",context.getPackageName());
        if(customFontId != 0){
            String fontAssetName = context.getString(customFontId);
            if(fontAssetName != null && !fontAssetName.equals("null")  && !fontAssetName.isEmpty()){
                try{
                    // createFromAsset throws when the asset cannot be loaded, so the catch falls
                    // back to the default typeface instead of failing row creation.
                    nv_customFont = Typeface.createFromAsset(context.getAssets(),fontAssetName);
                }catch (Exception e){
                    nv_customFont = Typeface.DEFAULT;
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error2 = "+ e,0);
				}
            }else{
                nv_customFont = Typeface.DEFAULT;
            }
        }else{
            nv_customFont = Typeface.DEFAULT;
        }

        // main Container layout
        LinearLayout mainLayout =  itemLayoutView.findViewById(R.id.row_mainLayout);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setBackgroundColor(Color.TRANSPARENT);
        // This holds 10dp here; the variable is reused below for other sizes.
        int spacingPx = uiUtils.dpToPx(10);
        int smallSpacingPx = uiUtils.dpToPx(1);
        // Horizontal 10dp side padding and 1dp top padding, with no bottom padding, so adjacent
        // rows sit close together vertically.
        mainLayout.setPadding(spacingPx, smallSpacingPx, spacingPx, 0);


        //relative layout for icon to show circular progress bar
        RelativeLayout iconRL = new RelativeLayout(context);
        RelativeLayout.LayoutParams iconRLParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconRL.setLayoutParams(iconRLParams);
        iconRL.setId(R.id.nv_row_iconRL);
        mainLayout.addView(iconRL);

        //ProgressBar
        ProgressBar progressBar = new ProgressBar(this.context, null, android.R.attr.progressBarStyleSmall);
        RelativeLayout.LayoutParams PBParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        PBParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(PBParams);
        progressBar.setId(R.id.nv_progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setMax(100);

        //icon image
        ImageView iconIV = new ImageView(this.context);
        // The icon box uses the stored width and height; FIT_XY stretches any source bitmap to
        // fill it exactly.
        LinearLayout.LayoutParams iconIVParams = new LinearLayout.LayoutParams(nv_icon_width,nv_icon_height);
        iconIV.setLayoutParams(iconIVParams);
        iconIV.setScaleType(ImageView.ScaleType.FIT_XY);
        iconIV.setId(R.id.nv_row_iconIV);
        GradientDrawable iconIVBackground = new GradientDrawable();
        // The 25dp corner radius is more than half of the 46dp side, so the background is drawn as
        // a round shape behind the icon.
        iconIVBackground.setCornerRadius(uiUtils.dpToPx(25));
        iconIVBackground.setStroke(uiUtils.dpToPx(1), Color.TRANSPARENT);
        // The background color comes from an optional color resource. A resolved value of 0 (fully
        // transparent) is treated the same as a missing resource and replaced with the fixed
        // fallback.
        int iconBgColorId = context.getResources().getIdentifier("nv_center_iconBgColor", "color", context.getPackageName());
        if(iconBgColorId != 0){
            int iconBgColor = context.getResources().getColor(iconBgColorId);
            if(iconBgColor != 0){
                iconIVBackground.setColor(iconBgColor);
            }else{
                iconIVBackground.setColor(Color.parseColor("#EBEBEB"));
            }
        }else{
            iconIVBackground.setColor(Color.parseColor("#EBEBEB"));
        }
        iconIV.setBackground(iconIVBackground);


        iconRL.addView(iconIV);
        iconRL.addView(progressBar);
        //main Sub container layout
        LinearLayout mainSubLayout = new LinearLayout(this.context);
        LinearLayout.LayoutParams MSLParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        MSLParams.leftMargin = uiUtils.dpToPx(10);
        mainSubLayout.setLayoutParams(MSLParams);
        mainSubLayout.setOrientation(LinearLayout.VERTICAL);
        mainSubLayout.setId(R.id.nv_row_subMainLL);
        mainLayout.addView(mainSubLayout);

        // Description Layout
        LinearLayout descriptionLayout = new LinearLayout(context);
        LinearLayout.LayoutParams DLparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        descriptionLayout.setLayoutParams(DLparams);
        descriptionLayout.setId(R.id.nv_row_descriptionLL);
        // Border width in dp. A missing resource keeps 3, a negative value is reset to 3, and 0 is
        // allowed and removes both the padding and the stroke.
        int borderwidth = 3;
        int borderwidthId = context.getResources().getIdentifier("nv_center_cardview_borderWidth","integer",context.getPackageName());
        if(borderwidthId != 0){
            borderwidth = context.getResources().getInteger(borderwidthId);
            if (borderwidth < 0){
                borderwidth = 3;
            }
        }
        // The same pixel value pads the description layout and strokes its background at 265, so
        // the content sits just inside the drawn border.
        int borderPx = uiUtils.dpToPx(borderwidth);
        descriptionLayout.setPadding(borderPx, borderPx, borderPx, borderPx);
        descriptionLayout.setOrientation(LinearLayout.VERTICAL);

        // The description layout's fill stays transparent; only its stroke is visible.
        int descrLayoutBgColor = Color.TRANSPARENT;


        GradientDrawable descrlayoutbackground = new GradientDrawable();
        descrlayoutbackground.setColor(descrLayoutBgColor);


        //to draw border around the cardview
        int borderColor = Color.parseColor("#94989F"); // default color
        int borderColorId = context.getResources().getIdentifier("nv_center_cardview_borderColor", "color", context.getPackageName());
        if(borderColorId != 0){
            borderColor = context.getResources().getColor(borderColorId);
        }
        descrlayoutbackground.setStroke(uiUtils.dpToPx(borderwidth),borderColor);
        //rounded corner for descrLayout
        int borderRadiusId = context.getResources().getIdentifier("nv_center_cardview_borderRadius","integer",context.getPackageName());
        // The radius is converted to pixels here and kept in pixels, because the card content
        // background at 315 reuses this same variable. A negative resource value or a missing
        // resource both give 10dp.
        int radius = 10;
        if(borderRadiusId != 0){
            radius = context.getResources().getInteger(borderRadiusId);
            if(radius >= 0){
                radius = uiUtils.dpToPx(radius);
            }else{
                radius = uiUtils.dpToPx(10);
            }
        }else{
            radius = uiUtils.dpToPx(10);
        }
        // Eight floats give x and y radii for the top-left, top-right, bottom-right and
        // bottom-left corners, so equal values round all four corners the same.
        descrlayoutbackground.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius });
        descriptionLayout.setBackgroundDrawable(descrlayoutbackground);
        mainSubLayout.addView(descriptionLayout);

        // cardview

        CardView cardView = new CardView(this.context);
        LinearLayout.LayoutParams parmsCv = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardView.setLayoutParams(parmsCv);

        //space in between cardview and descriptionLayout
        spacingPx = uiUtils.dpToPx(25);
        cardView.setPadding(spacingPx, spacingPx, spacingPx, spacingPx);
        cardView.setId(R.id.nv_row_cardView);

        cardView.setBackgroundColor(Color.TRANSPARENT);
        // Card radius in dp. A missing or negative value gives 9. The same value rounds the bottom
        // corners of both action buttons below, and onBindViewHolder reads the resource again to
        // rebuild those backgrounds.
        int cardViewRadius = 9;
        int cardViewRadiusid = context.getResources().getIdentifier("nv_center_cardview_radius","integer",context.getPackageName());
        if(cardViewRadiusid != 0){
            cardViewRadius = context.getResources().getInteger(cardViewRadiusid);
            if(cardViewRadius < 0){
                cardViewRadius = 9;
            }
        }
        cardView.setRadius(uiUtils.dpToPx(cardViewRadius));
        descriptionLayout.addView(cardView);

        // cardView Layout
        LinearLayout cardViewLayout = new LinearLayout(context);
        LinearLayout.LayoutParams CVParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardViewLayout.setOrientation(LinearLayout.VERTICAL);
        cardViewLayout.setId(R.id.nv_row_cardViewLL);
        cardViewLayout.setLayoutParams(CVParams);
        cardView.addView(cardViewLayout);

        // Reuses the pixel radius from the description border, so the white content area follows
        // the same curve as the outer border.
        GradientDrawable cardviewLLBackground = new GradientDrawable();
        cardviewLLBackground.setCornerRadii(new float[] { radius, radius, radius, radius, radius, radius, radius, radius });
        int contentBgColorid = context.getResources().getIdentifier("nv_center_contentBgColor", "color", context.getPackageName());
        if(contentBgColorid != 0){
            cardviewLLBackground.setColor(context.getResources().getColor(contentBgColorid));
        }else{
            cardviewLLBackground.setColor(Color.WHITE);
        }


        cardViewLayout.setBackgroundDrawable(cardviewLLBackground);

        // Rich media height is half the screen width in pixels; for example, a 1080px-wide screen
        // gives 540px. The rich image, the GIF view and the GIF frame all use this height.
        int richIVheight = (context.getResources().getDisplayMetrics().widthPixels) / 2;

        LinearLayout Container = new LinearLayout(context);
        LinearLayout.LayoutParams conParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Container.setLayoutParams(conParams);
        Container.setBackgroundColor(Color.WHITE);

        // Rich image layout
        RelativeLayout richIVContainer = new RelativeLayout(context);
        RelativeLayout.LayoutParams RLParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        richIVContainer.setLayoutParams(RLParams);
        richIVContainer.setId(R.id.nv_row_richRL);
        cardViewLayout.addView(richIVContainer);

        //ProgressBar
        ProgressBar rPB = new ProgressBar(this.context, null, android.R.attr.progressBarStyleSmall);
        RelativeLayout.LayoutParams rPBParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rPBParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rPB.setLayoutParams(rPBParams);
        rPB.setId(R.id.nv_richImagePB);
        rPB.setVisibility(View.INVISIBLE);
        rPB.setMax(100);

        //ImageView
        ImageView richIconIV = new ImageView(this.context);
        LinearLayout.LayoutParams ricIVparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, richIVheight);
        richIconIV.setLayoutParams(ricIVparams);
        richIconIV.setScaleType(ImageView.ScaleType.FIT_XY);
        richIconIV.setId(R.id.nv_row_richIV);

        richIVContainer.addView(richIconIV);
        richIVContainer.addView(rPB);

        // 40dp converted by hand, with +0.5 so the cast rounds to the nearest pixel; for example,
        // density 2.75 gives 110 + 0.5, which truncates to 110.
        int normalHeight = (int) (40 * px_density + 0.5f);
        //nextbtn
        Button nextBtn = new Button(context);
        nextBtn.setId(R.id.nv_nextBtn);
        // Square button, centered vertically on the right edge of the image. It stays GONE unless
        // a type "6" bind shows it.
        RelativeLayout.LayoutParams nexBtnParams = new RelativeLayout.LayoutParams(normalHeight, normalHeight);
        nexBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
        nexBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nextBtn.setLayoutParams(nexBtnParams);
        nextBtn.setBackgroundResource(R.drawable.nv_next_btn);
        nextBtn.setVisibility(View.GONE);


        //previous button
        Button previousBtn = new Button(context);
        previousBtn.setId(R.id.nv_prevBtn);
        // Mirror of the next button on the left edge, also hidden until a carousel row is bound.
        RelativeLayout.LayoutParams prevBtnParam = new RelativeLayout.LayoutParams(normalHeight,normalHeight);
        prevBtnParam.addRule(RelativeLayout.CENTER_VERTICAL);
        prevBtnParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        previousBtn.setLayoutParams(prevBtnParam);
        previousBtn.setBackgroundResource(R.drawable.nv_previous_btn);
        previousBtn.setVisibility(View.GONE);

        richIVContainer.addView(previousBtn);
        richIVContainer.addView(nextBtn);




        //GIf imageview
        ImageView gifIV = new ImageView(context);
        gifIV.setId(R.id.nv_gifIv);
        ViewGroup.LayoutParams GifIVParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, richIVheight);
        gifIV.setLayoutParams(GifIVParams);
        gifIV.setVisibility(View.GONE);

        //gif click eable layout
        FrameLayout gifEnableLayout = new FrameLayout(context);
        gifEnableLayout.setId(R.id.nv_gifLL);
        FrameLayout.LayoutParams gifEnableLayParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,richIVheight);
        gifEnableLayParam.gravity = Gravity.CENTER;
        gifEnableLayout.setLayoutParams(gifEnableLayParam);
        gifEnableLayout.setVisibility(View.GONE);

        //gif thumbnail
        ImageView gifThumbnailIV = new ImageView(context);
        gifThumbnailIV.setId(R.id.nv_thumbnail);
        // 150 is raw pixels, not dp, so the play icon looks smaller on denser screens.
        FrameLayout.LayoutParams gifThumbParam = new FrameLayout.LayoutParams(150,150);
        gifThumbParam.gravity = Gravity.CENTER;
        gifThumbnailIV.setLayoutParams(gifThumbParam);
        gifThumbnailIV.setBackgroundResource(R.drawable.playgificon);
        // Invisible rather than gone. onBindViewHolder stores this view on the details object, and
        // the GIF tap handler switches it between visible and invisible as playback stops and
        // starts.
        gifThumbnailIV.setVisibility(View.INVISIBLE);
        
        gifEnableLayout.addView(gifIV);
        gifEnableLayout.addView(gifThumbnailIV);
        richIVContainer.addView(gifEnableLayout);
        

        // title
        TextView titleTV = new TextView(this.context);
        LinearLayout.LayoutParams TVParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The spacing variables are reassigned here. The title gets a 5dp top margin, 15dp side
        // padding and 5dp bottom padding, and innerPaddingPx (15dp) is reused by the message,
        // summary and coupon views.
        spacingPx = uiUtils.dpToPx(5);
        TVParams.topMargin = spacingPx;
        titleTV.setLayoutParams(TVParams);
        titleTV.setId(R.id.nv_row_titleTV);
        spacingPx = uiUtils.dpToPx(15);
        smallSpacingPx = uiUtils.dpToPx(5);
        int innerPaddingPx = uiUtils.dpToPx(15);
        titleTV.setPadding(spacingPx, 0, spacingPx, smallSpacingPx);

        // Boxed Integer; the comparison with 0 unboxes it, so it works like the int checks
        // elsewhere.
        Integer titleColor = context.getResources().getIdentifier("nv_center_push_titleColor","color",context.getPackageName());
        if(titleColor != 0){
            titleTV.setTextColor(context.getResources().getColor(titleColor));
        }else{
            titleTV.setTextColor(Color.parseColor("#696E79"));
        }

        // Passes the style resource name with bold as the fallback style, so the title is bold
        // unless the host app overrides it.
        titleTV.setTypeface(nv_customFont,uiUtils.getTextStyle("nv_center_TitleTextStyle", Typeface.BOLD));

        Integer titlefontSize = context.getResources().getIdentifier("nvCenterTitleFontSize","integer",context.getPackageName());
        if(titlefontSize != 0){
            // TextView.setTextSize with one argument is in scaled pixels, so the integer resource
            // is read as an sp size; 18sp is used when the resource is missing.
            titleTV.setTextSize(context.getResources().getInteger(titlefontSize));
        }else{
            titleTV.setTextSize(18f);
        }
        cardViewLayout.addView(titleTV);



        // Message
        TextView messageTV = new TextView(this.context);
        LinearLayout.LayoutParams MSGParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageTV.setLayoutParams(MSGParams);
        messageTV.setId(R.id.nv_row_msgTV);
        // Starts empty; onBindViewHolder sets the text, and hides and shrinks this view when the
        // message is missing.
        messageTV.setText("");
        messageTV.setPadding(innerPaddingPx, 0, innerPaddingPx, smallSpacingPx);
        messageTV.setTypeface(nv_customFont,uiUtils.getTextStyle("nv_center_push_MsgStyle",Typeface.NORMAL));

        Integer msgColorId = context.getResources().getIdentifier("nv_center_push_messageColor", "color",context.getPackageName());
        if(msgColorId != 0){
            messageTV.setTextColor(context.getResources().getColor(msgColorId));
        }else{
            messageTV.setTextColor(Color.parseColor("#B4B4B4"));
        }

        int msgFontSizeid = context.getResources().getIdentifier("nvCenter_push_Message_fontSize","integer",context.getPackageName());
        if(msgFontSizeid != 0){
            messageTV.setTextSize(context.getResources().getInteger(msgFontSizeid));
        }else{
            // Default message size of 18sp, the same as the title, used when the host app supplies
            // no size resource.
            messageTV.setTextSize(18);
        }

        cardViewLayout.addView(messageTV);


        //summary
        TextView summaryTV = new TextView(context);
        LinearLayout.LayoutParams summaryTVParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        summaryTV.setLayoutParams(summaryTVParams);
        summaryTV.setId(R.id.nv_row_summaryTV);
        summaryTV.setText("");
        summaryTV.setPadding(innerPaddingPx, 0, innerPaddingPx, smallSpacingPx);
        summaryTV.setTypeface(nv_customFont,uiUtils.getTextStyle("nv_center_push_SummaryStyle",Typeface.NORMAL));

        Integer summaryColor = context.getResources().getIdentifier("nv_center_pushSummaryColor", "color",context.getPackageName());
        if(summaryColor != 0){
            summaryTV.setTextColor(context.getResources().getColor(summaryColor));
        }else{
            summaryTV.setTextColor(Color.parseColor("#B4B4B4"));
        }

        Integer summaryTextSize = context.getResources().getIdentifier("nvCenterSummaryFontSize","integer",context.getPackageName());
        if(summaryTextSize != 0){
            summaryTV.setTextSize(context.getResources().getInteger(summaryTextSize));
        }else{
            // Summary text defaults to 14sp, smaller than the title and message.
            summaryTV.setTextSize(14f);
        }
        cardViewLayout.addView(summaryTV);

        //coupon code
        TextView couponCodeTextView = new TextView(context);
        LinearLayout.LayoutParams couponParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        couponCodeTextView.setLayoutParams(couponParams);
        couponCodeTextView.setId(R.id.nv_row_couponTV);
        couponCodeTextView.setText("");
        couponCodeTextView.setPadding(innerPaddingPx, 0, innerPaddingPx, smallSpacingPx);
        int couponColor = context.getResources().getIdentifier("nv_center_coupon_codeColor", "color",context.getPackageName());
        if(couponColor != 0){
            couponCodeTextView.setTextColor(context.getResources().getColor(couponColor));
        }else{
            couponCodeTextView.setTextColor(Color.parseColor("#000000"));
        }
        // A null family with BOLD gives the default bold face, so the coupon line ignores the
        // custom font chosen above.
        couponCodeTextView.setTypeface(null, Typeface.BOLD);
        cardViewLayout.addView(couponCodeTextView);

        //Line
        View viewLine = new View(context);
        // A 1dp rule above the action buttons. Binding shows or hides it together with the button
        // container, through the holder's actionViewDivider field.
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, uiUtils.dpToPx(1));
        viewLine.setLayoutParams(lineParams);
        viewLine.setId(R.id.nv_row_line);
        int lineColor = context.getResources().getIdentifier("nv_center_lineAboveCTAColor", "color",context.getPackageName());
        if(lineColor != 0){
            viewLine.setBackgroundColor(context.getResources().getColor(lineColor));
        }else{
            viewLine.setBackgroundColor(Color.GRAY);
        }
        cardViewLayout.addView(viewLine);

        //action button container
        LinearLayout actionBtnContainer = new LinearLayout(context);
        LinearLayout.LayoutParams ABCParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionBtnContainer.setLayoutParams(ABCParams);
        actionBtnContainer.setId(R.id.nv_row_actionBtnMainLL);
        actionBtnContainer.setGravity(Gravity.CENTER);
        // Weights add up to the sum of 2: 0.9975 for each button plus 0.005 for the divider. Each
        // button therefore gets 49.875% of the width and the divider 0.25%.
        actionBtnContainer.setWeightSum(2f);
        cardViewLayout.addView(actionBtnContainer);

        LinearLayout firstActionBtn = new LinearLayout(context);
        LinearLayout.LayoutParams FABParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,0.9975f);
        firstActionBtn.setLayoutParams(FABParams);
        firstActionBtn.setId(R.id.nv_row_btnLL1);
        firstActionBtn.setOrientation(LinearLayout.HORIZONTAL);
        firstActionBtn.setGravity(Gravity.CENTER);
        innerPaddingPx = uiUtils.dpToPx(8);
        firstActionBtn.setPadding(innerPaddingPx, innerPaddingPx, innerPaddingPx, innerPaddingPx);
        
        GradientDrawable background = new GradientDrawable();
        // Only indices 4 to 7 are non-zero, which are the bottom-right and bottom-left corners, so
        // the button's square top meets the line above while its bottom follows the card's rounded
        // corners.
        background.setCornerRadii(new float[] {0, 0, 0, 0, uiUtils.dpToPx(cardViewRadius), uiUtils.dpToPx(cardViewRadius), uiUtils.dpToPx(cardViewRadius), uiUtils.dpToPx(cardViewRadius) });

        int firstBgColor = context.getResources().getIdentifier("nv_center_cta_firstBgColor", "color", context.getPackageName());
        if(firstBgColor != 0){
            background.setColor(context.getResources().getColor(firstBgColor));
        }else{
            background.setColor(Color.parseColor("#ffffff"));
        }

        firstActionBtn.setBackground(background);


        actionBtnContainer.addView(firstActionBtn);

        // Button icon size in raw pixels. Any value under 45, including 0, is reset to 50, so host
        // apps cannot make icons smaller than 45px.
        int iconSize = 50;
        int iconSizeId = context.getResources().getIdentifier("nv_center_cta_BtnIconSize", "integer",context.getPackageName());
        if(iconSizeId != 0){
            iconSize = context.getResources().getInteger(iconSizeId);
            if(iconSize == 0 || iconSize < 45){
                iconSize = 50;
            }
        }

        ImageView btnIV = new ImageView(context);
        LinearLayout.LayoutParams btnIVparams = new LinearLayout.LayoutParams(iconSize,iconSize);
        btnIV.setLayoutParams(btnIVparams);
        btnIV.setId(R.id.nv_row_btnIV1);
        // Padding in raw pixels, not dp.
        btnIV.setPadding(10, 2, 10, 5);
        // Hidden until binding finds a drawable named by the entry's btnResourceOne.
        btnIV.setVisibility(View.GONE);
        int iconTintColor = context.getResources().getIdentifier("nv_center_cta_first_IconTintColor", "color",context.getPackageName());
        if(iconTintColor != 0){
            // Tint is applied only when the host app defines a color; otherwise the drawable keeps
            // its own colors.
            btnIV.setColorFilter(context.getResources().getColor(iconTintColor));
        }
        
        firstActionBtn.addView(btnIV);

        //action button textview
        TextView actionBtnTV_1 = new TextView(context);
        LinearLayout.LayoutParams ABTV_1Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionBtnTV_1.setLayoutParams(ABTV_1Params);
        actionBtnTV_1.setText("");
        actionBtnTV_1.setId(R.id.nv_row_abTV1);
        actionBtnTV_1.setTypeface(nv_customFont,uiUtils.getTextStyle("nv_center_push_ctaStyle", Typeface.NORMAL));

        // CTA text size in sp. Only a value of exactly 0 is replaced with 12, so negative values
        // pass through unchanged.
        Integer ctaTextSize = 12;
        int ctaTextSizeId = context.getResources().getIdentifier("nv_center_cta_TextFontSize", "integer",context.getPackageName());
        if(ctaTextSizeId != 0){
            ctaTextSize = context.getResources().getInteger(ctaTextSizeId);
            if(ctaTextSize == 0){
                ctaTextSize = 12;
            }
        }
        actionBtnTV_1.setTextSize(ctaTextSize);
        Integer ctaFirstClrId = context.getResources().getIdentifier("nv_center_cta_first", "color",context.getPackageName());
        if(ctaFirstClrId != 0){
            actionBtnTV_1.setTextColor(context.getResources().getColor(ctaFirstClrId));
        }else{
            actionBtnTV_1.setTextColor(Color.parseColor("#696E79"));
        }

        actionBtnTV_1.setPadding(0, 2, 10, 5);

        
        firstActionBtn.addView(actionBtnTV_1);


        //divider in middle
        LinearLayout divider  = new LinearLayout(context);
        // A zero-width, full-height strip between the two buttons. Binding hides it through the
        // holder's midView when only the second button shows.
        LinearLayout.LayoutParams DParams = new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.MATCH_PARENT,0.0050f);
        divider.setLayoutParams(DParams);
        divider.setId(R.id.nv_row_actionBtnDivider);

        int dividerColor = context.getResources().getIdentifier("nv_center_cta_BtnDividerColor", "color",context.getPackageName());
        if(dividerColor != 0){
            divider.setBackgroundColor(context.getResources().getColor(dividerColor));
        }else{
            int grey = Color.parseColor("#696E79");
            divider.setBackgroundColor(grey);
        }


        actionBtnContainer.addView(divider);

        //2nd Action button
        LinearLayout secondActionBtn = new LinearLayout(context);
        LinearLayout.LayoutParams SABParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.9975f);
        secondActionBtn.setLayoutParams(SABParams);
        secondActionBtn.setId(R.id.nv_row_btnLL2);
        secondActionBtn.setOrientation(LinearLayout.HORIZONTAL);
        secondActionBtn.setGravity(Gravity.CENTER);
        innerPaddingPx = uiUtils.dpToPx(8);
        secondActionBtn.setPadding(innerPaddingPx, innerPaddingPx, innerPaddingPx, innerPaddingPx);
        // The second button is added after the divider, so the child order is first button,
        // divider, second button.
        actionBtnContainer.addView(secondActionBtn);

        //adding border radius to secondActionBtn
        GradientDrawable btn_2_background = new GradientDrawable();
        // Same bottom-only rounding as the first button, so a row with two buttons has one rounded
        // corner on each outer side.
        btn_2_background.setCornerRadii(new float[] {0, 0, 0, 0, uiUtils.dpToPx(cardViewRadius), uiUtils.dpToPx(cardViewRadius), uiUtils.dpToPx(cardViewRadius), uiUtils.dpToPx(cardViewRadius) });
        int secondBgColor = context.getResources().getIdentifier("nv_center_cta_secondBgColor", "color", context.getPackageName());
        if(secondBgColor != 0){
            btn_2_background.setColor(context.getResources().getColor(secondBgColor));
        }else{
            btn_2_background.setColor(Color.parseColor("#ffffff"));
        }

        secondActionBtn.setBackground(btn_2_background);


        ImageView btn2IV = new ImageView(context);
        LinearLayout.LayoutParams btn2IVparams = new LinearLayout.LayoutParams(iconSize,iconSize);
        btn2IV.setLayoutParams(btn2IVparams);
        btn2IV.setId(R.id.nv_row_btnIV2);
        btn2IV.setPadding(10, 2, 10, 5);
        btn2IV.setVisibility(View.GONE);
        int iconTintColor_2 = context.getResources().getIdentifier("nv_center_cta_second_IconTintColor", "color",context.getPackageName());
        if(iconTintColor_2 != 0){
            btn2IV.setColorFilter(context.getResources().getColor(iconTintColor_2));
        }

        secondActionBtn.addView(btn2IV);

        TextView actionBtnTV_2 = new TextView(context);
        LinearLayout.LayoutParams ABTV_2Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionBtnTV_2.setLayoutParams(ABTV_2Params);
        actionBtnTV_2.setText("");
        actionBtnTV_2.setTypeface(nv_customFont,uiUtils.getTextStyle("nv_center_push_ctaStyle", Typeface.NORMAL));
        Integer ctaSecondColor = context.getResources().getIdentifier("nv_center_cta_second", "color",context.getPackageName());
        if(ctaSecondColor != 0){
            actionBtnTV_2.setTextColor(context.getResources().getColor(ctaSecondColor));
        }else{
            actionBtnTV_2.setTextColor(Color.parseColor("#696E79"));
        }
        actionBtnTV_2.setId(R.id.nv_row_abTV2);
        actionBtnTV_2.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        actionBtnTV_2.setPadding(0, 2, 10, 5);
        secondActionBtn.addView(actionBtnTV_2);

        // Sits under the description block, outside the card, so the date appears below the
        // bordered area and aligned right.
        RelativeLayout timeRl = new RelativeLayout(context);
        RelativeLayout.LayoutParams RLayoutParms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        spacingPx = uiUtils.dpToPx(5);
        RLayoutParms.topMargin = spacingPx;
        timeRl.setLayoutParams(RLayoutParms);
        timeRl.setGravity(Gravity.RIGHT);
        timeRl.setId(R.id.nv_row_timeRL);
        mainSubLayout.addView(timeRl);

        //date
        TextView dateTextview = new TextView(this.context);
        RelativeLayout.LayoutParams DTVParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dateTextview.setLayoutParams(DTVParams);
        dateTextview.setText("");
        // Color looked up by resource name through UIUtils, with the given hex value as the
        // fallback.
        dateTextview.setTextColor(uiUtils.getColor("nvCenterTimeColor", "#94989F"));

        Integer dateTextFontSize = context.getResources().getIdentifier("nvCenterTimeFontSize","integer",context.getPackageName());
        if(dateTextFontSize != 0){
            dateTextview.setTextSize(context.getResources().getInteger(dateTextFontSize));
        }else{
            dateTextview.setTextSize(14f);
        }
        dateTextview.setTypeface(nv_customFont,uiUtils.getTextStyle("nv_center_push_DateStyle",Typeface.NORMAL));
        dateTextview.setId(R.id.nv_row_timeTV);
        // 15dp side padding and 9dp bottom padding; the bottom gap separates this row from the
        // next one.
        spacingPx = uiUtils.dpToPx(15);
        int dateBottomPaddingPx = uiUtils.dpToPx(9);
        dateTextview.setPadding(spacingPx, 0, spacingPx, dateBottomPaddingPx);
        timeRl.addView(dateTextview);

        // The holder's constructor looks up the views by the ids set above.
        return new MyViewHolder(itemLayoutView);


    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Bridges the framework's generic signature to the typed overload below by casting the
        // holder.
        onBindViewHolder((MyViewHolder) holder, position);
    }

    /**
     * Binding mutates the details object as it runs: it sets view references, button visibility
     * flags and cached bitmaps on it, so later binds of the same entry start from that state.
     */
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // Entries must be NotificationsListDetails, or this cast throws.
        NotificationsListDetails details = (NotificationsListDetails) notificationList.get(position);

        holder.notificationDetails = details;
        // The details object keeps references to this holder's thumbnail and GIF view, so code
        // that only has the list entry, such as the GIF tap handler and the download tasks, can
        // reach the current views.
        details.thumbnail = holder.thumbnail;
        details.gifImageView = holder.gifIV;


        // Each bind replaces the static listener with a new instance. The instance uses the
        // position it is given when called, not the position being bound, so only the last one
        // matters.
        this.removeNotifListener(new OnRemoveNotificationListener() {
            @Override
            public void removeNotification(int position) {

                JSONArray notificationJsonArray = new JSONArray();
                JSONObject object = new JSONObject();
                Calendar cal = Calendar.getInstance();
                // Locale.ENGLISH keeps the digits and separators of the stored time the same on
                // every device locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                String removedTime = dateFormat.format(cal.getTime());
                // The nid is read before the entry is removed from the list below.
                String idToStore = ((NotificationsListDetails)notificationList.get(position)).nid;
                try {
                    // The new record is placed first and older records are appended after it, so
                    // the stored array runs newest first; for example, stored [A, B] becomes [new,
                    // A, B].
                    object.put("nv_stored_nid", idToStore);
                    object.put("nv_stored_time", removedTime);
                    notificationJsonArray.put(object);
                }catch (JSONException e){

                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error3 = "+ e,0);
                }

                SharedPreferences prefs = getSharedPrefs(context);
                String existingString = prefs.getString("nv_removed_notifications", null);
                //append the existingString with new String
                if (existingString != null && !existingString.isEmpty()) {
                    try {
                        // If the stored text is not a valid JSON array, the error is logged and
                        // the new array is saved anyway, replacing whatever was stored before.
                        JSONArray existingJsonArray = new JSONArray(existingString);
                        for (int i = 0; i < existingJsonArray.length(); i++) {
                            notificationJsonArray.put(existingJsonArray.getJSONObject(i));
                        }
                    } catch (JSONException e) {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error4 = "+ e,0);
					}
                }

                SharedPreferences.Editor editor = getSharedPrefs(context).edit();
                editor.putString("nv_removed_notifications", notificationJsonArray.toString() );
                // apply queues the write to disk and returns without waiting for it.
                editor.apply();
                // Removing shifts every later entry down one position. The notify calls that
                // follow tell the RecyclerView, and notifyDataSetChanged rebinds all rows, which
                // also replaces this listener.
                notificationList.remove(position);
                NotificationRV_CustomAdapter.this.recyclerView.getAdapter().notifyItemRemoved(position);
                NotificationRV_CustomAdapter.this.recyclerView.getAdapter().notifyItemChanged(position);
                NotificationRV_CustomAdapter.this.recyclerView.getAdapter().notifyDataSetChanged();

                NVLogger.nv_log(NVLogger.LogLevel.INFO,TAG,"NC-Adapter List Size = "+notificationList.size(),2);
                // An empty list triggers the static empty-state callback on the activity and on
                // each of the three filtered fragments.
                if(notificationList.size() == 0){
                    NotificationsListActivity.ShowEmptyNCCallback();
                }

                if(notificationList.size() == 0) {
                    NVFilteredFragment1.ShowEmptyNCCallback();
                    NVFilteredFragment2.ShowEmptyNCCallback();
                    NVFilteredFragment3.ShowEmptyNCCallback();
                }

            }
        });

        // Stores the holder on the row container so the adapter-wide onClick can recover this
        // row's details.
        holder.mainLL.setTag(holder);
        holder.mainLL.setOnClickListener(this);

        //coupon code button
        int couponResourceId = context.getResources().getIdentifier("coupon_code","string",context.getPackageName());
        String couponCode = "Coupon Code :     ";
        if(couponResourceId != 0){
            couponCode = (context.getResources().getString(couponResourceId));
            if(couponCode.isEmpty() || couponCode.equals(null)){
                couponCode = "Coupon Code :     ";
            }
        }
        // Html.fromHtml renders the font tag, so only the code part (actionExtra) takes the tag's
        // color and the label keeps the view's own color.
        final String couponCodeString = couponCode + "<font color='#FFA500'>  "+ holder.notificationDetails.actionExtra +"</font>";
        holder.couponCodeTV.setText(Html.fromHtml(couponCodeString));

        // Shown or hidden from the entry's couponCodeVisibility, set outside this file.
        holder.couponCodeTV.setVisibility(holder.notificationDetails.couponCodeVisibility);
        holder.couponCodeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copy code to clipboard
                // and react accordingly
                if(holder.couponCodeTV.getVisibility() == View.VISIBLE) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the raw actionExtra value, not the label or the HTML markup.
                    ClipData clip = ClipData.newPlainText("label", holder.notificationDetails.actionExtra);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, R.string.coupon_code_copied, Toast.LENGTH_LONG).show();
                }
            }
        });

        holder.messageTV.setText(holder.notificationDetails.message);
		holder.titleTV.setText(holder.notificationDetails.title);
        holder.dateTV.setText(holder.notificationDetails.date);
        holder.summaryTV.setText(holder.notificationDetails.summary);
        holder.summaryTV.setVisibility(holder.notificationDetails.summaryVisibility);
        holder.richIV.setVisibility(holder.notificationDetails.richVisibility);
        holder.richImageRL.setVisibility(holder.notificationDetails.richVisibility);


        // A message that is null text, the literal "null" or empty is hidden and given a 0x0 size,
        // so it takes no space in the card.
        if(holder.notificationDetails.message.equals(null) || holder.notificationDetails.message.equals("null") || holder.notificationDetails.message.isEmpty()){
            holder.messageTV.setVisibility(View.GONE);
            holder.messageTV.setLayoutParams(new LinearLayout.LayoutParams(0,0));
        }

        //set button 1
        try {
            // btnResourceOne names a drawable. A non-zero resource id shows it in the button, and
            // any lookup error is logged without stopping the bind.
            int btnImageIndex = uiUtils.checkForDrawableResource(((NotificationsListDetails) notificationList.get(position)).btnResourceOne);
            if (btnImageIndex != 0) {
                holder.firstBtnIV.setImageResource(btnImageIndex);
                holder.firstBtnIV.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error5 = "+ e,0);
        }

        //setButton 2
        try {
            int btnImageIndex = uiUtils.checkForDrawableResource(((NotificationsListDetails)notificationList.get(position)).btnResourceTwo);
            if(btnImageIndex != 0) {
                holder.secondBtnIV.setImageResource(btnImageIndex);
                holder.secondBtnIV.setVisibility(View.VISIBLE);
            }
        }catch(Exception e){
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error6 = "+ e,0);
        }

        // A button whose target is "5" is hidden by writing GONE into the details object, so this
        // setting persists for later binds of the same entry.
        if(holder.notificationDetails.btnTargetOne.equals("5")){
            holder.notificationDetails.actionOneVisibility = View.GONE;
        }

        if(holder.notificationDetails.btnTargetTwo.equals("5")){
            holder.notificationDetails.actionTwoVisibility = View.GONE;
        }


        //actionLL visibility
        holder.actionLL.setVisibility(holder.notificationDetails.actionViewVisibility);
        holder.actionViewDivider.setVisibility(holder.notificationDetails.actionViewVisibility);

        // When the second target is "5" and the first button is already hidden, the whole action
        // area and its top line collapse to nothing. For example, targets "5" and "5" hide both
        // buttons above and end up here.
        if(holder.notificationDetails.btnTargetTwo.equals("5")){
            if(holder.notificationDetails.actionOneVisibility == View.GONE) {
                holder.notificationDetails.actionTwoVisibility = View.GONE;
                holder.actionViewDivider.setVisibility(View.GONE);
                holder.actionLL.setVisibility(View.GONE);
                holder.actionLL.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

            }
        }

        // Mirror of the check above for the first target, covering a first target of "5" when the
        // second button is already hidden.
        if(holder.notificationDetails.btnTargetOne.equals("5")){
            if(holder.notificationDetails.actionTwoVisibility == View.GONE) {
                holder.notificationDetails.actionOneVisibility = View.GONE;
                holder.actionViewDivider.setVisibility(View.GONE);
                holder.actionLL.setVisibility(View.GONE);
                holder.actionLL.setLayoutParams(new LinearLayout.LayoutParams(0, 0));

            }

        }

        // A weight of 2.0 equals the container's whole weight sum, so a lone button spans the full
        // width.
        LinearLayout.LayoutParams btnLLParams =  new  LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 2.0f);
        // Reads the card radius resource again with the same default of 9, because the dp value
        // from row creation is not kept on the holder.
        float value = 9;
        int cardViewradiusId = context.getResources().getIdentifier("nv_center_cardview_radius","integer",context.getPackageName());
        if(cardViewradiusId != 0){
            value = context.getResources().getInteger(cardViewradiusId);
            if(value < 0){
                value = 9;
            }
        }

        // Only the first button shows: it takes the full width, and the second is hidden and
        // shrunk to 0x0. Its background is rebuilt with the same bottom-only rounding.
        if(holder.notificationDetails.actionOneVisibility == View.VISIBLE && holder.notificationDetails.actionTwoVisibility == View.GONE){

            holder.firstBtnLL.setLayoutParams(btnLLParams);
            holder.firstBtnLL.setVisibility(View.VISIBLE);
            holder.secBtnLL.setVisibility(View.GONE);
            holder.secBtnLL.setLayoutParams(new LinearLayout.LayoutParams(0,0));

            GradientDrawable background = new GradientDrawable();
            background.setCornerRadii(new float[] {0, 0, 0, 0, uiUtils.dpToPx(value), uiUtils.dpToPx(value), uiUtils.dpToPx(value), uiUtils.dpToPx(value) });

            int firstBgColor = context.getResources().getIdentifier("nv_center_cta_firstBgColor", "color", context.getPackageName());
            if(firstBgColor != 0){
                background.setColor(context.getResources().getColor(firstBgColor));
            }else{
                background.setColor(Color.parseColor("#ffffff"));
            }
            holder.firstBtnLL.setBackground(background);
        }

        // Only the second button shows: the divider is hidden, the second button spans the width,
        // and the first is hidden and shrunk.
        if(holder.notificationDetails.actionTwoVisibility == View.VISIBLE && holder.notificationDetails.actionOneVisibility == View.GONE){
            holder.midView.setVisibility(View.GONE);
            holder.secBtnLL.setLayoutParams(btnLLParams);
            holder.secBtnLL.setVisibility(View.VISIBLE);
            holder.firstBtnLL.setVisibility(View.GONE);
            holder.firstBtnLL.setLayoutParams(new LinearLayout.LayoutParams(0,0));

            GradientDrawable background = new GradientDrawable();
            background.setCornerRadii(new float[] {0, 0, 0, 0, uiUtils.dpToPx(value), uiUtils.dpToPx(value), uiUtils.dpToPx(value), uiUtils.dpToPx(value) });
            Integer secondBtnBgColorId2 = context.getResources().getIdentifier("nv_center_cta_secondBgColor", "color", context.getPackageName());
            if(secondBtnBgColorId2 != 0){
                background.setColor(context.getResources().getColor(secondBtnBgColorId2));
            }else{
                background.setColor(Color.parseColor("#ffffff"));
            }

            holder.secBtnLL.setBackground(background);
        }

        // Both buttons show: only visibility is restored here, so the two keep the weights they
        // were given at creation.
        if(holder.notificationDetails.actionTwoVisibility == View.VISIBLE && holder.notificationDetails.actionOneVisibility == View.VISIBLE){
            holder.midView.setVisibility(View.VISIBLE);
            holder.secBtnLL.setVisibility(View.VISIBLE);
            holder.firstBtnLL.setVisibility(View.VISIBLE);
        }

        //Slider type showing previous and next button
        if(holder.notificationDetails.type.equals("3")){
            if( holder.notificationDetails.btnTitleOne != null && !holder.notificationDetails.btnTitleOne.isEmpty() ){
                holder.actionBtnTV_1.setText(holder.notificationDetails.btnTitleOne);
            }else{
                holder.actionBtnTV_1.setText("Previous");
            }

        }else{
            if( holder.notificationDetails.btnTitleOne != null && !holder.notificationDetails.btnTitleOne.isEmpty()){
                holder.actionBtnTV_1.setText(holder.notificationDetails.btnTitleOne);
            }
        }

        // Sends btnUrlOne and btnTargetOne with click type "1". For a slider row whose slides are
        // already cached, this listener is replaced further down by the slide-back handler.
        holder.firstBtnLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    Intent intent = new Intent(context, NVClickHandler.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    intent.putExtra("activityToLaunch", holder.notificationDetails.btnUrlOne);
                    intent.putExtra("actionParamsArray", holder.notificationDetails.actionParams.toString());
                    intent.putExtra("type",holder.notificationDetails.type);
                    intent.putExtra("actionExtra",holder.notificationDetails.actionExtra);
                    intent.putExtra("nid",holder.notificationDetails.nid);
                    intent.putExtra("sid",holder.notificationDetails.nid);

                    // ---new data passing for stats
                    intent.putExtra("isFromNC", true);
                    intent.putExtra("sourceOfClick", "source-center");
                    intent.putExtra("clickType", "1");
                    intent.putExtra("callToAction", "1");
                    intent.putExtra("tag",holder.notificationDetails.tag);
                    intent.putExtra("target", holder.notificationDetails.btnTargetOne);
                    intent.putExtra("url", holder.notificationDetails.btnUrlOne);
                    intent.putExtra("statsType","inbox_click");

                    try{
                        context.startActivity(intent);
                    }catch (Exception e){
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error01 = "+ e,1);
					}

                    // The decision to close the list reads the row's target field, not
                    // btnTargetOne, together with the activity's dismiss flag.
                    if(holder.notificationDetails.target.equals("0")){
                        if(listActivity.dismiss == 1){
                            listActivity.finish();
                        }
                    }
                }catch (Exception e){
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error1 = "+ e,1);
				}
            }
        });

        //Slider type showing previous and next button
        if(holder.notificationDetails.type.equals("3")){
            if( holder.notificationDetails.btnTitleTwo != null && !holder.notificationDetails.btnTitleTwo.isEmpty() ){
                holder.actionBtnTV_2.setText(holder.notificationDetails.btnTitleTwo);
            }else{
                holder.actionBtnTV_2.setText("Next");
            }

        }else{
            if( holder.notificationDetails.btnTitleTwo != null && !holder.notificationDetails.btnTitleTwo.isEmpty()){
                holder.actionBtnTV_2.setText(holder.notificationDetails.btnTitleTwo);
            }
        }

        // Sends btnUrlTwo and btnTargetTwo with click type "2". For a cached slider row it is
        // replaced by the slide-forward handler further down.
        holder.secBtnLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    Intent intent = new Intent(context, NVClickHandler.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    intent.putExtra("activityToLaunch", holder.notificationDetails.btnUrlTwo);
                    intent.putExtra("actionParamsArray", holder.notificationDetails.actionParams.toString());
                    intent.putExtra("type",holder.notificationDetails.type);
                    intent.putExtra("actionExtra",holder.notificationDetails.actionExtra);
                    intent.putExtra("nid",holder.notificationDetails.nid);
                    intent.putExtra("sid",holder.notificationDetails.nid);
                    // ---new data passing for stats
                    intent.putExtra("isFromNC", true);
                    intent.putExtra("sourceOfClick", "source-center");
                    intent.putExtra("clickType", "2");
                    intent.putExtra("callToAction", "2");
                    intent.putExtra("tag",holder.notificationDetails.tag);
                    intent.putExtra("target", holder.notificationDetails.btnTargetTwo);
                    intent.putExtra("url", holder.notificationDetails.btnUrlTwo);
                    intent.putExtra("statsType","inbox_click");

                    try{
                        context.startActivity(intent);
                    }catch (Exception e){
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error01 = "+ e,1);
                    }

                    if(holder.notificationDetails.target.equals("0")){
                        if(listActivity.dismiss == 1){
                            listActivity.finish();
                        }
                    }
                }catch (Exception e){
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error1 = "+ e,1);
                }
            }
        });

        // A cached icon bitmap skips every lookup. Otherwise the icon string decides between a
        // download and the app's own launcher icon.
        if(holder.notificationDetails.iconBitmap == null) {

            // A missing icon value collapses the spinner to 0x0 and draws the app icon in its
            // place.
            if(holder.notificationDetails.icon == null || holder.notificationDetails.icon.equals("null") || holder.notificationDetails.icon.isEmpty()){
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.progressBar.setLayoutParams(new RelativeLayout.LayoutParams(0,0));
                nv_appIcon = uiUtils.getAppIcon(context.getPackageManager(),context.getPackageName());
                holder.iconIV.setImageBitmap(getRoundedShape(nv_appIcon, nv_icon_width,nv_icon_height));
                holder.notificationDetails.iconBitmap = nv_appIcon;
            }else{

                // Only icon strings ending in .jpg, .jpeg or .png are downloaded; anything else
                // falls back to the app icon. The check is case-sensitive, so ".PNG" counts as
                // anything else.
                if(holder.notificationDetails.icon.endsWith(".jpg") || holder.notificationDetails.icon.endsWith(".jpeg") || holder.notificationDetails.icon.endsWith(".png")) {
                    // THREAD_POOL_EXECUTOR lets several row downloads run at once instead of
                    // queuing on AsyncTask's default serial executor.
                    new ImageAsync(holder.iconIV, position, holder.notificationDetails.icon, holder.notificationDetails, holder.progressBar).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder.notificationDetails.icon);
                }else{
                    nv_appIcon = uiUtils.getAppIcon(context.getPackageManager(),context.getPackageName());
                    holder.iconIV.setImageBitmap(getRoundedShape(nv_appIcon, nv_icon_width,nv_icon_height));
                    holder.notificationDetails.iconBitmap = nv_appIcon;
                }
            }

            if(holder.notificationDetails.icon != null && (holder.notificationDetails.icon.endsWith(".jpg") || holder.notificationDetails.icon.endsWith(".jpeg") || holder.notificationDetails.icon.endsWith(".png"))) {
				new ImageAsync(holder.iconIV, position, holder.notificationDetails.icon, holder.notificationDetails, holder.progressBar).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder.notificationDetails.icon);
            }else{
                nv_appIcon = uiUtils.getAppIcon(context.getPackageManager(),context.getPackageName());
                holder.iconIV.setImageBitmap(getRoundedShape(nv_appIcon, nv_icon_width,nv_icon_height));
                holder.notificationDetails.iconBitmap = nv_appIcon;
            }
        }else{
            // The cached bitmap is the original download, so it is made round again on every bind.
            holder.iconIV.setImageBitmap(getRoundedShape(holder.notificationDetails.iconBitmap, nv_icon_width,nv_icon_height));
        }

        // Type "2" shows one large image from bigUrl and hides the carousel and GIF controls. The
        // first successful download is cached in bigBitmap.
        if ((holder.notificationDetails !=null) && !holder.notificationDetails.type.isEmpty() && holder.notificationDetails.type.equals("2")) {
            holder.nextBtn.setVisibility(View.GONE);
            holder.previousBtn.setVisibility(View.GONE);
            holder.gifIV.setVisibility(View.GONE);
            holder.gifLL.setVisibility(View.GONE);
            holder.thumbnail.setVisibility(View.GONE);


            if (holder.notificationDetails.bigBitmap == null) {
                // processFinish is called from the task's onPostExecute, so it runs on the UI
                // thread and can touch the holder's views directly.
                RichBitmapImageTask richImageAsync = new RichBitmapImageTask(new BitmapAsyncResponse() {
                    @Override
                    public void processFinish(Bitmap output) {

                        // A failed download hides both the image and its container, so no empty
                        // box is left in the card.
                        if (output != null) {

                            TopRoundCornerBitmap trcb = new TopRoundCornerBitmap(context);
                            holder.richIV.setImageBitmap(trcb.getRoundedTopCornersBitmap(output));
                            // The unrounded download is cached; the rounded version is made again
                            // from it on each bind.
                            holder.notificationDetails.bigBitmap = output;
                        } else {
                            holder.richIV.setVisibility(View.GONE);
                            holder.richImageRL.setVisibility(View.GONE);

                        }
                    }
                }, holder.richImagePB);
                richImageAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder.notificationDetails.bigUrl);
            } else {
                TopRoundCornerBitmap trcb = new TopRoundCornerBitmap(this.context);
                holder.richIV.setImageBitmap(trcb.getRoundedTopCornersBitmap(holder.notificationDetails.bigBitmap));
            }
        }else if ((holder.notificationDetails !=null) && !holder.notificationDetails.type.isEmpty() && holder.notificationDetails.type.equals("5")) {

            holder.richIV.setVisibility(View.GONE);
            holder.nextBtn.setVisibility(View.GONE);
            holder.previousBtn.setVisibility(View.GONE);

            holder.richImageRL.setVisibility(View.VISIBLE);
            holder.gifLL.setVisibility(View.VISIBLE);
            holder.gifIV.setVisibility(View.VISIBLE);

            if(holder.notificationDetails.animationDrawable == null){
                new DownloadGif(holder.gifIV,position,holder.richImagePB,holder.notificationDetails).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else {
                holder.gifIV.setBackgroundDrawable(((NotificationsListDetails)notificationList.get(position)).animationDrawable);
                ((NotificationsListDetails)notificationList.get(position)).animationDrawable.start();
                ((NotificationsListDetails)notificationList.get(position)).thumbnail.setVisibility(View.INVISIBLE);

                // Tapping toggles playback and shows the play thumbnail while stopped. The entry
                // is looked up in the list again at tap time, using the position captured at bind.
                holder.gifIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((NotificationsListDetails)notificationList.get(position)).animationDrawable.isRunning()){
                            ((NotificationsListDetails)notificationList.get(position)).animationDrawable.stop();
                            ((NotificationsListDetails)notificationList.get(position)).thumbnail.setVisibility(View.VISIBLE);
                        }else{
                            ((NotificationsListDetails)notificationList.get(position)).animationDrawable.start();
                            ((NotificationsListDetails)notificationList.get(position)).thumbnail.setVisibility(View.INVISIBLE);
                        }
                    }
                });

            }

        }else if ((holder.notificationDetails !=null) && !holder.notificationDetails.type.isEmpty() && holder.notificationDetails.type.equals("3")) {
            holder.nextBtn.setVisibility(View.GONE);
            holder.previousBtn.setVisibility(View.GONE);
            holder.gifLL.setVisibility(View.GONE);
            holder.gifIV.setVisibility(View.GONE);
            holder.thumbnail.setVisibility(View.GONE);
            holder.firstBtnLL.setVisibility(View.VISIBLE);
			holder.secBtnLL.setVisibility(View.VISIBLE);
            holder.richIV.setVisibility(View.VISIBLE);
            holder.richImageRL.setVisibility(View.VISIBLE);


            if (holder.notificationDetails.sliderBitMapList == null){
                new DownloadSliderImage(holder.richIV,position,holder.firstBtnLL,holder.secBtnLL,holder.richImagePB,holder.richImageRL,notificationList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else {
                //getting the index of last element in the bitmap list
                try {
                    // This is the number of slides, not the last index; for 3 slides it is 3 and
                    // the last valid index is 2.
                    maxSliderindex = ((NotificationsListDetails)notificationList.get(position)).sliderBitMapList.size();
                    // The index is shared by all rows: past this row's end, it steps back to the
                    // last slide.
                    if(sliderIndex >= maxSliderindex){
                        sliderIndex = maxSliderindex-1;
                    }
                    Bitmap bitmap = (Bitmap) ((NotificationsListDetails)notificationList.get(position)).sliderBitMapList.get(sliderIndex);
                    holder.richIV.setImageBitmap(bitmap);
                    // Steps forward and stops at the last slide. With 3 slides, index 1 becomes 2,
                    // and index 2 becomes 3, which is then clamped back to 2.
                    holder.secBtnLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(sliderIndex < maxSliderindex){
                                sliderIndex = sliderIndex + 1;
                                if(sliderIndex >= maxSliderindex-1){
                                    sliderIndex = maxSliderindex-1;
                                }
                                Bitmap bmp = (Bitmap) ((NotificationsListDetails)notificationList.get(position)).sliderBitMapList.get(sliderIndex);
                                holder.richIV.setImageBitmap(bmp);
                            }

                        }
                    });

                    // Steps back and stops at the first slide: an index of 0 goes to -1 and is
                    // reset to 0.
                    holder.firstBtnLL.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (sliderIndex >= 0) {
                                if(sliderIndex < maxSliderindex) {
                                    sliderIndex = sliderIndex - 1;
                                    if (sliderIndex == -1) {
                                        sliderIndex = 0;
                                    }
                                    Bitmap bmp = (Bitmap) ((NotificationsListDetails) notificationList.get(position)).sliderBitMapList.get(sliderIndex);
                                    holder.richIV.setImageBitmap(bmp);
                                }
                            }

                        }
                    });

                    //stopping redirection of all slider images

                    try{
                        // An integer resource of 0 turns on tapping the slide image. If the
                        // resource is missing, getInteger throws, the catch logs it, and no image
                        // tap listener is attached.
                        int stopSliderImageClick = context.getResources().getInteger(R.integer.nv_NC_stopSliderImagesClick);
                        if(stopSliderImageClick == 0){
                            holder.richIV.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Only slide indexes 0, 1 and 2 map to targets; any higher
                                    // index is logged instead of opening anything.
                                    if(sliderIndex == 0){
                                        String target = (String)((NotificationsListDetails)notificationList.get(position)).sliderTarget.get(0);
                                        String url = (String)((NotificationsListDetails)notificationList.get(position)).sliderTargetValue.get(0);
                                        try {
                                            // Passes the slide's own target and url, with its
                                            // index as a string, as the action type.
                                            handlesClick(notificationList, position, target, url,"0");
                                        }catch (Exception e){
                                            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error9 = "+ e,0);
										}

                                    }else if(sliderIndex == 1){
                                        String target = (String)((NotificationsListDetails)notificationList.get(position)).sliderTarget.get(1);
                                        String url = (String)((NotificationsListDetails)notificationList.get(position)).sliderTargetValue.get(1);
                                        try {
                                            handlesClick(notificationList, position, target, url,"1");
                                        }catch (Exception e){
                                            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error10 = "+ e,0);
										}
                                    }else if(sliderIndex == 2){
                                        String target = (String)((NotificationsListDetails)notificationList.get(position)).sliderTarget.get(2);
                                        String url = (String)((NotificationsListDetails)notificationList.get(position)).sliderTargetValue.get(2);
                                        try {
                                            handlesClick(notificationList, position, target, url,"2");
                                        }catch (Exception e){
                                            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error10 = "+ e,0);
                                        }
                                    }else{
                                        NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Found Wrong Index",2);
                                    }

                                }
                            });
                        }
                    }catch (Exception e){
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error12 = "+ e,0);
					}
                }catch(Exception e){
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error13 = "+ e,0);
				}

            }





        }else if ((holder.notificationDetails !=null) && !holder.notificationDetails.type.isEmpty() && holder.notificationDetails.type.equals("6")) {


                holder.richIV.setVisibility(View.VISIBLE);
                holder.richImageRL.setVisibility(View.VISIBLE);
                holder.previousBtn.setVisibility(View.VISIBLE);
                holder.nextBtn.setVisibility(View.VISIBLE);
                holder.gifIV.setVisibility(View.GONE);
                holder.gifLL.setVisibility(View.GONE);
                holder.thumbnail.setVisibility(View.GONE);


                if (holder.notificationDetails.crousalList == null) {
                    new DownloadCrousal(holder.richIV, position, holder.nextBtn, holder.previousBtn, holder.richImagePB,holder.richImageRL,notificationList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {

                    //getting the index of last element in the bitmap list
                    try {
                        // The first frame has nothing before it, so previous starts hidden. The
                        // size checks below adjust the buttons for the stored index.
                        holder.previousBtn.setVisibility(View.INVISIBLE);
                        maxIndex = ((NotificationsListDetails)notificationList.get(position)).crousalList.size();
                        if(index >= maxIndex){
                            index = maxIndex-1;
                        }
                        //setting previous button invisible
                        if(maxIndex == 2){
                            if(index == 1){
                                holder.previousBtn.setVisibility(View.VISIBLE);
                                holder.nextBtn.setVisibility(View.INVISIBLE);
                            }else{
                                holder.previousBtn.setVisibility(View.INVISIBLE);
                                holder.nextBtn.setVisibility(View.VISIBLE);
                            }

                        }
                        if(maxIndex == 3){
                            if(index == 1){
                                holder.previousBtn.setVisibility(View.VISIBLE);
                            }
                            if(index == 2){
                                holder.previousBtn.setVisibility(View.VISIBLE);
                                holder.nextBtn.setVisibility(View.INVISIBLE);

                            }
                        }
                        Bitmap bmp = (Bitmap) ((NotificationsListDetails) notificationList.get(position)).crousalList.get(index);
                        holder.richIV.setImageBitmap(bmp);


                        // Steps forward, clamps to the last frame, and hides next on reaching it.
                        // Previous is always shown after a forward step.
                        holder.nextBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (index < maxIndex) {
                                    index = index + 1;
                                    if(index >= maxIndex-1){
                                        index = maxIndex-1;
                                    }
                                    if(index == maxIndex-1){
                                        holder.nextBtn.setVisibility(View.INVISIBLE);
                                    }

                                    holder.previousBtn.setVisibility(View.VISIBLE);
                                    Bitmap bmp = (Bitmap) ((NotificationsListDetails) notificationList.get(position)).crousalList.get(index);
                                    holder.richIV.setImageBitmap(bmp);
                                }


                            }
                        });

                        // Shows next, steps back, and hides previous on reaching frame 0. The -1
                        // check keeps the index at 0 when already on the first frame.
                        holder.previousBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (index >= 0) {
                                    if(index < maxIndex) {
                                        holder.nextBtn.setVisibility(View.VISIBLE);
                                        index = index - 1;
                                        if (index == -1) {
                                            index = 0;
                                        }

                                        if(index==0){
                                            holder.previousBtn.setVisibility(View.INVISIBLE);
                                        }



                                        Bitmap bmp = (Bitmap) ((NotificationsListDetails) notificationList.get(position)).crousalList.get(index);
                                        holder.richIV.setImageBitmap(bmp);
                                    }
                                }

                            }
                        });

                        //stopping redirection of all crousal images

                        try{
                            // Same switch as for sliders: frame taps are enabled only when this
                            // integer resource is 0.
                            int stopSliderImageClick = context.getResources().getInteger(R.integer.nv_NC_stopSliderImagesClick);
                            if(stopSliderImageClick == 0){
                                holder.richIV.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // Frames 0, 1 and 2 map to their target entries; a tap on
                                        // any later frame does nothing, since there is no fallback
                                        // branch here.
                                        if(index == 0){
                                            String target = (String)((NotificationsListDetails)notificationList.get(position)).crousalTarget.get(0);
                                            String url = (String)((NotificationsListDetails)notificationList.get(position)).crousalTargetValue.get(0);
                                            try {
                                                handlesClick(notificationList, position, target, url,"0");
                                            }catch (Exception e){
                                                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error14 = "+ e,0);
											}

                                        }else if(index == 1){
                                            String target = (String)((NotificationsListDetails)notificationList.get(position)).crousalTarget.get(1);
                                            String url = (String)((NotificationsListDetails)notificationList.get(position)).crousalTargetValue.get(1);
                                            try {
                                                handlesClick(notificationList, position, target, url,"1");
                                            }catch (Exception e){
                                                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error15 = "+ e,0);
											}
                                        }else if(index == 2){
                                            String target = (String)((NotificationsListDetails)notificationList.get(position)).crousalTarget.get(2);
                                            String url = (String)((NotificationsListDetails)notificationList.get(position)).crousalTargetValue.get(2);
                                            try {
                                                handlesClick(notificationList, position, target, url,"2");
                                            }catch (Exception e){
                                                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error16 = "+ e,0);
                                            }
                                        }

                                    }
                                });
                            }
                        }catch (Exception e){
                            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error17 = "+ e,0);
						}
                    }catch(Exception e){
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error18 = "+ e,0);
					}
                }

        }
        else {
            holder.nextBtn.setVisibility(View.GONE);
            holder.previousBtn.setVisibility(View.GONE);
            holder.richIV.setVisibility(View.GONE);
            holder.gifIV.setVisibility(View.GONE);
            holder.gifLL.setVisibility(View.GONE);
            holder.thumbnail.setVisibility(View.GONE);
            holder.richImageRL.setVisibility(View.GONE);
        }

    }

    // converting bitmap into circular bitmap
    private Bitmap getRoundedShape(Bitmap bitmap, int width, int height) {
        Bitmap output = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        // Centers on the pixel grid; for a 126px box the center is 62.5 and the radius is 63, so
        // the circle touches all four edges.
        float centerX = (width - 1)/2.f;
        float centerY = (height - 1 )/2.f;
        float min = Math.min(width, height);
        path.addCircle(centerX,centerY,min/2.f, Path.Direction.CCW);
        canvas.clipPath(path);

        paint.setAntiAlias(true);
        if(bitmap != null) {
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, width, height), paint);
        }
        return output;
    }

    /**
     * Static entry point for removal from outside the adapter. It does nothing until a bind has
     * registered a listener.
     */
    public static void removeNotifCallback(int position){
        if(removeNotificationInterface != null){
            removeNotificationInterface.removeNotification(position);

        }
    }

    /**
     * The same "WelmeTix" prefs file holds the removed-notification list.
     */
    private SharedPreferences getSharedPrefs(Context context) {
        // MODE_PRIVATE limits the file to this app.
        return context.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
    }


    /**
     * Each field is looked up by an id that onCreateViewHolder assigns. notificationDetails is
     * filled only at bind time, so it is null between creation and the first bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        NotificationsListDetails notificationDetails;
        LinearLayout mainLL;
        LinearLayout mainSubLL;
        LinearLayout descriptionLL;
        LinearLayout cardviewLL;
        LinearLayout actionLL;
        LinearLayout firstBtnLL;
        LinearLayout secBtnLL;
        RelativeLayout timeRL;
        RelativeLayout richImageRL;
        ImageView iconIV, richIV, firstBtnIV, secondBtnIV;
        View midView;
        View actionViewDivider;
        TextView dateTV, titleTV, messageTV, summaryTV,couponCodeTV,actionBtnTV_1, actionBtnTV_2;
        ProgressBar progressBar;
        ProgressBar richImagePB;
        ImageView gifIV, thumbnail;
        FrameLayout gifLL;
        Button nextBtn, previousBtn;

        public MyViewHolder(View itemView) {
            super(itemView);

            mainLL = (LinearLayout) itemView.findViewById(R.id.row_mainLayout);
            mainSubLL = (LinearLayout)itemView.findViewById(R.id.nv_row_subMainLL);
            descriptionLL = (LinearLayout) itemView.findViewById(R.id.nv_row_descriptionLL);
			cardviewLL = (LinearLayout) itemView.findViewById(R.id.nv_row_cardViewLL);
			actionLL = (LinearLayout)itemView.findViewById(R.id.nv_row_actionBtnMainLL);
            firstBtnLL = (LinearLayout) itemView.findViewById(R.id.nv_row_btnLL1);
            secBtnLL = (LinearLayout)itemView.findViewById(R.id.nv_row_btnLL2);
            timeRL = (RelativeLayout) itemView.findViewById(R.id.nv_row_timeRL);
			richImageRL = (RelativeLayout) itemView.findViewById(R.id.nv_row_richRL);
			iconIV = (ImageView) itemView.findViewById(R.id.nv_row_iconIV);
			richIV = (ImageView) itemView.findViewById(R.id.nv_row_richIV);
            firstBtnIV = (ImageView)itemView.findViewById(R.id.nv_row_btnIV1);
            secondBtnIV = (ImageView) itemView.findViewById(R.id.nv_row_btnIV2);
            midView = itemView.findViewById(R.id.nv_row_actionBtnDivider);
            actionViewDivider = itemView.findViewById(R.id.nv_row_line);
            dateTV = (TextView) itemView.findViewById(R.id.nv_row_timeTV);
            titleTV = (TextView) itemView.findViewById(R.id.nv_row_titleTV);
			messageTV = (TextView) itemView.findViewById(R.id.nv_row_msgTV);
            summaryTV = (TextView) itemView.findViewById(R.id.nv_row_summaryTV);
            couponCodeTV = (TextView)itemView.findViewById(R.id.nv_row_couponTV);
            actionBtnTV_1 = (TextView) itemView.findViewById(R.id.nv_row_abTV1);
            actionBtnTV_2 = (TextView) itemView.findViewById(R.id.nv_row_abTV2);
			progressBar = (ProgressBar)itemView.findViewById(R.id.nv_progressBar);
            richImagePB = (ProgressBar)itemView.findViewById(R.id.nv_richImagePB);
            gifIV = (ImageView)itemView.findViewById(R.id.nv_gifIv);
            thumbnail = (ImageView)itemView.findViewById(R.id.nv_thumbnail);
            gifLL = (FrameLayout)itemView.findViewById(R.id.nv_gifLL);
            nextBtn = (Button)itemView.findViewById(R.id.nv_nextBtn);
            previousBtn = (Button)itemView.findViewById(R.id.nv_prevBtn);
        }
    }

    /**
     * Downloads one row icon on a pool thread through HttpConnector. On success it shows a round
     * version and caches the original on the details object; on failure it uses the app icon.
     */
    public class ImageAsync extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;
        int iconID = 0, count = 0,position;
        String urls;
        InputStream in = null;
        Bitmap imgBitmap = null;
        NotificationsListDetails notificationDetails;
        ProgressBar progressBar;

        /**
         * Runs on the UI thread before doInBackground, so the spinner appears before the fetch
         * starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Keeps the target view, the details object to cache into, and the spinner to hide once
         * the download finishes.
         */
        public ImageAsync(ImageView imageView,int position,String url, NotificationsListDetails notificationDetails,ProgressBar progressBar) {
			this.imageView = imageView;
            this.position = position;
            this.urls = url;
            this.notificationDetails = notificationDetails;
            this.progressBar = progressBar;
        }

        @Override
        protected Bitmap doInBackground(String... iconUrls) {

            try {
                // Uses the URL passed to executeOnExecutor, not the urls field; the callers pass
                // the same icon string for both.
                URL iconUrl = new URL(iconUrls[0]);
                HttpConnector connector = new HttpConnector(context, iconUrl);
                imgBitmap = connector.connectB();
            } catch (Exception e) {
                imgBitmap = null;
            }
            return imgBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {

            super.onPostExecute(bmp);
            progressBar.setVisibility(View.INVISIBLE);

            if(progressBar.getVisibility() == View.INVISIBLE){
                if(bmp != null) {
                    // Shows a rounded copy and caches the original, matching the bind path, which
                    // rounds the cached bitmap again each time.
                    imageView.setImageBitmap(getRoundedShape(bmp, nv_icon_width,nv_icon_height));
                    notificationDetails.iconBitmap = bmp;
                }

                if(bmp == null){
                    // Caches the app icon as the row's icon, so later binds show it without
                    // retrying the download.
                    Bitmap appIcon = uiUtils.getAppIcon(context.getPackageManager(),context.getPackageName());
                    imageView.setImageBitmap(getRoundedShape(appIcon, nv_icon_width,nv_icon_height));
                    notificationDetails.iconBitmap = appIcon;
                }
            }
        }

    }

    /**
     * Fetches one large image on a pool thread and hands the result, or null, to the delegate,
     * which decides what to show.
     */
    public class RichBitmapImageTask extends AsyncTask<String,Void,Bitmap>{

        public BitmapAsyncResponse delegate=null;
        Bitmap bmImage;
        ProgressBar progressBar;
        int count = 0;

        public RichBitmapImageTask(BitmapAsyncResponse delegate, ProgressBar progressBar){

            this.delegate = delegate;
            this.progressBar = progressBar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Exceptions are logged and leave bmImage null, so the delegate receives null and hides
         * the image area.
         */
        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            try {
                URL imageUrl = new URL(urlDisplay);
                HttpConnector connector = new HttpConnector(context, imageUrl);
                bmImage = connector.connectB();
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error19 = "+ e,1);
			}
            return bmImage;
        }

        /**
         * Hides the spinner before calling the delegate, so the spinner is gone whether or not the
         * image loaded.
         */
        protected void onPostExecute(Bitmap result) {
            progressBar.setVisibility(View.INVISIBLE);
            delegate.processFinish(result);
        }


    }



    /**
     * Writes the static field, so this replaces the listener for every adapter instance.
     */
    public void removeNotifListener(OnRemoveNotificationListener listener){
        removeNotificationInterface = listener;
    }

    /**
     * Starts NVClickHandler for a slide or carousel frame tap. The frame's target and url come
     * from the caller, the other fields come from the list entry, the tag extra is the fixed text
     * "tag", and both actionType and callToAction carry the frame index. Unlike the row and button
     * taps, it never finishes the list activity.
     */
    private void  handlesClick(ArrayList list ,int position ,String target,String url, String actionType){
        try {
            Intent intent = new Intent(context, NVClickHandler.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra("activityToLaunch", url);
            intent.putExtra("actionParamsArray", ((NotificationsListDetails)list.get(position)).actionParams.toString());
            intent.putExtra("type",((NotificationsListDetails)list.get(position)).type);
            intent.putExtra("actionExtra",((NotificationsListDetails)list.get(position)).actionExtra);
            intent.putExtra("nid",((NotificationsListDetails)list.get(position)).nid);
            intent.putExtra("sid",((NotificationsListDetails)list.get(position)).nid);

            // ---new data passing for stats
            intent.putExtra("isFromNC", true);
            intent.putExtra("sourceOfClick", "source-center");
            intent.putExtra("actionType", actionType);
            intent.putExtra("callToAction", actionType);
            intent.putExtra("tag", "tag");
            intent.putExtra("target", target);
            intent.putExtra("url", url);
            intent.putExtra("statsType","inbox_click");

            // A failed launch is logged separately from errors while building the Intent, such as
            // a bad position or a null actionParams.
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error22 = " + e, 0);
            }

        }catch (Exception e){
            NVLogger.nv_log(NVLogger.LogLevel.ERROR,TAG,"Error23 = "+ e,0);
        }
    }


}
