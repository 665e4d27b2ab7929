/*
 * Checks that an event with attributes reaches the platform server with its attributes, ltv and
 * scope. It also checks that an event with an empty name is answered to the registered listener as
 * a failure and is never sent. The test starts the server, initializes the API, registers a
 * listener that collects every answer, waits for app_launch, then fires both events. events()
 * reads the requests the server recorded, and answer() waits for the listener's reply.
 */
package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmetix.platform.PlatformServer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: an event with attributes reaches the stand-in; one with an empty name fails to the listener and is not sent. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private PlatformServer server;
    /**
     * A thread-safe list, so the test thread can stream it while the listener appends answers.
     */
    private final List<JSONObject> responses = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        server.stop();
    }

    private List<PlatformServer.Recorded> events(String name) {
        return server.requests(PlatformServer.EVENT).stream()
                .filter(r -> name.equals(r.param("event_name"))).collect(Collectors.toList());
    }

    private JSONObject answer(String name) throws Exception {
        // Polls for up to 30 s for a matching eventName, so the get() below always finds an
        // element.
        assertTrue(name, TestHost.waitFor(() -> responses.stream().anyMatch(r -> name.equals(r.optString("eventName"))), 30000));
        return responses.stream().filter(r -> name.equals(r.optString("eventName"))).findFirst().get();
    }

    @Test
    public void eventWithAttributesIsSentAndEmptyNameFails() throws Exception {
        server = TestHost.start();
        WelmeTixApi api = TestHost.initialized(TestHost.activity());
        // Registered before any event is fired, so no answer can be missed.
        api.getEventResponse(responses::add);
        // The app-launch event arriving means the settings answer turned analytics on.
        assertTrue(TestHost.waitFor(() -> events("app_launch").size() == 1, 30000));

        // The last two arguments come back as the ltv and scope parameters asserted below.
        api.event("purchase", new JSONObject().put("item", "shoes").put("price", 40), "40", "2");
        api.event("", new JSONObject().put("item", "hat"), null, null);

        JSONObject ok = answer("purchase");
        assertEquals("success", ok.getString("status"));
        PlatformServer.Recorded sent = events("purchase").get(0);
        assertTrue(sent.accepted);
        JSONObject attributes = new JSONObject(sent.param("attributes"));
        assertEquals("shoes", attributes.getString("item"));
        assertEquals(40, attributes.getInt("price"));
        assertEquals("40", sent.param("ltv"));
        assertEquals("2", sent.param("scope"));

        JSONObject failed = answer("");
        assertEquals("fail", failed.getString("status"));
        // getDouble reads the code whether it was stored as an int or a double; delta 0 demands
        // exactly 1.
        assertEquals(1.0, failed.getDouble("code"), 0);
        assertEquals("hat", failed.getJSONObject("attributes").getString("item"));
        assertEquals(0, events("").size());
    }
}
