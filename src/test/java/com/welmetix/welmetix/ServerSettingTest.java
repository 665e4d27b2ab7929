/*
 * Checks that after initialization the SDK writes the in-app list from the settings answer to a
 * file named after the bid, in the same order. It also checks that it stores the push_details
 * values in the "WelmeTix" preferences. Every recorded request must have been accepted. Last, it
 * reads NVManifestWorker's scheme and authority before and after removing the nv_server meta-data,
 * to show that the meta-data address is used and that the default host passed in stands once it is
 * removed.
 */
package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.welmetix.platform.PlatformServer;
import com.welmetix.welmetix.internal.NVManifestWorker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server setting: requests go to the address in the meta-data, and the SDK stores what the settings answer holds. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingTest {
    private PlatformServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void settingsAnswerIsStored() throws Exception {
        server = TestHost.start();
        Activity activity = TestHost.activity();
        TestHost.initialized(activity);
        // The file name includes TestHost.BID, so the file belongs to this bid.
        File inApp = new File(activity.getFilesDir(), "nv_notifications_" + TestHost.BID + ".txt");
        // Waits for the file and for at least one event request, so the settings flow is done
        // before reading.
        assertTrue(TestHost.waitFor(() -> inApp.exists() && !server.requests(PlatformServer.EVENT).isEmpty(), 30000));

        JSONArray stored = new JSONArray(new String(Files.readAllBytes(inApp.toPath()), StandardCharsets.UTF_8));
        JSONArray served = server.data().getJSONArray("inapp");
        // Same length, and the notificationID is compared at each index, which also checks that
        // the order is kept.
        assertEquals(served.length(), stored.length());
        for (int i = 0; i < served.length(); i++) {
            assertEquals(served.getJSONObject(i).getString("notificationID"), stored.getJSONObject(i).getString("notificationID"));
        }
        JSONObject push = server.data().getJSONObject("settings").getJSONObject("push").getJSONObject("push_details");
        SharedPreferences prefs = activity.getSharedPreferences("WelmeTix", 0);
        // nvPushActive comes from push_details.android and senderID from android_gcm_id.
        assertEquals(push.getString("android"), prefs.getString("nvPushActive", null));
        assertEquals(push.getString("android_gcm_id"), prefs.getString("senderID", null));
        assertTrue(server.requests().stream().allMatch(r -> r.accepted));

        // Unset, the platform's own hosts stand.
        Bundle metaData = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        // With nv_server set, scheme + "://" + authority must equal the server's base URL.
        assertEquals(server.baseUrl(), new NVManifestWorker(activity).getScheme() + "://" + new NVManifestWorker(activity).getAuthority("mobile.welmetix.com"));
        metaData.remove("nv_server");
        assertEquals("https", new NVManifestWorker(activity).getScheme());
        assertEquals("mobile.welmetix.com", new NVManifestWorker(activity).getAuthority("mobile.welmetix.com"));
    }
}
