/*
 * Drives one initialized SDK against a local PlatformServer. A deep link with an analytics id and
 * UTM parameters must store the id and trigger a second settings request, which carries the UTM
 * values as JSON. A scheduled notification must then reach the schedule endpoint with each
 * argument as its own parameter. The settings count is checked again at the end, so neither the
 * id-only link nor the schedule call may have sent settings.
 */
package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;

import com.welmetix.platform.PlatformServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: parseDeepLink stores the analytics id and re-sends settings with the UTM data; scheduleNotification reaches the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkScheduleTest {
    private PlatformServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void deepLinkAndSchedule() throws Exception {
        server = TestHost.start();
        Activity activity = TestHost.activity();
        WelmeTixApi api = TestHost.initialized(activity);
        // Waits for the first event so that the initial settings request has been made; the
        // expected count of 2 below counts from it.
        assertTrue(TestHost.waitFor(() -> !server.requests(PlatformServer.EVENT).isEmpty(), 30000));
        SharedPreferences prefs = activity.getSharedPreferences("WelmeTix", 0);

        // The "%20" in utm_medium arrives decoded, so the server sees a space.
        api.parseDeepLink(Uri.parse("shop://open/offer?nv_anal_id=A1B2&utm_source=news&utm_medium=mail%20list"));
        assertEquals("A1B2", prefs.getString("install_nv_anal_id", null));
        assertTrue(TestHost.waitFor(() -> server.requests(PlatformServer.SETTINGS).size() == 2, 30000));
        JSONObject utm = new JSONObject(server.requests(PlatformServer.SETTINGS).get(1).param("utm_params"));
        assertEquals("news", utm.getString("utm_source"));
        assertEquals("mail list", utm.getString("utm_medium"));

        // No UTM data: settings are not sent again; an empty id keeps the stored one.
        api.parseDeepLink(Uri.parse("shop://open?nv_anal_id="));
        // An empty nv_anal_id leaves the stored id in place.
        assertEquals("A1B2", prefs.getString("install_nv_anal_id", null));

        api.scheduleNotification("n-9", "promo", "2030-01-02 10:00:00", "Sale", "Half price", "https://shop.example/offer", "https://shop.example/i.png");
        assertTrue(TestHost.waitFor(() -> !server.requests(PlatformServer.SCHEDULE).isEmpty(), 30000));
        PlatformServer.Recorded schedule = server.requests(PlatformServer.SCHEDULE).get(0);
        assertTrue(schedule.accepted);
        assertEquals("n-9", schedule.param("nid"));
        assertEquals("promo", schedule.param("tag"));
        assertEquals("2030-01-02 10:00:00", schedule.param("time"));
        assertEquals("Sale", schedule.param("title"));
        assertEquals("Half price", schedule.param("message"));
        assertEquals("https://shop.example/offer", schedule.param("url"));
        assertEquals("https://shop.example/i.png", schedule.param("icon"));
        // The count is still 2, so neither the link without UTM data nor the schedule call sent
        // settings.
        assertEquals(2, server.requests(PlatformServer.SETTINGS).size());
    }
}
