/*
 * Drives the SDK end to end as a Robolectric JUnit test. It writes the brand id, key and server
 * base URL into the app's meta-data, fixes the device's ANDROID_ID, starts a PlatformServer and
 * initialises WorkManager. It then calls WelmeTixApi in numbered steps. After each step it polls,
 * through waitFor and has, until the server has recorded the expected request or the phone shows
 * the expected notification or screen, and then prints the outcome. Robolectric does not run
 * started services or activities by itself, so the test builds them from the intents the SDK left
 * behind.
 */
package com.welmetix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.welmetix.platform.PlatformServer;
import com.welmetix.welmetix.WelmeTixApi;
import com.welmetix.welmetix.center.NotificationsListActivity;
import com.welmetix.welmetix.geofence.GeofenceTransitionsIntentService;
import com.welmetix.welmetix.internal.NVClickHandler;
import com.welmetix.welmetix.permission.NVPopupDesign;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * An app that embeds the SDK, on a phone that Robolectric plays: it enters its brand id, key and
 * server address in its manifest meta-data, starts the platform stand-in, initialises WorkManager,
 * calls the SDK for each job and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /**
     * The Robolectric application; its shadow supplies the package info, permissions, started
     * services and started activities used below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set at the start of run(); has() and last() read it, so they only work after the server has
     * started.
     */
    private PlatformServer server;

    @Test
    public void run() throws Exception {
        server = PlatformServer.start(4321, "example-key");
        // The shadow package manager returns this same PackageInfo object, so meta-data set on it
        // is what the SDK sees when it reads the manifest.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Bundle metaData = new Bundle();
        metaData.putInt("nv_bid", 4321);
        metaData.putString("nv_bid_e", "example-key");
        metaData.putString("nv_server", server.baseUrl());
        info.applicationInfo.metaData = metaData;
        // Gives every device-id read the same fixed value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        // WorkManager is initialised by hand before the SDK is first touched, because
        // WorkManager.getInstance throws if it was never initialised.
        WorkManager.initialize(app, new Configuration.Builder().build());
        // Both location permissions count as granted for any permission check the SDK makes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // setup() runs create, start and resume, so the activity is resumed when getInstance
        // receives it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new FrameLayout(activity));
        // Posted notifications are read from this manager's shadow in steps 4 and 10.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // 1. Start
        WelmeTixApi api = WelmeTixApi.getInstance(activity);
        // The listener is registered before initialize(), so it is already in place for the events
        // that initialize sends.
        api.getEventResponse(response -> print("2. event answer", response));
        api.firstCall();
        api.initialize();
        // Both the settings call and the app_launch event must have reached the server before the
        // started services are run.
        waitFor(() -> has(PlatformServer.SETTINGS, "bid", "4321") && has(PlatformServer.EVENT, "event_name", "app_launch"));
        // The install is tracked by CheckUpdateService, which only runs once runStartedServices
        // creates it from the recorded start intent.
        runStartedServices();
        waitFor(() -> has(PlatformServer.EVENT, "event_name", "install"));
        print("1. start", server.requests(PlatformServer.SETTINGS).size() + " settings call(s), events "
                + server.requests(PlatformServer.EVENT).stream().map(r -> r.param("event_name")).toList());

        // 2. Events
        api.event("purchase", new JSONObject().put("item", "shoes").put("price", 49), "49", "1");
        // The event is sent asynchronously, so the test polls the server's log before reading the
        // last event.
        waitFor(() -> has(PlatformServer.EVENT, "event_name", "purchase"));
        print("2. event recorded", last(PlatformServer.EVENT).param("attributes"));

        // 3. Users
        api.userIdentifier("user-7", new JSONObject().put("email", "user7@example.com"));
        // The uid only becomes non-null after the user call has been answered, so the test waits
        // for both conditions.
        waitFor(() -> has(PlatformServer.USER, "userID", "user-7") && api.getNvUid() != null);
        print("3. user recorded", last(PlatformServer.USER).param("userParams") + ", uuid " + api.getNvUid());

        // 4. Push received
        Intent push = new Intent();
        for (String[] pair : new String[][]{{"nv_source", "1"}, {"type", "2"}, {"nid", "8101"}, {"sid", "s-8101"},
                {"title", "Weekend sale"}, {"message", "Everything 20% off"}, {"target", "1"},
                {"url", server.baseUrl() + "/offers/weekend"}, {"bigUrl", server.baseUrl() + "/img/sale_360x180.png"}}) {
            push.putExtra(pair[0], pair[1]);
        }
        // Also checks an intent that has none of these extras, so the printout shows both the true
        // and the false case.
        print("4. from the platform", api.isPayloadFromNvPlatform(push) + " (another app's payload: "
                + api.isPayloadFromNvPlatform(new Intent().putExtra("from", "other")) + ")");
        api.getNV_FCMPayload(push);
        // Posting the push and sending its view stats both happen off the main thread, so the test
        // waits until both have happened.
        waitFor(() -> shadowOf(notifications).getNotification(8101) != null && has(PlatformServer.STATS, "type", "views"));
        Notification posted = shadowOf(notifications).getNotification(8101);
        print("4. push posted", shadowOf(posted).getContentTitle() + " / " + shadowOf(posted).getContentText()
                + ", view stats " + server.requests(PlatformServer.STATS).size());

        // 5. Push clicked
        Robolectric.buildActivity(NVClickHandler.class, shadowOf(posted.contentIntent).getSavedIntent()).create();
        waitFor(() -> has(PlatformServer.STATS, "type", "clicks"));
        // getNextStartedActivity removes the intent it returns, and getClickInfoCP is read twice
        // so the printout shows what a second read gives.
        print("5. push clicked", "opened " + shadowOf(app).getNextStartedActivity().getData()
                + ", click info " + api.getClickInfoCP() + ", again " + api.getClickInfoCP());

        // 6. Notification center
        api.showNotifications(0);
        // The center screen is started as an intent, so it has to be built here with that intent
        // before it shows anything.
        Intent center = shadowOf(app).getNextStartedActivity();
        NotificationsListActivity screen = Robolectric.buildActivity(NotificationsListActivity.class, center).setup().get();
        // The rows come in through a callback on the main thread, so the test polls while the
        // looper runs.
        waitFor(() -> rows(screen.getWindow().getDecorView()) > 0);
        print("6. center shows", rows(screen.getWindow().getDecorView()) + " notification(s)");

        // 7. Counts and data
        api.getNotificationCount(count -> print("7. unread", count));
        api.getNotificationCenterData(data -> print("7. center data", data.length() + " item(s)"));
        // Keeps the main looper running for two seconds, so both callbacks can print before step 8
        // starts.
        idle(2000);

        // 8. In-app
        api.show(null, null, "0");
        // The in-app view is confirmed only by its stats request.
        waitFor(() -> has(PlatformServer.STATS, "notificationID", "5101"));
        print("8. in-app shown", last(PlatformServer.STATS).param("notificationID") + " (" + last(PlatformServer.STATS).param("action") + ")");
        api.stopNotification();

        // 9. Deep link and scheduling
        api.parseDeepLink(Uri.parse("exampleapp://open?nv_anal_id=abc123&utm_source=newsletter"));
        api.scheduleNotification("8102", "promo", "2030-01-01 10:00:00", "Reminder", "Your cart is waiting",
                server.baseUrl() + "/cart", "");
        waitFor(() -> has(PlatformServer.SCHEDULE, "nid", "8102"));
        print("9. scheduled", last(PlatformServer.SCHEDULE).params);

        // 10. Geofence: the settings' geofences are stored; Play services (absent here) would
        // deliver a transition for one, so the host delivers it as Play services does.
        api.fetchGeofence();
        Geofence geofence = new Geofence.Builder().setRequestId("9101-0").setCircularRegion(52.3731, 4.8922, 200)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
        // Each geofence travels as the bytes of its parcel, so the Parcel is marshalled and then
        // recycled once the bytes have been copied out.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        Intent transition = new Intent(app, GeofenceTransitionsIntentService.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
        // create() followed by handleIntent() runs the service's intent handling on this thread,
        // the way Play services would.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, transition).create().handleIntent();
        waitFor(() -> shadowOf(notifications).getNotification("geo", 9101) != null);
        Notification geoPush = shadowOf(notifications).getNotification("geo", 9101);
        // waitFor can give up without reporting it, so a missing notification prints "none".
        print("10. geofence push", geoPush == null ? "none" : geoPush.extras.getString(Notification.EXTRA_TITLE));

        // 11. Channels
        Set<String> channels = new HashSet<>();
        // The channel is described as a JSON string with an id and a name.
        channels.add(new JSONObject().put("id", "offers").put("name", "Offers").toString());
        api.createNotificationChannel(channels);
        api.createNotificationChannelGroup("shop", "Shop");
        print("11. channels", "created '" + notifications.getNotificationChannel("offers").getName() + "', groups " + notifications.getNotificationChannelGroups().size());
        api.deleteNotificationChannel("offers");
        api.deleteNotificationChannelGroup("shop");

        // 12. Registration and preferences
        api.pushPreferences(new JSONArray().put("sale").put("news"), true);
        // The wait expects both topics as one comma-joined parameter value.
        waitFor(() -> has(PlatformServer.SUBSCRIBE, "topics", "sale,news"));
        print("12. token", api.getPushRegistrationToken() + ", topics " + last(PlatformServer.SUBSCRIBE).param("topics"));

        // 13. Permission
        api.activatePushPermissionPopup(new NVPopupDesign(), response -> print("13. permission", response));
        api.setAutoStartPermission(activity);
        // Gives the permission popup and the auto-start call one second of main-looper time before
        // the uid is printed.
        idle(1000);
        print("13. uid", api.getNvUid());
        server.stop();
    }

    /**
     * value.equals(...) returns false, not an exception, when a recorded request lacks the
     * parameter.
     */
    private boolean has(String path, String param, String value) {
        return server.requests(path).stream().anyMatch(r -> value.equals(r.param(param)));
    }

    /**
     * Returns the most recent request recorded for the path; it throws if none has been recorded.
     */
    private PlatformServer.Recorded last(String path) {
        return server.requests(path).get(server.requests(path).size() - 1);
    }

    /**
     * Adds up the adapter item counts of every RecyclerView in the tree and does not go into a
     * RecyclerView's own children. For example, a decor view that holds one RecyclerView with 3
     * items gives 3, and a view without adapters gives 0.
     */
    private static int rows(View view) {
        if (view instanceof RecyclerView) {
            return ((RecyclerView) view).getAdapter() == null ? 0 : ((RecyclerView) view).getAdapter().getItemCount();
        }
        int count = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += rows(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    private static void print(String job, Object result) {
        System.out.println("[example] " + job + ": " + result);
    }

    /**
     * The class name comes from the intent at run time, so the cast to a Service class cannot be
     * checked.
     */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent intent;
        // Takes each recorded service start until none is left, so a service started during
        // another's startCommand is run too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Passes flags 0 and start id 1; a service that calls stopSelf with that id matches
            // this start.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Polls at about 50 ms intervals for up to 30 seconds and returns without saying whether the
     * condition ever held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(50);
        }
    }

    /**
     * The do-while drains the looper at least once even for 0 ms, and the sleep gives the SDK's
     * background threads time to run.
     */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        } while (System.currentTimeMillis() < end);
    }
}
