/*
 * Turns a push Intent into a big-picture notification. If the rich image cannot be obtained, it
 * hands the Intent to the standard push path instead. Control passes through the methods in order:
 * sendPush, parseIntentData, checkForRichImage, checkForStandardPush, checkForPushIcon,
 * fetchPushAllData, proceedToBuildRichUI, then notifyPush. The two image steps may continue from
 * downloader callbacks rather than inline. Each step leaves its results in instance fields
 * (pushBundle, pushNID, pushIcon, the text fields and PendingIntents, notification) for the later
 * steps to read, so the steps only work in that order.
 */
package com.welmetix.welmetix.push.rich;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.downloaders.PushIconDownloader;
import com.welmetix.welmetix.downloaders.RichPushDownloader;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.push.NVPushBuilder;
import com.welmetix.welmetix.push.ParsePushData;
import com.welmetix.welmetix.push.standard.DefaultSP;
import com.welmetix.welmetix.utilities.NVUtils;
import com.welmetix.welmetix.utilities.UIUtils;

public class DefaultRP {
    private final String TAG = "NV-DRP";
    Context context;
    UIUtils uiUtils;
    NVPushBuilder nvBuilder;
    /**
     * Set in parseIntentData when the extras carry "bigImgBitmap"; it makes checkForRichImage load
     * the image from internal storage instead of downloading it.
     */
    private boolean isRichFromCrousel = false;
    private Intent pushMainIntent;
    private Bundle pushBundle;
    /**
     * Filled by parseIntentData and fetchPushAllData and read when building and posting; pushNID
     * must parse as an int or notifyPush cannot post.
     */
    private String pushNID,pushIcon,title, pushTAG,message,summary,sound,btnTitleOne,btnUrlOne,btnTitleTwo,btnUrlTwo,defaultTarget;
    private Bitmap nvAppIcon;
    private Notification notification;
    NVUtils nvUtils;

    /**
     * Built by ParsePushData for the "default", "button1" and "button2" actions; the button ones
     * are attached only when their title and URL are both present.
     */
    private PendingIntent defaultActionIntent,actionOnePI,actionTwoPI;

    public DefaultRP(Context context){
        NVLogger.nv_log( NVLogger.LogLevel.INFO, TAG,"Rich-1",2);
        this.context = context;
        uiUtils = new UIUtils(this.context);
        nvUtils = new NVUtils(this.context);
        nvBuilder = new NVPushBuilder();
    }

    /**
     * Entry point. The Intent is kept in a field because proceedForStandardPush later edits and
     * forwards this same object. A null Intent or empty extras is only logged, so no notification
     * of any kind is posted.
     */
    public void sendPush(Intent pushIntent){
        NVLogger.nv_log( NVLogger.LogLevel.INFO, TAG,"Rich-2",2);
        try{
            this.pushMainIntent = pushIntent;
            if (pushMainIntent != null){
                pushBundle =  pushMainIntent.getExtras();
                if (pushBundle != null && !pushBundle.isEmpty()){
                    parseIntentData();
                }else {
                    NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error1 = Data in Intent found NULL/Empty.",0);
                }
            }else{
                NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error2 = Intent found NULL/Empty.",0);
            }
        }catch ( Exception e){
            NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error3 = "+ e,0);
        }
    }

    /**
     * When parsePD.initiate() returns false the method only logs; it does not fall back to the
     * standard push.
     */
    private void parseIntentData(){
        NVLogger.nv_log( NVLogger.LogLevel.INFO, TAG,"Rich-3",2);

        try{
            String richPushImage;
            ParsePushData parsePD = new ParsePushData(context, pushBundle);
            if (parsePD.initiate()){
                pushNID  = parsePD.getPushNID();
                pushIcon = parsePD.getPushBigIcon();

                // containsKey is true even for an empty value, for example after
                // proceedForStandardPush has put "" under this key. The flag is then set, but
                // checkForRichImage sees an empty name and falls back to standard.
                if (pushBundle.containsKey("bigImgBitmap")){
                    isRichFromCrousel = true;
                    richPushImage = pushBundle.getString("bigImgBitmap");
                }else {
                    richPushImage = parsePD.getPushRichImage();
                }
                checkForRichImage(parsePD,richPushImage);
            }else{
                NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error4 = Rich Push data parsing failed.",0);
            }
        }catch(Exception e){
            NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error5 = "+ e,0);
        }
    }

