package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.welmetix.platform.PlatformServer;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Missing credentials send nothing; a wrong brand key is refused by the stand-in and the SDK stores nothing. */
@RunWith(RobolectricTestRunner.class)
public class WrongCredentialsTest {
    private PlatformServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void missingThenWrongKey() throws Exception {
        server = TestHost.start(TestHost.BID, null);
        Activity activity = TestHost.activity();
        WelmeTixApi api = TestHost.initialized(activity);
        api.event("cart", new JSONObject(), null, null);
        api.userIdentifier("u-1", null);
        api.scheduleNotification("n-1", "t", "2030-01-01 10:00:00", "T", "M", "", "");
        api.pushPreferences(new JSONArray().put("news"), true);
        // The condition never holds, so this only idles the main looper for about 3 s. That gives
        // queued work time to send before the count below.
        TestHost.waitFor(() -> false, 3000);
        assertEquals(0, server.requests().size());

        // The app ships a wrong key: the stand-in refuses the settings request.
        Bundle metaData = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        metaData.putString("nv_bid_e", "wrong-key");
        api.firstCall();
        api.initialize();
        // Checks that the settings answer is handled after initialize returns, not inside it.
        assertFalse(WelmeTixApiCore.nv_checkIsSettingApiResponseAccomplished);
        assertTrue(TestHost.waitFor(() -> WelmeTixApiCore.nv_checkIsSettingApiResponseAccomplished, 30000));
        assertEquals(1, server.requests(PlatformServer.SETTINGS).size());
        assertFalse(server.requests(PlatformServer.SETTINGS).get(0).accepted);
        assertFalse(new File(activity.getFilesDir(), "nv_notifications_" + TestHost.BID + ".txt").exists());
        SharedPreferences prefs = activity.getSharedPreferences("WelmeTix", 0);
        assertNull(prefs.getString("nvPushActive", null));
        assertNull(prefs.getString("senderID", null));
        TestHost.waitFor(() -> false, 2000);
        // Only accepted subscriptions count; rejected ones are still recorded.
        assertEquals(0, server.requests(PlatformServer.SUBSCRIBE).stream().filter(r -> r.accepted).count());
        assertEquals(0, server.requests(PlatformServer.EVENT).size());
    }
}
