package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.welmetix.platform.PlatformServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.LinkedHashSet;
import java.util.Set;

/** Job 11: the app's channel calls change the channels NotificationManager holds; pushes post on them. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    private PlatformServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void channelCallsChangeTheChannelsAndPushesPostOnThem() throws Exception {
        server = TestHost.start();
        WelmeTixApi api = TestHost.initialized(TestHost.activity());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager tray = shadowOf(nm);

        api.createNotificationChannelGroup("offers", "Offers");
        Set<String> channels = new LinkedHashSet<>();
        channels.add("{\"id\":\"promo\",\"name\":\"Promotions\",\"importance\":3,\"groupId\":\"offers\"}");
        channels.add("news");
        channels.add("{\"name\":\"no id\"}");
        api.createNotificationChannel(channels);
        assertNotNull(nm.getNotificationChannelGroup("offers"));
        NotificationChannel promo = nm.getNotificationChannel("promo");
        assertEquals("Promotions", String.valueOf(promo.getName()));
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, promo.getImportance());
        assertEquals("offers", promo.getGroup());
        assertEquals("news", String.valueOf(nm.getNotificationChannel("news").getName()));
        assertEquals(2, nm.getNotificationChannels().size());

        // A push names its channel; one the app never created falls back to the SDK's own.
        Intent onPromo = PushTest.payload("1", "801");
        onPromo.putExtra("channel", "promo");
        api.getNV_FCMPayload(onPromo);
        Intent onMissing = PushTest.payload("1", "802");
        onMissing.putExtra("channel", "gone");
        api.getNV_FCMPayload(onMissing);
        assertTrue(TestHost.waitFor(() -> tray.getNotification(801) != null && tray.getNotification(802) != null, 30000));
        assertEquals("promo", tray.getNotification(801).getChannelId());
        assertEquals("nv_default_channel", tray.getNotification(802).getChannelId());
        assertNull(nm.getNotificationChannel("gone"));

        api.deleteNotificationChannel("news");
        assertNull(nm.getNotificationChannel("news"));
        assertNotNull(nm.getNotificationChannel("promo"));
        api.deleteNotificationChannelGroup("offers");
        assertNull(nm.getNotificationChannelGroup("offers"));
        assertNull("a group takes its channels with it", nm.getNotificationChannel("promo"));

        // With its channel gone, the next push on it takes the fallback.
        Intent again = PushTest.payload("1", "803");
        again.putExtra("channel", "promo");
        api.getNV_FCMPayload(again);
        assertTrue(TestHost.waitFor(() -> tray.getNotification(803) != null, 30000));
        assertEquals("nv_default_channel", tray.getNotification(803).getChannelId());
    }
}
