/*
 * Runs one initialized SDK against a local PlatformServer with a response listener. It checks,
 * through both the recorded requests and the listener's JSON answers, how an event's scope decides
 * whether it is sent. It also checks the numeric code reported for success, a refused key, a
 * missing key and no network. All steps share the server, the preferences and the manifest
 * meta-data, so each step depends on the ones before it. The key is changed, removed and restored,
 * and the network is cut last.
 */
package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.welmetix.platform.PlatformServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under job 2 with analytics on: event scope, and the code of each outcome the listener gets. */
@RunWith(RobolectricTestRunner.class)
public class EventRulesTest {
    private PlatformServer server;
    /**
     * Answers arrive from other threads, which is why a copy-on-write list is used.
     */
    private final List<JSONObject> responses = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Recorded event requests for one event name, in arrival order.
     */
    private List<PlatformServer.Recorded> events(String name) {
        return server.requests(PlatformServer.EVENT).stream()
                .filter(r -> name.equals(r.param("event_name"))).collect(Collectors.toList());
    }

    /**
     * Listener answers for one name, matched on their eventName field.
     */
    private List<JSONObject> answers(String name) {
        return responses.stream().filter(r -> name.equals(r.optString("eventName"))).collect(Collectors.toList());
    }

    /**
     * Waits for at least count answers and returns the code of the count-th as a double, so the
     * asserts compare with a delta of 0.
     */
    private double code(String name, int count) throws Exception {
        assertTrue(name, TestHost.waitFor(() -> answers(name).size() >= count, 30000));
        return answers(name).get(count - 1).getDouble("code");
    }

    @Test
    public void scopeRulesAndResponseCodes() throws Exception {
        server = TestHost.start();
        WelmeTixApi api = TestHost.initialized(TestHost.activity());
        // Registered before any custom event so that no answer is missed.
        api.getEventResponse(responses::add);
        assertTrue(TestHost.waitFor(() -> events("app_launch").size() == 1, 30000));
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("WelmeTix", 0);

        // A scope of 7 or more days goes out as scope 1 and then not again within those days;
        // a scope under 7, or none, is sent every time.
        api.event("weekly", null, null, "7");
        assertEquals(0.0, code("weekly", 1), 0);
        assertEquals("1", events("weekly").get(0).param("scope"));
        // The send time is stored under nv_Periodicity4Event_ plus the event name; waiting for it
        // puts the next "weekly" inside the 7-day window.
        assertTrue(TestHost.waitFor(() -> prefs.contains("nv_Periodicity4Event_weekly"), 30000));
        api.event("weekly", null, null, "7");
        api.event("daily", null, null, "3");
        api.event("daily", null, null, "3");
        api.event("plain", null, null, null);
        // Waiting for the later "daily" and "plain" answers gives the second "weekly" time to
        // appear. One request and one answer then show it was dropped without any listener answer.
        code("daily", 2);
        code("plain", 1);
        assertEquals(1, events("weekly").size());
        assertEquals(1, answers("weekly").size());
        // A scope of 3 is sent as given, and an event with no scope goes out as "1".
        assertEquals("3", events("daily").get(1).param("scope"));
        assertEquals("1", events("plain").get(0).param("scope"));
        // Last sent eight days ago: due again.
        prefs.edit().putString("nv_Periodicity4Event_weekly", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() - 8L * 24 * 3600 * 1000))).commit();
        // Eight days is more than the 7-day scope, so the event is due and sent again.
        api.event("weekly", null, null, "7");
        code("weekly", 2);
        assertEquals(2, events("weekly").size());

        // Success (0) with the stand-in's message, which counts this device's sends.
        api.event("view", null, null, null);
        code("view", 1);
        api.event("view", null, null, null);
        // The message counts this device's sends of the event, giving 1 and then 2.
        assertEquals(0.0, code("view", 2), 0);
        assertTrue(answers("view").get(0).getString("message").startsWith("view recorded (1 "));
        assertTrue(answers("view").get(1).getString("message").startsWith("view recorded (2 "));

        // The stand-in refuses a wrong key: authentication error 12.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // A wrong key still produces a request; the server refuses it and the code is 12.
        metaData.putString("nv_bid_e", "wrong-key");
        api.event("refused", null, null, null);
        assertEquals(12.0, code("refused", 1), 0);
        assertFalse(events("refused").get(0).accepted);

        // No key: 7, no request.
        metaData.remove("nv_bid_e");
        // With the key removed, the code is 7 and no request is made.
        api.event("nokey", null, null, null);
        assertEquals(7.0, code("nokey", 1), 0);
        assertEquals(0, events("nokey").size());

        // Offline: 16, no request.
        metaData.putString("nv_bid_e", TestHost.KEY);
        // With no network the code is 16 and no request is made; this runs last so no later step
        // needs the network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        api.event("offline", null, null, null);
        assertEquals(16.0, code("offline", 1), 0);
        assertEquals(0, events("offline").size());
    }
}
