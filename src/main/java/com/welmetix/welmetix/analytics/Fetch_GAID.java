package com.welmetix.welmetix.analytics;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;

/**
 * Reads the Google advertising id and stores it as "G_A_ID". Nothing is stored on failure, so the
 * next setup tries again.
 */
public class Fetch_GAID {
    private final String TAG = "NV-FG";
    Context context;

    public Fetch_GAID(Context context) {
        this.context = context;
    }

    /**
     * The advertising id client must not be called on the main thread.
     */
    public void startAsync() {
        // Each call starts its own thread; the advertising id client must not run on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Throws when Play services is missing or unreachable; the catch below then
                    // leaves any stored id as it is.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    String gaId = adInfo.getId();
                    // An empty or null id is not written, so an id stored earlier is kept.
                    if (gaId != null && !gaId.isEmpty()) {
                        new NVPreferenceManager(context).writeP("G_A_ID", gaId);
                        NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "GAID = " + gaId, 1);
                    } else {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "GAID not available.", 1);
                    }
                } catch (Exception e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
                }
            }
        }).start();
    }
}
