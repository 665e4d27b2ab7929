/*
 * Sends one FCM payload for each template type through getNV_FCMPayload and checks the
 * notification that each one posts: its title, text and click intent, plus the picture or big view
 * where the template has one. It also checks the ongoing sticky push on its own id, and waits
 * until the server has an accepted "views" stat for every nid. A delayed push must wait for its
 * alarm, which the test fires by hand. The payload() and images() helpers are static, and
 * PushActionsTest builds its pushes with them too. A second test checks isPayloadFromNvPlatform
 * with no server.
 */
package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welmetix.platform.PlatformServer;
import com.welmetix.welmetix.push.GifPN;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.LinkedHashMap;
import java.util.Map;

/** Job 4: each template of an FCM payload posts its notification and sends its view stats. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private PlatformServer server;

    @After
    public void stop() {
        // Clears the static flag that the GIF push sets. The null check covers the second test,
        // which starts no server.
        GifPN.playNotificationCheck = false;
        if (server != null) server.stop();
    }

    /**
     * Base payload: nv_source "1" marks it as the platform's, and the title, message, sid and url
     * are built from the nid, so assertions can rebuild them. For example, nid 601 gives "Title
     * 601" and "Message 601".
     */
    static Intent payload(String type, String nid) {
        Intent intent = new Intent();
        intent.putExtra("nv_source", "1");
        intent.putExtra("type", type);
        intent.putExtra("nid", nid);
        intent.putExtra("sid", "s" + nid);
        intent.putExtra("title", "Title " + nid);
        intent.putExtra("message", "Message " + nid);
        intent.putExtra("url", "https://shop.example/" + nid);
        intent.putExtra("target", "1");
        return intent;
    }

    static String images(String base, int count) throws Exception {
        JSONArray array = new JSONArray();
        for (int i = 0; i < count; i++) {
            array.put(new JSONObject().put("d", base + "/img/slide" + i + "_80x40.png").put("k", "1").put("v", "https://shop.example/slide" + i));
        }
        return array.toString();
    }

    @Test
    public void eachTemplatePostsItsNotificationAndSendsViewStats() throws Exception {
        server = TestHost.start();
        String img = server.baseUrl() + "/img/";
        WelmeTixApi api = TestHost.initialized(TestHost.activity());

        // LinkedHashMap keeps insertion order, so the pushes are sent from 601 to 609. Each key is
        // both the nid and the expected notification id.
        Map<String, Intent> pushes = new LinkedHashMap<>();
        pushes.put("601", payload("1", "601"));
        Intent rich = payload("2", "602");
        rich.putExtra("bigUrl", img + "rich_200x100.png");
        pushes.put("602", rich);
        Intent customRich = payload("7", "603");
        customRich.putExtra("bigUrl", img + "custom_200x100.png");
        pushes.put("603", customRich);
        Intent carousel = payload("6", "604");
        carousel.putExtra("crousel", images(server.baseUrl(), 3));
        pushes.put("604", carousel);
        Intent slider = payload("3", "605");
        slider.putExtra("crousel", images(server.baseUrl(), 3));
        pushes.put("605", slider);
        Intent gif = payload("5", "606");
        gif.putExtra("crousel", new JSONArray().put(new JSONObject().put("d", img + "f0.png"))
                .put(new JSONObject().put("d", img + "f1.png").put("t", "500")).toString());
        pushes.put("606", gif);
        Intent rating = payload("8", "607");
        rating.putExtra("crousel", "#FF0000");
        rating.putExtra("ratingApi", server.baseUrl() + "/mobile/api/rating?askReview=0");
        pushes.put("607", rating);
        Intent timer = payload("13", "608");
        timer.putExtra("crousel", new JSONArray().put(new JSONObject().put("k", "nv_timer_threshold").put("v", "120")).toString());
        pushes.put("608", timer);
        Intent sticky = payload("11", "609");
        JSONArray icons = new JSONArray();
        for (int i = 1; i <= 4; i++) {
            icons.put(new JSONObject().put("t", "Icon" + i).put("v", "https://shop.example/icon" + i).put("k", "1").put("d", img + "icon" + i + ".png"));
        }
        // For the sticky template, "crousel" is a JSON object whose sticky_push value is the icon
        // array encoded as a string, next to crossButton.
        sticky.putExtra("crousel", new JSONObject().put("sticky_push", icons.toString()).put("crossButton", "1").toString());
        pushes.put("609", sticky);

        // A custom rich push whose nid is no number: nothing is posted, and the app runs on.
        Intent noNumber = payload("7", "abc");
        noNumber.putExtra("bigUrl", img + "custom_200x100.png");
        // Sent before the others. The view-stats wait below still expects "abc" among the stats,
        // although no notification is posted for it.
        api.getNV_FCMPayload(noNumber);
        for (Intent push : pushes.values()) api.getNV_FCMPayload(push);

        Context app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager tray = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        for (String nid : pushes.keySet()) {
            // The sticky push has no title and posts on its own id, so it is checked separately
            // below.
            if (nid.equals("609")) continue;
            // The notification id is the numeric nid, so "601" is looked up as 601.
            int id = Integer.parseInt(nid);
            assertTrue("posted " + nid, TestHost.waitFor(() -> tray.getNotification(id) != null, 30000));
            Notification n = tray.getNotification(id);
            assertEquals("Title " + nid, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
            assertEquals("Message " + nid, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            assertNotNull("click " + nid, n.contentIntent);
        }
        // The rich templates show the downloaded picture, the carousel its own slide view.
        assertTrue(TestHost.waitFor(() -> tray.getNotification(602).extras.containsKey(Notification.EXTRA_PICTURE), 30000));
        assertNotNull(tray.getNotification(604).bigContentView);
        assertNotNull(tray.getNotification(605).bigContentView);
        // The sticky push has no title: its four icons and their labels, on the fixed id 1123.
        assertTrue(TestHost.waitFor(() -> tray.getNotification(1123) != null, 30000));
        Notification stickyPush = tray.getNotification(1123);
        assertTrue((stickyPush.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View view = stickyPush.contentView.apply(app, new FrameLayout(app));
        assertEquals("Icon1", ((TextView) view.findViewById(R.id.tv1)).getText().toString());
        assertEquals("Icon4", ((TextView) view.findViewById(R.id.tv4)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutFour).getVisibility());

        // The message lists the current nids to help when the check fails. The wait needs an
        // accepted views stat for every key and for "abc".
        assertTrue("view stats " + views(), TestHost.waitFor(() -> views().containsAll(pushes.keySet()) && views().contains("abc"), 30000));

        // A delayed push waits for its alarm. "time" (seconds) is read only as a long, so this
        // one is too large for an int.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so it can only be stored and read as
        // a long.
        api.getNV_FCMPayload(payload("1", "611").putExtra("time", 3000000000L));
        assertTrue(TestHost.waitFor(() -> alarms.peekNextScheduledAlarm() != null, 30000));
        // Expected to time out after 2000 ms with nothing posted.
        assertFalse("posted before its time", TestHost.waitFor(() -> tray.getNotification(611) != null, 2000));
        // Fires the alarm by sending its PendingIntent directly, since the shadow alarm manager
        // does not run it on its own.
        alarms.getNextScheduledAlarm().operation.send();
        assertTrue("posted when its alarm fires", TestHost.waitFor(() -> tray.getNotification(611) != null, 30000));
    }

    /**
     * Collects the notificationID of each accepted STATS request whose action is "views", in
     * request order, with duplicates kept.
     */
    private java.util.List<String> views() {
        java.util.List<String> nids = new java.util.ArrayList<>();
        for (PlatformServer.Recorded r : server.requests(PlatformServer.STATS)) {
            if (r.accepted && "views".equals(r.param("action"))) nids.add(r.param("notificationID"));
        }
        return nids;
    }

    @Test
    public void isPayloadFromNvPlatformTellsTheSdkPayloadFromAnother() {
        // No server is started here, which is why stop() checks for null.
        Activity activity = TestHost.activity();
        WelmeTixApi api = WelmeTixApi.getInstance(activity);
        assertTrue(api.isPayloadFromNvPlatform(payload("1", "610")));
        Intent other = new Intent().putExtra("title", "Other").putExtra("message", "From another sender");
        assertFalse(api.isPayloadFromNvPlatform(other));
        // An nv_source of "0" is refused just as a missing one is.
        assertFalse(api.isPayloadFromNvPlatform(other.putExtra("nv_source", "0")));
        assertFalse(api.isPayloadFromNvPlatform(new Intent()));
    }
}
