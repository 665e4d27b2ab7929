/*
 * Drives the SDK against a recording platform server under Robolectric and checks what happens to
 * an event and a deep link given before the first settings answer is applied. The test reads the
 * server's recorded requests and the app's shared preferences directly, then waits on the response
 * listener and on later requests, since the SDK works on other threads.
 */
package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;

import com.welmetix.platform.PlatformServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2 before the settings answer: an event is stored while analytics is off and sent once the
 * answer turns it on; a second settings call made while the first is in flight waits for it.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsOffTest {
    private PlatformServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void storedWhileOffThenSentAndSecondSettingsQueued() throws Exception {
        server = TestHost.start();
        Activity activity = TestHost.activity();
        List<JSONObject> responses = new CopyOnWriteArrayList<>();
        WelmeTixApi api = TestHost.initialized(activity);
        api.getEventResponse(responses::add);
        // The settings answer is applied on the main looper, which has not run yet.
        api.event("cart", new JSONObject().put("items", 3), "15", "2");
        api.parseDeepLink(Uri.parse("shop://promo?utm_source=mail&utm_campaign=spring"));

        // Waits up to 20 s for the first settings request. The extra 500 ms gives a second,
        // duplicate settings call time to appear before the count is checked.
        long end = System.currentTimeMillis() + 20000;
        while (server.requests(PlatformServer.SETTINGS).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        assertEquals(1, server.requests(PlatformServer.SETTINGS).size());
        // The stored event lives in the "WelmeTix" preferences under nvPendingUserEventData and
        // carries apiType "settings". It has not gone out as an event request yet.
        SharedPreferences prefs = activity.getSharedPreferences("WelmeTix", 0);
        String pending = prefs.getString("nvPendingUserEventData", "");
        assertTrue(pending, pending.contains("\"eventName\":\"cart\"") && pending.contains("\"apiType\":\"settings\""));
        assertTrue(server.requests(PlatformServer.EVENT).isEmpty());

        assertTrue(TestHost.waitFor(() -> responses.size() > 0, 30000));
        // The listener's first answer is a failure with code 6.2. The code is read as a double, so
        // the delta of 0 asks for an exact match.
        assertEquals("fail", responses.get(0).getString("status"));
        assertEquals(6.2, responses.get(0).getDouble("code"), 0);

        // Both conditions must hold in the same poll: the cart event has reached the event
        // endpoint, and exactly two settings requests are recorded.
        assertTrue(TestHost.waitFor(() -> server.requests(PlatformServer.EVENT).stream().anyMatch(r -> "cart".equals(r.param("event_name")))
                && server.requests(PlatformServer.SETTINGS).size() == 2, 30000));
        PlatformServer.Recorded cart = server.requests(PlatformServer.EVENT).stream().filter(r -> "cart".equals(r.param("event_name"))).findFirst().get();
        assertEquals(3, new JSONObject(cart.param("attributes")).getInt("items"));
        assertEquals("15", cart.param("ltv"));
        assertEquals("2", cart.param("scope"));
        // The utm values of the deep link go with the second settings request, the one that
        // waited.
        assertEquals("mail", new JSONObject(server.requests(PlatformServer.SETTINGS).get(1).param("utm_params")).getString("utm_source"));
        assertTrue(TestHost.waitFor(() -> server.requests(PlatformServer.EVENT).stream().anyMatch(r -> "app_launch".equals(r.param("event_name"))), 30000));
        // After app_launch is sent there are still two settings requests, so no third call was
        // made.
        assertEquals(2, server.requests(PlatformServer.SETTINGS).size());
    }
}
