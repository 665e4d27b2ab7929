package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.welmetix.platform.PlatformServer;
import com.welmetix.welmetix.inapp.StoredListDetails;
import com.welmetix.welmetix.internal.ListDataManager;
import com.welmetix.welmetix.utilities.NVUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The credential check at the start: nothing runs without valid credentials, and changed ones reset the stored state. One flow. */
@RunWith(RobolectricTestRunner.class)
public class CoreCredentialsTest {
    /**
     * Read in stop(), which runs after the test; the test assigns it first thing.
     */
    private PlatformServer server;

    @After
    public void stop() {
        server.stop();
    }

    // The app's manifest meta-data as NVManifestWorker reads it.
    private static void credentials(int bid, String key) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's internal package info is what the package manager hands out, so meta-data
        // written here is seen by the next read of the manifest.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putInt("nv_bid", bid);
        metaData.putString("nv_bid_e", key);
    }

    // A settings request and an app-launch event more than before.
    private boolean started(int settingsBefore, int eventsBefore) throws InterruptedException {
        // Compares against counts taken before, so a restart shows only through new requests.
        // Requests from an earlier start do not count.
        return TestHost.waitFor(() -> server.requests(PlatformServer.SETTINGS).size() > settingsBefore
                && server.requests(PlatformServer.EVENT).stream().filter(r -> "app_launch".equals(r.param("event_name"))).count() > eventsBefore, 30000);
    }

    @Test
    public void credentialsGuardAndResetTheStart() throws Exception {
        server = TestHost.start(0, "");
        Activity activity = TestHost.activity();
        SharedPreferences file = activity.getSharedPreferences("WelmeTix", 0);

        // No brand id: initialize stops at the check, nothing is counted, stored or sent.
        TestHost.initialized(activity);
        assertFalse(file.contains("bid"));
        assertFalse(file.contains("app_launches"));
        // Not even a settings request goes out before the check passes.
        assertTrue(server.requests().isEmpty());

        // Valid, first time: stored, launch counted, the in-app per-launch counts reset, the SDK starts.
        credentials(TestHost.BID, TestHost.KEY);
        StoredListDetails shown = new StoredListDetails();
        shown.notificationID = "n1";
        shown.notificationCountLaunch = 3;
        // A count of 3 is stored before the first valid run, so reading 0 proves initialize reset
        // it.
        new ListDataManager(activity).addListToPreference(new ArrayList<>(List.of(shown)), "NotificationLists");
        TestHost.initialized(activity);
        assertEquals(TestHost.BID, file.getInt("bid", 0));
        assertEquals(TestHost.KEY, file.getString("bid_e", null));
        assertEquals(1, file.getInt("app_launches", 0));
        assertEquals(0, ((StoredListDetails) new ListDataManager(activity).getInAppNotificationList("NotificationLists").get(0)).notificationCountLaunch);
        assertTrue(started(0, 0));

        // The same credentials again keep the state.
        file.edit().putString("userID", "u1").apply();
        // userID is written after the first start. It surviving shows that a matching stored pair
        // is not a change.
        assertTrue(new NVUtils(activity).authenticateSdkCredentials());
        assertEquals("u1", file.getString("userID", null));

        // A key removed from the manifest: refused, the stored credentials stay for the next valid run.
        credentials(TestHost.BID, "");
        // An empty key fails the check, just as a missing one would.
        assertFalse(new NVUtils(activity).authenticateSdkCredentials());
        assertEquals(TestHost.KEY, file.getString("bid_e", null));
        credentials(TestHost.BID, TestHost.KEY);

        // Credentials changed since the stored ones: the SDK state is reset, the new ones stored, and the SDK starts again.
        file.edit().putInt("bid", 1111).putString("bid_e", "old-key").putString("nv_Periodicity4Event_buy", "2024-05-01 10:20:30").apply();
        // Taken before the call so started() waits for the settings request sent after the reset,
        // not the first one.
        int settingsBefore = server.requests(PlatformServer.SETTINGS).size();
        assertTrue(new NVUtils(activity).authenticateSdkCredentials());
        assertFalse(file.contains("userID"));
        assertFalse(file.contains("nv_Periodicity4Event_buy"));
        assertEquals(TestHost.BID, file.getInt("bid", 0));
        assertEquals(TestHost.KEY, file.getString("bid_e", null));
        // One app_launch came from the first run, so the restart must add a second.
        assertTrue(started(settingsBefore, 1));
        assertTrue(server.requests(PlatformServer.SETTINGS).stream().allMatch(r -> r.accepted));
    }
}