    /**
     * The carousel branch runs synchronously from a file in "CrouselFolder"; otherwise the image
     * is downloaded and the chain resumes in the listener. The catches here only cover errors
     * thrown while starting. A null bitmap reaching checkForStandardPush is handled there as a
     * failed download.
     */
    private void checkForRichImage(ParsePushData parsePD, String richPushImage){
        NVLogger.nv_log( NVLogger.LogLevel.INFO, TAG,"Rich-4 -> NID = "+ pushNID,2);
        try{
            if (richPushImage != null && !richPushImage.isEmpty()) {
                try{
                    if(isRichFromCrousel){
                        Bitmap bitmap = nvUtils.loadBitmapFromInternalStorage(richPushImage,"CrouselFolder");
                        checkForStandardPush(bitmap,parsePD);
                    }else {
                        RichPushDownloader rpd = new RichPushDownloader(context, new RichPushDownloader.RichPushListener() {
                            @Override
                            public void onResult(Bitmap rpImage) {
                                checkForStandardPush(rpImage,parsePD);
                            }
                        });
                        // THREAD_POOL_EXECUTOR lets this download run alongside other AsyncTasks
                        // instead of queuing behind them on the default serial executor.
                        rpd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,richPushImage);
                    }
                }catch (Exception e){
                    NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error6 = "+ e,0);
                    proceedForStandardPush();
                }
            }else{
                NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error7 = No RichImage URL is found for NID = "+pushNID+".",2);
                proceedForStandardPush();
            }
        }catch (Exception e){
            NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error8 = "+ e,0);
            proceedForStandardPush();
        }
    }

    /**
     * needToFetch stays true when there is no icon URL or starting the download threw. The
     * notification is then built at once with a null icon, which makes proceedToBuildRichUI fall
     * back to the app icon.
     */
    private void checkForPushIcon(ParsePushData parsePD, Bitmap richImgBitmap){
        NVLogger.nv_log( NVLogger.LogLevel.INFO, TAG,"Rich-5 -> NID = "+ pushNID,2);
        boolean[] needToFetch = new boolean[1];
        needToFetch[0] = true;

        try{
            if(pushIcon != null && !pushIcon.isEmpty()){
                PushIconDownloader iconDownloader = new PushIconDownloader(context, new PushIconDownloader.PushIconListener() {
                    @Override
                    public void onResult(Bitmap pushIcon) {
                        fetchPushAllData(parsePD,richImgBitmap,pushIcon);
                    }
                });
                iconDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,pushIcon);
                // Cleared once the download has started: the downloader now owns the callback,
                // so fetchPushAllData must not also be called here, or the notification would be
                // built twice.
                needToFetch[0] = false;
            }else{
                NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error9 = Push Icon not found for NID = "+pushNID,0);
            }
        }catch (Exception e){
            NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error10 = "+ e,0);
        }
        if(needToFetch[0]){
            fetchPushAllData(parsePD,richImgBitmap,null);
        }
    }

    /**
     * Synchronized on this instance because it can be reached both directly and from the icon
     * downloader's listener. It copies every display value into fields before building. The button
     * URLs are read only to decide whether each button is shown.
     */
    private synchronized void fetchPushAllData(ParsePushData parsePD,Bitmap richImgBitmap,Bitmap pushIconBitmap){
        NVLogger.nv_log( NVLogger.LogLevel.INFO, TAG,"Rich-6 -> NID = "+ pushNID,2);
        try{
            // ALL Data
            title       = parsePD.getTitle();
            pushTAG     = parsePD.getPushTag();
            message     = parsePD.getMessage();
            summary     = parsePD.getSummary();
            sound       = parsePD.getSoundResName();

            btnTitleOne = parsePD.getBtnTitleOne();
            btnUrlOne   = parsePD.getBtnTargetUrlOne();

            btnTitleTwo = parsePD.getBtnTitleTwo();
            btnUrlTwo   = parsePD.getBtnTargetUrlTwo();
            nvAppIcon   = uiUtils.getAppIcon(context.getPackageManager(), context.getPackageName());
            defaultTarget = parsePD.getDefaultTarget();

            // PendingIntents to direct to the right Activity from Notification tray
            defaultActionIntent = parsePD.getPushAction("default",true);
            actionOnePI         = parsePD.getPushAction("button1",true);
            actionTwoPI         = parsePD.getPushAction("button2",true);

            // ALL Data fetched
            proceedToBuildRichUI(richImgBitmap,pushIconBitmap);
        }catch (Exception e){
            NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error11 = "+ e,0);
        }

    }

    /**
     * Reads "channel" from the extras. Bundle.getString yields null when the key is absent, so
     * getChannel can receive null as well as the "" used after an exception.
     */
    private void proceedToBuildRichUI(Bitmap richImgBitmap,Bitmap pushIconBitmap){
        NVLogger.nv_log( NVLogger.LogLevel.INFO, TAG,"Rich-7 -> NID = "+ pushNID,2);
        try{
            // To build notification
            String channelId;
            try{
                channelId = pushBundle.getString("channel");
            }catch (Exception e){
                NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error21 = "+ e,0);
                channelId = "";
            }

            NotificationCompat.Builder notificationBuilder = nvBuilder.getChannel(context, channelId,"");
            // R.drawable.sm_push_logo is only the starting small icon; the mono-image lookup below
            // may replace it.
            notificationBuilder.setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setOnlyAlertOnce(true)
                    .setColor(nvBuilder.getMonoColor(context));

            // With no downloaded push icon, the app's launcher icon from fetchPushAllData is used
            // as the large icon.
            if(pushIconBitmap != null){
                notificationBuilder.setLargeIcon(pushIconBitmap);
            }else {
                notificationBuilder.setLargeIcon(nvAppIcon);
            }

            if(summary != null && !summary.isEmpty()) {notificationBuilder.setSubText(summary);}

            try{
                NotificationCompat.BigPictureStyle notificationStyle = new NotificationCompat.BigPictureStyle();
                // The message is reused as the expanded summary text, so it still shows under the
                // big picture once the notification is expanded.
                if(message != null && !message.isEmpty()){
                    notificationStyle.setSummaryText(message);
                }
                notificationStyle.bigPicture(richImgBitmap);
                notificationBuilder.setStyle(notificationStyle);
            }catch (Exception e){
                NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error12 = "+ e,0);
            }

            // To set Mono Image
            try{
                // Small icon lookup in three tiers. First, a string resource "nv_monoImageName"
                // may name a drawable. If that string or drawable is missing, the drawable called
                // "sm_push_logo" is looked up by name. If that fails too, the icon set on the
                // builder earlier stays.
                Boolean setDefaultIcon = false;
                int resId = context.getResources().getIdentifier("nv_monoImageName", "string", context.getPackageName());
                if(resId != 0){
                    String resourceName = context.getString(resId);
                    int smallNotificationLogoId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
                    if(smallNotificationLogoId != 0){
                        notificationBuilder.setSmallIcon(smallNotificationLogoId);
                    }else{
                        setDefaultIcon = true;
                    }
                }else{
                    setDefaultIcon = true;
                }
                if(setDefaultIcon == true){
                    int smallNotificationLogoId = context.getResources().getIdentifier("sm_push_logo", "drawable", context.getPackageName());
                    if(smallNotificationLogoId != 0){
                        notificationBuilder.setSmallIcon(smallNotificationLogoId);
                    }
                }
            }catch (Exception e){
                NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error13 = "+ e,0);
            }

            // Set Vibration & Sound
            notificationBuilder = nvBuilder.getVibration(context, notificationBuilder,pushBundle);
            notificationBuilder.setSound(nvBuilder.getRingtone(context, sound));
            notification = notificationBuilder.build();

            try{
                notificationBuilder.setContentIntent(defaultActionIntent);
            }catch (Exception e){
                NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error14 = "+ e,0);
            }
            // To add the buttons on notification
            try {
                // A button needs both a title and a target URL; the URL itself is not attached,
                // only the matching PendingIntent from fetchPushAllData.
                if( btnTitleOne != null && btnUrlOne!= null
                        && !btnTitleOne.isEmpty() && !btnUrlOne.isEmpty()){
                    notificationBuilder.addAction(0, btnTitleOne, actionOnePI);
                }

                if( btnTitleTwo != null && btnUrlTwo!= null
                        && !btnTitleTwo.isEmpty() && !btnUrlTwo.isEmpty()){
                    notificationBuilder.addAction(0, btnTitleTwo, actionTwoPI);
                }
            }catch (Exception e){
                NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error15 = "+ e,0);
            }

            // Built again so the posted notification includes the content intent and buttons,
            // which were added after the build above.
            notification = notificationBuilder.build();
            notifyPush();
        }catch (Exception e){
            NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error16 = "+ e,0);
        }
    }

    /**
     * A non-null image continues the rich flow and a null one switches to standard. If the call
     * throws, useStandardPush stays false, so that error only logs and no fallback follows.
     */
    private void checkForStandardPush(Bitmap rpImage, ParsePushData parsePD) {
        NVLogger.nv_log( NVLogger.LogLevel.INFO, TAG,"Rich-8 -> NID = "+ pushNID,2);
        boolean useStandardPush = false;
        try{
            if(rpImage != null){
                checkForPushIcon(parsePD,rpImage);
                useStandardPush = false;
            }else{
                useStandardPush = true;
                NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error17 = RichImage downloading failed for NID = "+pushNID+".",2);
            }
        }catch (Exception e){
            NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error18 = "+ e,0);
        }
        if(useStandardPush){
            proceedForStandardPush();
        }
    }

    /**
     * Synchronized like fetchPushAllData, since it can also run from a downloader listener. It
     * clears "bigImgBitmap" and "bigUrl" and sets "type" to "1" on the caller's Intent itself,
     * then passes that Intent to DefaultSP.
     */
    private synchronized void proceedForStandardPush(){
        NVLogger.nv_log( NVLogger.LogLevel.INFO, TAG,"Rich-9 -> NID = "+ pushNID,2);
        try{
            NVLogger.nv_log( NVLogger.LogLevel.INFO, TAG,"Go for Standard.. for NID = "+ pushNID,0);
            pushMainIntent.putExtra("bigImgBitmap", "");
            pushMainIntent.putExtra("bigUrl", "");
            pushMainIntent.putExtra("type", "1");
            DefaultSP nvSP = new DefaultSP(context);
            nvSP.sendPush(pushMainIntent);
        }catch (Exception e){
            NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error19 = "+ e,0);
        }
    }

    /**
     * The notification id is Integer.parseInt(pushNID). A null or non-numeric NID throws, is
     * caught and logged, and nothing is posted. With NID "42" and tag "promo" the call is
     * notify("promo", 42, …), which replaces any shown notification with that same tag and id.
     */
    private void notifyPush(){
        NVLogger.nv_log( NVLogger.LogLevel.INFO, TAG,"Rich-10 -> NID = "+ pushNID,2);
        try{
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                if(pushTAG != null && !pushTAG.isEmpty()){
                    notificationManager.notify(pushTAG,Integer.parseInt(pushNID), notification);
                }else{
                    notificationManager.notify(Integer.parseInt(pushNID), notification);
                }
            }
        }catch ( Exception e){
            NVLogger.nv_log( NVLogger.LogLevel.ERROR, TAG,"Error20 = "+ e,0);
        }
    }

}
