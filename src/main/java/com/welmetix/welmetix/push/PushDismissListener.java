package com.welmetix.welmetix.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welmetix.welmetix.internal.logs.NVLogger;

/**
 * Started by the GIF push: id 113 is a tap on the animation, which plays or pauses it; id 110 is
 * the dismissal, which ends the play loop so the notification is not posted again.
 */
public class PushDismissListener extends Service {
    private final String TAG = "NV-PDL";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            int id = intent != null ? intent.getIntExtra("id", 0) : 0;
            // A null intent counts as id 0. Any id other than 113 or 110 does nothing.
            if (id == 113) {
                // After a process restart GifPN reads its push back from what it saved.
                GifPN.getInstance(getApplicationContext()).playPauseFunction();
            } else if (id == 110) {
                // A static flag. It reaches the play loop only while this process is alive.
                GifPN.playNotificationCheck = false;
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted with a null
        // intent.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
