package com.welmetix.welmetix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.google.android.gms.location.Geofence;
import com.welmetix.platform.PlatformServer;

import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The block window of stopGeofencePushforDateTime and the two-hour rule per geofence push. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceRulesTest {
    private PlatformServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void blockWindowInMinutesOfItsHoursThenOnePushPerTwoHours() throws Exception {
        server = TestHost.start();
        Activity activity = TestHost.activity();
        // The stand-in's geofences, stored as the settings answer stores them.
        try (OutputStreamWriter out = new OutputStreamWriter(activity.openFileOutput("nv_geofence_" + TestHost.BID + ".txt", 0))) {
            // This is the file GeofenceTest waits for after initialize, so the test needs no
            // settings request.
            out.write(server.data().getJSONArray("geofences").toString());
        }
        WelmeTixApi api = WelmeTixApi.getInstance(activity);

        // Half an hour into a one-hour block, in either date form the app may give: nothing.
        api.stopGeofencePushforDateTime(GeofenceTest.now(-30), 1);
        GeofenceTest.transition(activity, "9101-0", Geofence.GEOFENCE_TRANSITION_ENTER);
        // The dd/MM/yyyy HH:mm form gives the same one-hour block, starting 30 minutes ago, so
        // this transition must also post nothing.
        api.stopGeofencePushforDateTime(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() - 30 * 60000L)), 1);
        GeofenceTest.transition(activity, "9101-0", Geofence.GEOFENCE_TRANSITION_ENTER);
        // One negative wait covers both transitions. It always runs the full 5 s, so it is shorter
        // than the 30 s positive waits.
        assertFalse(TestHost.waitFor(() -> GeofenceTest.geoPush(activity) != null, 5000));

        // Two hours after the start of a one-hour block: the push is posted.
        api.stopGeofencePushforDateTime(GeofenceTest.now(-120), 1);
        // The block is measured from its start: it began 120 minutes ago, so a one-hour block
        // ended 60 minutes ago. EXIT posts just as ENTER would.
        GeofenceTest.transition(activity, "9101-0", Geofence.GEOFENCE_TRANSITION_EXIT);
        assertTrue(TestHost.waitFor(() -> GeofenceTest.geoPush(activity) != null, 30000));

        // The same geofence again within two hours: nothing.
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // cancelAll cleared the last push, so geoPush only sees a new one. 9101-0 posted moments
        // ago, well inside two hours.
        GeofenceTest.transition(activity, "9101-0", Geofence.GEOFENCE_TRANSITION_ENTER);
        assertFalse(TestHost.waitFor(() -> GeofenceTest.geoPush(activity) != null, 5000));
    }
}
