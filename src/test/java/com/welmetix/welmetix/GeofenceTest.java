package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.welmetix.platform.PlatformServer;
import com.welmetix.welmetix.geofence.GeofenceTransitionsIntentService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 10: geofences from the settings answer are registered; a transition posts the push unless blocked. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private PlatformServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void transitionPostsThePushUnlessStopped() throws Exception {
        server = TestHost.start();
        Application app = RuntimeEnvironment.getApplication();
        // Granted so the SDK gets as far as the Play services registration call, whose failure is
        // logged below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The app's merged manifest carries Play services' version meta-data (from play-services-basement).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putInt("com.google.android.gms.version", app.getResources().getInteger(com.google.android.gms.common.R.integer.google_play_services_version));
        Activity activity = TestHost.activity();
        WelmeTixApi api = TestHost.initialized(activity);

        // initialize stores the geofences and asks Play services to register them; it is absent
        // here, so the SDK logs that and goes on.
        assertTrue(TestHost.waitFor(() -> activity.getFileStreamPath("nv_geofence_" + TestHost.BID + ".txt").exists(), 30000));
        assertTrue(TestHost.waitFor(() -> logged("NV-FGD", "geofences not registered"), 30000));
        // Cleared so the next wait matches only the log of fetchGeofence, not the one left by
        // initialize.
        ShadowLog.clear();
        api.fetchGeofence();
        assertTrue(TestHost.waitFor(() -> logged("NV-FGD", "geofences not registered"), 30000));

        // A carousel geofence posts its push; its slides are stored apart from the geofences.
        transition(activity, "9102-0", Geofence.GEOFENCE_TRANSITION_ENTER);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push is posted under tag "geo", and its id is the number before the dash: "9102-0"
        // gives 9102.
        assertTrue(TestHost.waitFor(() -> shadowOf(nm).getNotification("geo", 9102) != null, 30000));

        // Blocked from now for an hour: the transition posts nothing.
        api.stopGeofencePushforDateTime(now(0), 1);
        // now(0) with 1 hour blocks from this minute until an hour later.
        transition(activity, "9101-0", Geofence.GEOFENCE_TRANSITION_ENTER);
        assertFalse(TestHost.waitFor(() -> geoPush(activity) != null, 5000));

        // Block lifted: the same transition posts the stored push.
        api.stopGeofencePushforDateTime(now(0), 0);
        // Zero hours lifts the block, so the identical transition now posts.
        transition(activity, "9101-0", Geofence.GEOFENCE_TRANSITION_ENTER);
        assertTrue(TestHost.waitFor(() -> geoPush(activity) != null, 30000));
        Notification push = geoPush(activity);
        assertEquals("You are near our store", push.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Drop in for a free coffee today.", push.extras.getString(Notification.EXTRA_TEXT));
        // A posted push also sends a stat, so at least one STATS request must reach the server.
        assertTrue(TestHost.waitFor(() -> !server.requests(PlatformServer.STATS).isEmpty(), 30000));
    }

    /**
     * ShadowLog keeps entries across waits until cleared, so any earlier matching message also
     * counts.
     */
    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }

    // "yyyy-MM-dd HH:mm:ss" minutes from now.
    static String now(int minutes) {
        // minutes is widened to long before multiplying: -120 gives -7,200,000 ms.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    // Delivers the intent Play services sends for a transition: the event extras GeofencingEvent.fromIntent reads.
    static void transition(Context context, String requestId, int type) {
        // Only the request id and transition type matter to the event. The region and expiry are
        // set because Geofence.Builder.build() requires them.
        Geofence geofence = new Geofence.Builder().setRequestId(requestId).setCircularRegion(52.3731, 4.8922, 200)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(type).build();
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        // marshall copied the bytes out, so the parcel can be recycled before the intent is built.
        parcel.recycle();
        Intent intent = new Intent(context, GeofenceTransitionsIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", type)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
        // handleIntent runs the service's handling on the calling thread, not on a worker thread.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, intent).create().handleIntent();
    }

    static Notification geoPush(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tag "geo" and id 9101, from request id "9101-0".
        return shadowOf(nm).getNotification("geo", 9101);
    }
}
