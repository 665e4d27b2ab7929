package com.welmetix.welmetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.welmetix.platform.PlatformServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Plays the app that embeds the SDK: its manifest meta-data, WorkManager and the platform stand-in. */
public final class TestHost {
    public static final int BID = 4321;
    public static final String KEY = "test-key";

    private TestHost() {
    }

    /** Starts the platform stand-in and points the app's manifest meta-data at it. */
    public static PlatformServer start(int bid, String key) throws Exception {
        PlatformServer server = PlatformServer.start(BID, KEY);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Bundle metaData = new Bundle();
        // The SDK reads the bid as an int under nv_bid and the key under nv_bid_e.
        metaData.putInt("nv_bid", bid);
        metaData.putString("nv_bid_e", key);
        // Points the SDK at the local server. Without nv_server, it uses the platform's own hosts,
        // as ServerSettingTest checks.
        metaData.putString("nv_server", server.baseUrl());
        // Replaces the whole meta-data bundle, not single entries.
        info.applicationInfo.metaData = metaData;
        // Fixes ANDROID_ID so requests report deviceID "device-1".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Sets up WorkManager by hand with the default configuration, so work the SDK enqueues has
        // somewhere to run.
        WorkManager.initialize(app, new Configuration.Builder().build());
        return server;
    }

    public static PlatformServer start() throws Exception {
        return start(BID, KEY);
    }

    /** An activity in front, as the app has when it calls the SDK. */
    public static Activity activity() {
        // setup() runs create, start and resume, so the activity is in front.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts the app and the SDK as the app does: getInstance, firstCall, initialize. */
    public static WelmeTixApi initialized(Activity activity) {
        WelmeTixApi api = WelmeTixApi.getInstance(activity);
        api.firstCall();
        api.initialize();
        return api;
    }

    /** Runs the main looper, as the phone does, until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Uses the wall clock, not Robolectric's clock, so background threads get real time to
        // finish.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Callbacks posted to the main looper run only when it is idled here.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Polls every 50 ms, giving background threads time between checks.
            Thread.sleep(50);
        }
        // One last idle and check after the deadline, so a condition met during the final sleep
        // still counts. Returns false instead of throwing; callers assert on the result, or ignore
        // it to simply wait.
        ShadowLooper.idleMainLooper();
        return condition.getAsBoolean();
    }

    /** Runs the services the SDK asked the system to start, as the phone would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Intent intent;
        // Start ids run 1, 2, 3 and so on, in the order the services were started.
        int startId = 1;
        // Loops until the queue is empty, so a service started by another service runs as well.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, startId++);
        }
    }
}
