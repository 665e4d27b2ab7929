/*
 * Checks that initialization sends a settings request carrying the bid and a launch event. The
 * settings request must be accepted, and afterwards "nvPushActive" in the "WelmeTix" preferences
 * must be "1". All recorded requests are then printed for inspection.
 */
package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import com.welmetix.platform.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private PlatformServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void initializeSendsSettingsAndLaunchEvent() throws Exception {
        server = TestHost.start();
        Activity activity = TestHost.activity();
        TestHost.initialized(activity);
        // Waits up to 30000 ms for both request kinds, since they are sent off the test thread.
        assertTrue(TestHost.waitFor(() -> server.requests(PlatformServer.SETTINGS).size() > 0
                && server.requests(PlatformServer.EVENT).size() > 0, 30000));
        PlatformServer.Recorded settings = server.requests(PlatformServer.SETTINGS).get(0);
        // The bid is sent as the decimal string of TestHost.BID.
        assertEquals(String.valueOf(TestHost.BID), settings.param("bid"));
        assertTrue(settings.accepted);
        SharedPreferences prefs = activity.getSharedPreferences("WelmeTix", 0);
        assertEquals("1", prefs.getString("nvPushActive", null));
        // Only prints each recorded request to standard output; it asserts nothing.
        for (PlatformServer.Recorded r : server.requests()) System.out.println(r);
    }
}
