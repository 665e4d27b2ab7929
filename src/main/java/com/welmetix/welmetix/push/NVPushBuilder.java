package com.welmetix.welmetix.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.welmetix.welmetix.R;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.utilities.UIUtils;

/**
 * Shared pieces of every push template: the builder on the right channel, vibration, sound, the
 * small icon and its background colour. Holds no state, so a new instance can be made per use.
 */
public class NVPushBuilder {
    private final String TAG = "NV-PB";
    // Channel the SDK creates for pushes whose "channel" names no channel the app created.
    private static final String DEFAULT_CHANNEL_ID = "nv_default_channel";

    /**
     * Returns a new builder on the payload's channel when the app created it, else on the fallback
     * channel, else on the SDK default channel, created here on first use. Before Android O the id
     * is ignored.
     */
    public NotificationCompat.Builder getChannel(Context context, String channel, String fallback) {
        // Stays the default id before Android O, and when neither the payload channel nor the
        // fallback exists.
        String channelId = DEFAULT_CHANNEL_ID;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // An id the app never created is treated like a missing one, so the push still
                // posts on another channel.
                if (channel != null && !channel.isEmpty() && notificationManager.getNotificationChannel(channel) != null) {
                    channelId = channel;
                } else if (fallback != null && !fallback.isEmpty() && notificationManager.getNotificationChannel(fallback) != null) {
                    channelId = fallback;
                } else if (notificationManager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                    CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
                    notificationManager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID, appName, NotificationManager.IMPORTANCE_HIGH));
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
        return new NotificationCompat.Builder(context, channelId);
    }

    /**
     * As the geofence push: only in vibrate mode and with "setVib" = "1". A "vibMode" of the form
     * "p(a,b,c,...)" gives the pattern, any other value the default one.
     */
    public NotificationCompat.Builder getVibration(Context context, NotificationCompat.Builder builder, Bundle extras) {
        try {
            if (extras == null) {
                return builder;
            }
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Vibration is set here only in vibrate ringer mode. In normal or silent mode the
            // builder is left as it is, and on O+ the channel's own vibration applies.
            if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
                    && "1".equals(extras.getString("setVib"))) {
                // Wait 1000 ms, vibrate 1000, pause 1000, vibrate 1000, pause 1000: two one-second
                // buzzes.
                long[] pattern = {1000, 1000, 1000, 1000, 1000};
                String vibMode = extras.getString("vibMode");
                if (vibMode != null && vibMode.startsWith("p(")) {
                    try {
                        // "p(0,500,200,500)" gives {0,500,200,500}. A missing ")", "p()" or any
                        // token that is not a number throws, and the default pattern is kept.
                        String[] tokens = vibMode.substring(vibMode.indexOf("(") + 1, vibMode.lastIndexOf(")")).split(",");
                        long[] custom = new long[tokens.length];
                        for (int i = 0; i < tokens.length; i++) {
                            custom[i] = Long.parseLong(tokens[i].trim());
                        }
                        pattern = custom;
                    } catch (Exception e) {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
                    }
                }
                builder.setVibrate(pattern);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
        return builder;
    }

    /**
     * A raw resource of the app named by the payload "sound" (extension dropped), else the default
     * notification sound.
     */
    public Uri getRingtone(Context context, String soundName) {
        try {
            if (soundName != null && !soundName.isEmpty()) {
                // "chime.mp3" becomes "chime". Only the last extension is dropped, so "a.b.mp3"
                // looks up "a.b", which finds no resource.
                String resName = soundName.contains(".") ? soundName.substring(0, soundName.lastIndexOf(".")) : soundName;
                int resId = context.getResources().getIdentifier(resName, "raw", context.getPackageName());
                // getIdentifier returns 0 when no raw resource has that name.
                if (resId != 0) {
                    return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Background colour of the small icon: the app colour "push_small_icon_background", or the
     * fixed accent colour when it is missing or unreadable.
     */
    public int getMonoColor(Context context) {
        return new UIUtils(context).getColor("push_small_icon_background", "#a03844");
    }

    /**
     * Small icon in the order the templates use: the drawable named by the string
     * "nv_monoImageName", then the app's "sm_push_logo", then the SDK's own.
     */
    public int getSmallIcon(Context context) {
        UIUtils uiUtils = new UIUtils(context);
        int monoId = uiUtils.checkForDrawableResource(uiUtils.getString("nv_monoImageName", null));
        if (monoId != 0) {
            return monoId;
        }
        int logoId = uiUtils.checkForDrawableResource("sm_push_logo");
        return logoId != 0 ? logoId : R.drawable.sm_push_logo;
    }
}
