package com.welmetix.welmetix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welmetix.welmetix.events.NVSystemEvents;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;
import com.welmetix.welmetix.utilities.NVUtils;

/**
 * Started by WelmeTixApiCore shortly after initialize(): tracks the install once, and sends an
 * "update" event when the app's version code differs from the one stored on the last run.
 */
public class CheckUpdateService extends Service {
    private final String TAG = "NV-CUS";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // onStartCommand runs on the main thread, so the install tracking and the preference work
        // happen on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The core keeps working with the app's context; passing this service to
                // getInstance would replace it.
                try {
                    WelmeTixApiCore.getInstance(WelmeTixApiCore.getContext()).track_install();
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
                }
                checkForUpdate();
                // Stops only if no later start has arrived since this one.
                stopSelf(startId);
            }
        }).start();
        // If the process is killed, the check waits for the next initialize() rather than a
        // restart.
        return START_NOT_STICKY;
    }

    /**
     * The first run only stores the version code, so an install is never also counted as an
     * update.
     */
    private void checkForUpdate() {
        try {
            NVPreferenceManager prefsMgr = new NVPreferenceManager(this);
            int currentVersion = new NVUtils(this).getAppVersion();
            // The test uses contains rather than the default 0, so a first run cannot be taken for
            // a version change.
            if (!prefsMgr.readP().contains("VER_CODE")) {
                prefsMgr.writeP("VER_CODE", currentVersion);
                prefsMgr.writeP("IsUpdated", false);
            } else if (prefsMgr.readP().getInt("VER_CODE", 0) != currentVersion) {
                NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "App updated to version " + currentVersion, 1);
                prefsMgr.writeP("VER_CODE", currentVersion);
                prefsMgr.writeP("IsUpdated", true);
                // The update event is built with the core's app context, not this service.
                new NVSystemEvents(WelmeTixApiCore.getContext()).updateEvent();
            } else {
                prefsMgr.writeP("IsUpdated", false);
            }
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        }
    }
}
