/*
 * Registers notification channels described in several input shapes, and creates or removes single
 * channels and groups, through the system NotificationManager. checkForValuesSetByUserForChannels
 * walks the set, turns each element into a NotificationChannel with toChannel and registers it,
 * logging any element that yields none. The other public methods pass one id straight to the
 * manager. Each public method catches and logs its own exceptions, so callers never see a failure,
 * and each does nothing below Android O.
 */
package com.welmetix.welmetix.push;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;

import com.welmetix.welmetix.internal.logs.NVLogger;

import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Creates and deletes the app's notification channels and groups. The channel id is the value the
 * server sends in the payload "channel", which NVPushBuilder.getChannel looks up. Before Android O
 * there are no channels, so every method does nothing there.
 */
public class NVNotificationChannels {
    private final String TAG = "NV-NNC";
    /**
     * Used only to reach NotificationManager and, for a channel's sound, the app's resources.
     */
    Context context;

    public NVNotificationChannels(Context context) {
        this.context = context;
    }

    /**
     * One channel per element: a NotificationChannel as it is; a JSONObject, a Map or a JSON string
     * with "id" (required), "name", "description", "importance", "groupId", "sound" (raw resource
     * name), "vibration" and "badge"; any other string is both id and name.
     */
    public void checkForValuesSetByUserForChannels(Set list) {
        try {
            // A null set or an older system ends the call before the manager is looked up.
            if (list == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return;
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Object item : list) {
                // Each element has its own try, so one bad element does not stop the others.
                try {
                    NotificationChannel channel = toChannel(item);
                    if (channel != null) {
                        // Android applies a channel's sound, vibration and badge only when the id
                        // is first created, so later changes to those keys do not reach an
                        // existing channel.
                        notificationManager.createNotificationChannel(channel);
                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.WARN, TAG, "Channel not created for " + item, 0);
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
                }
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }

    /**
     * Returns null for an element that gives no id: an empty or blank string, a JSON object
     * without a non-empty "id", or any other type such as a number. For example "promo" gives id
     * and name "promo" at IMPORTANCE_HIGH, and {"id":"news","importance":3} gives name "news" with
     * importance 3.
     */
    private NotificationChannel toChannel(Object item) throws Exception {
        if (item instanceof NotificationChannel) {
            return (NotificationChannel) item;
        }
        JSONObject json = null;
        if (item instanceof JSONObject) {
            json = (JSONObject) item;
        } else if (item instanceof Map) {
            json = new JSONObject((Map) item);
        } else if (item instanceof String) {
            String value = ((String) item).trim();
            // A string is parsed as JSON only when it starts with a brace after trimming;
            // malformed JSON throws here and is logged by the caller's per-element catch.
            if (value.startsWith("{")) {
                json = new JSONObject(value);
            } else if (!value.isEmpty()) {
                return new NotificationChannel(value, value, NotificationManager.IMPORTANCE_HIGH);
            }
        }
        if (json == null || json.optString("id", "").isEmpty()) {
            return null;
        }
        String id = json.getString("id");
        // Missing keys fall back to the id as the name and to IMPORTANCE_HIGH, the same importance
        // a plain string id gets.
        NotificationChannel channel = new NotificationChannel(id, json.optString("name", id),
                json.optInt("importance", NotificationManager.IMPORTANCE_HIGH));
        if (json.has("description")) {
            channel.setDescription(json.optString("description"));
        }
        if (json.has("groupId")) {
            channel.setGroup(json.optString("groupId"));
        }
        // Any "sound" key sets a sound, even an empty or unknown name, because getRingtone then
        // returns the default notification sound.
        if (json.has("sound")) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            channel.setSound(new NVPushBuilder().getRingtone(context, json.optString("sound")), attributes);
        }
        if (json.has("vibration")) {
            channel.enableVibration(json.optBoolean("vibration"));
        }
        if (json.has("badge")) {
            channel.setShowBadge(json.optBoolean("badge"));
        }
        return channel;
    }

    /**
     * A null or empty id is ignored, as is any call below Android O; the name is passed on as
     * given.
     */
    public void createChannelGroup(String id, CharSequence name) {
        try {
            if (id != null && !id.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(id, name));
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
    }

    public void deleteChannel(String id) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.deleteNotificationChannel(id);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 0);
        }
    }

    public void deleteChannelGroup(String id) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.deleteNotificationChannelGroup(id);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 0);
        }
    }
}
