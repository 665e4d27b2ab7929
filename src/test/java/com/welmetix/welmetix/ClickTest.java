package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.welmetix.platform.PlatformServer;
import com.welmetix.welmetix.internal.NVClickHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 5: a tap on a posted push goes through NVClickHandler to its target, with click stats. */
@RunWith(RobolectricTestRunner.class)
public class ClickTest {
    private PlatformServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        server.stop();
    }

    /** Sends the PendingIntent as the system does on a tap, runs NVClickHandler, returns what it opened. */
    private Intent tap(PendingIntent pendingIntent) throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        while (shadowApp.getNextStartedActivity() != null) { }
        pendingIntent.send();
        Intent click = shadowApp.getNextStartedActivity();
        assertEquals(NVClickHandler.class.getName(), click.getComponent().getClassName());
        Robolectric.buildActivity(NVClickHandler.class, click).create();
        return shadowApp.getNextStartedActivity();
    }

    private boolean clickStats(String callToAction) {
        for (PlatformServer.Recorded r : server.requests(PlatformServer.STATS)) {
            if ("clicks".equals(r.param("action")) && "701".equals(r.param("notificationID"))
                    && callToAction.equals(r.param("callToAction"))) return true;
        }
        return false;
    }

    @Test
    public void tapOpensTargetSendsClickStatsAndClickInfoOnce() throws Exception {
        server = TestHost.start();
        WelmeTixApi api = TestHost.initialized(TestHost.activity());
        ShadowNotificationManager tray = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // A push before, as on a phone that has shown some: the button push below is built warm,
        // its intents within the same millisecond.
        api.getNV_FCMPayload(PushTest.payload("1", "700"));
        assertTrue(TestHost.waitFor(() -> tray.getNotification(700) != null, 30000));
        Intent push = PushTest.payload("1", "701");
        push.putExtra("actionParams", "{\"coupon\":\"C1\"}");
        push.putExtra("btnTitleOne", "Buy");
        push.putExtra("btnUrlOne", "https://shop.example/buy");
        push.putExtra("btnTargetOne", "1");
        push.putExtra("btnTitleTwo", "Later");
        push.putExtra("btnUrlTwo", "https://shop.example/later");
        push.putExtra("btnTargetTwo", "1");
        api.getNV_FCMPayload(push);
        assertTrue(TestHost.waitFor(() -> tray.getNotification(701) != null, 30000));
        Notification n = tray.getNotification(701);
        assertEquals(2, n.actions.length);

        Intent opened = tap(n.contentIntent);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/701", opened.getDataString());
        assertEquals("C1", opened.getStringExtra("coupon"));
        assertNull("the tapped push is removed", tray.getNotification(701));
        assertTrue(TestHost.waitFor(() -> clickStats("0"), 30000));

        JSONObject click = api.getClickInfoCP();
        assertNotNull(click);
        assertEquals("701", click.getString("nid"));
        assertEquals("https://shop.example/701", click.getString("url"));
        assertEquals("0", click.getString("callToAction"));
        assertEquals("C1", click.getJSONObject("actionParams").getString("coupon"));
        assertNull("handed out once", api.getClickInfoCP());

        // Each button opens its own target, not the body's.
        assertEquals("https://shop.example/buy", tap(n.actions[0].actionIntent).getDataString());
        assertEquals("1", api.getClickInfoCP().getString("callToAction"));
        assertEquals("https://shop.example/later", tap(n.actions[1].actionIntent).getDataString());
        assertEquals("2", api.getClickInfoCP().getString("callToAction"));
        assertTrue(TestHost.waitFor(() -> clickStats("1") && clickStats("2"), 30000));
    }
}
