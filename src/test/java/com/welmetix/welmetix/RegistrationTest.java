/*
 * Checks that initialization registers the FCM token with the local PlatformServer, and that
 * getPushRegistrationToken returns it only afterwards. Subscribe requests are split by whether
 * they carry a "topics" parameter: token registration has none, and push-preference updates do.
 * Two preference calls, one with topics and subscribe off and one with null and subscribe on, must
 * each produce a request with the matching topics string and subscribe flag.
 */
package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.welmetix.platform.PlatformServer;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: the push token is registered and stored, push preferences reach the stand-in, getPushRegistrationToken returns the token. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private PlatformServer server;

    @After
    public void stop() {
        server.stop();
    }

    /**
     * A fresh filtered list on each call, so the polling waits see new requests as they arrive.
     */
    private List<PlatformServer.Recorded> subscribes(boolean withTopics) {
        return server.requests(PlatformServer.SUBSCRIBE).stream()
                .filter(r -> r.params.containsKey("topics") == withTopics).collect(Collectors.toList());
    }

    @Test
    public void tokenRegisteredAndPreferencesSent() throws Exception {
        server = TestHost.start();
        Activity activity = TestHost.activity();
        WelmeTixApi api = WelmeTixApi.getInstance(activity);
        // Before initialize, no token is stored, so this returns null.
        assertNull(api.getPushRegistrationToken());
        TestHost.initialized(activity);

        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertTrue(TestHost.waitFor(() -> api.getPushRegistrationToken() != null && !subscribes(false).isEmpty(), 30000));
        assertEquals(token, api.getPushRegistrationToken().getString("subscriptionId"));
        PlatformServer.Recorded subscription = subscribes(false).get(0);
        assertTrue(subscription.accepted);
        assertEquals(token, subscription.param("subscriptionId"));
        // The registration must report the device id "device-1".
        assertEquals("device-1", subscription.param("deviceID"));

        api.pushPreferences(new JSONArray().put("news").put("offers"), false);
        api.pushPreferences(null, true);
        // Exactly two requests with topics, one for each pushPreferences call above.
        assertTrue(TestHost.waitFor(() -> subscribes(true).size() == 2, 30000));
        PlatformServer.Recorded off = subscribes(true).stream().filter(r -> "0".equals(r.param("subscribe"))).findFirst().get();
        // The topics array is joined with commas: ["news","offers"] becomes "news,offers".
        assertEquals("news,offers", off.param("topics"));
        assertEquals(token, off.param("subscriptionId"));
        PlatformServer.Recorded on = subscribes(true).stream().filter(r -> "1".equals(r.param("subscribe"))).findFirst().get();
        // A null topics array is sent as an empty string.
        assertEquals("", on.param("topics"));
    }
}
