/*
 * Exercises the buttons inside posted push templates by inflating their RemoteViews, clicking
 * views and replaying the resulting intents. Rating and carousel taps start
 * UpdateNotificationService, which the test runs as an activity and then waits for the re-posted
 * notification's new state. The GIF part checks the static play flag around the delete intent, and
 * shows that a tap after the static GifPN fields are cleared still re-posts the saved push. The
 * shared tray field is set once the SDK is initialized, and the helpers read it.
 */
package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.welmetix.platform.PlatformServer;
import com.welmetix.welmetix.internal.NVClickHandler;
import com.welmetix.welmetix.push.GifPN;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

/** The templates' own buttons: rating stars and submit, carousel next/previous, GIF dismissal. */
@RunWith(RobolectricTestRunner.class)
public class PushActionsTest {
    private PlatformServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Assigned in the test after the SDK is initialized; big() and update() read it.
     */
    private ShadowNotificationManager tray;

    @After
    public void stop() {
        server.stop();
    }

    /** The expanded view of the posted push, as the shade shows it. */
    private View big(int id) {
        // Inflates the current big view into a FrameLayout parent so findViewById and performClick
        // work as in the shade. Each call builds a fresh view from the latest posted notification.
        return tray.getNotification(id).bigContentView.apply(app, new FrameLayout(app));
    }

    /** Taps a view of the shade and returns the activity intent its PendingIntent started. */
    private Intent tap(View view, int viewId) {
        // Drains the queue of started activities so that the intent returned below is the one this
        // click started, or null if it started none.
        while (shadowApp.getNextStartedActivity() != null) { }
        view.findViewById(viewId).performClick();
        return shadowApp.getNextStartedActivity();
    }

    /** Taps a rating or carousel button, runs UpdateNotificationService with it, waits for the re-post. */
    private void update(int id, int viewId, java.util.function.Predicate<View> after) throws Exception {
        Intent intent = tap(big(id), viewId);
        assertEquals(UpdateNotificationService.class.getName(), intent.getComponent().getClassName());
        // UpdateNotificationService is started as an activity, so building it with the tapped
        // intent and calling create runs its handling.
        Robolectric.buildActivity(UpdateNotificationService.class, intent).create();
        // The predicate runs on a freshly inflated view, so it tests the re-posted notification
        // and not the tapped one.
        assertTrue(TestHost.waitFor(() -> tray.getNotification(id) != null && after.test(big(id)), 30000));
    }

    private boolean shown(View v, int viewId) {
        // findViewById must find the id in the inflated view; otherwise this throws a
        // NullPointerException.
        return v.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    @Test
    public void ratingCarouselAndGifButtons() throws Exception {
        server = TestHost.start();
        String img = server.baseUrl() + "/img/";
        WelmeTixApi api = TestHost.initialized(TestHost.activity());
        tray = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        Intent rating = PushTest.payload("8", "901");
        // The rating template takes a colour string in "crousel" rather than a JSON array.
        rating.putExtra("crousel", "#FF0000");
        // askReview=1 in the rating URL goes with the store-page check after submit.
        rating.putExtra("ratingApi", server.baseUrl() + "/mobile/api/rating?nid=901&askReview=1");
        api.getNV_FCMPayload(rating);
        Intent carousel = PushTest.payload("6", "902");
        carousel.putExtra("crousel", PushTest.images(server.baseUrl(), 3));
        api.getNV_FCMPayload(carousel);
        assertTrue(TestHost.waitFor(() -> tray.getNotification(901) != null && tray.getNotification(902) != null, 30000));

        // Rating: five stars (nv_push_rating_type), submit only once a star is chosen.
        View stars = big(901);
        assertFalse(shown(stars, R.id.rating_submit));
        // A sixth star exists in the layout but stays hidden, because the rating type allows five.
        assertFalse(shown(stars, R.id.rating_star6));
        // Tapping star 3 re-posts the push, and the wait ends when submit has become visible.
        update(901, R.id.rating_star3, v -> shown(v, R.id.rating_submit));
        Intent submit = tap(big(901), R.id.rating_submit);
        // The submit intent carries the chosen value, 3, under nv_rating.
        assertEquals(3, submit.getIntExtra("nv_rating", 0));
        assertTrue(submit.getBooleanExtra("nv_rating_submit", false));
        Robolectric.buildActivity(UpdateNotificationService.class, submit).create();
        // Checked right after create with no wait, so the removal must happen during onCreate.
        assertNull("submitted rating push is removed", tray.getNotification(901));
        assertEquals("market://details?id=" + app.getPackageName(), shadowApp.getNextStartedActivity().getDataString());
        // Polls the recorded rating requests for one with nid 901 and rating 3; any other request
        // is ignored.
        assertTrue(TestHost.waitFor(() -> {
            for (PlatformServer.Recorded r : server.requests("mobile/api/rating")) {
                if ("901".equals(r.param("nid")) && "3".equals(r.param("rating"))) return true;
            }
            return false;
        }, 30000));

        // Carousel: next and previous step the slides; the slide opens its own target.
        View first = big(902);
        // On slide 0 there is no previous slide, so its button is hidden.
        assertFalse(shown(first, R.id.nv_carouselPrevious));
        assertEquals("https://shop.example/slide0", tap(first, R.id.nv_carouselFrameImages).getStringExtra("url"));
        update(902, R.id.nv_carouselNext, v -> shown(v, R.id.nv_carouselPrevious));
        Intent slide = tap(big(902), R.id.nv_carouselFrameImages);
        assertEquals(NVClickHandler.class.getName(), slide.getComponent().getClassName());
        assertEquals("https://shop.example/slide1", slide.getStringExtra("url"));
        // Two nexts from slide 0 reach slide 2 of 3, the last slide, so the next button hides.
        update(902, R.id.nv_carouselNext, v -> !shown(v, R.id.nv_carouselNext));
        assertEquals("https://shop.example/slide2", tap(big(902), R.id.nv_carouselFrameImages).getStringExtra("url"));
        // Previous steps back from slide 2 to slide 1, where next shows again.
        update(902, R.id.nv_carouselPrevious, v -> shown(v, R.id.nv_carouselNext));
        assertEquals("https://shop.example/slide1", tap(big(902), R.id.nv_carouselFrameImages).getStringExtra("url"));

        // GIF: the frames play, posting the push again, until its dismissal reaches
        // PushDismissListener. Robolectric's SystemClock.sleep does not wait, so the frames come
        // without pause: the loop is stopped first, then the push removed, which it then stays.
        Intent gif = PushTest.payload("5", "903");
        // Two frames; the second carries "t" of 500.
        gif.putExtra("crousel", new JSONArray().put(new JSONObject().put("d", img + "g0.png"))
                .put(new JSONObject().put("d", img + "g1.png").put("t", "500")).toString());
        api.getNV_FCMPayload(gif);
        assertTrue(TestHost.waitFor(() -> tray.getNotification(903) != null, 30000));
        // The static flag is set while the GIF loop runs.
        assertTrue(GifPN.playNotificationCheck);
        View gifView = big(903);
        // Drains started services so runStartedServices runs only the one that the delete intent
        // starts.
        while (shadowApp.getNextStartedService() != null) { }
        // Sends the delete intent the way a swipe would.
        tray.getNotification(903).deleteIntent.send();
        TestHost.runStartedServices();
        assertFalse(GifPN.playNotificationCheck);
        // A 300 ms wait whose result is ignored, so a frame already in flight can post before the
        // push is cancelled.
        TestHost.waitFor(() -> false, 300);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(903);
        // The wait is expected to time out after 3000 ms with the push still absent.
        assertFalse("dismissed GIF is posted again", TestHost.waitFor(() -> tray.getNotification(903) != null, 3000));

        // Play tapped in a new process, where GifPN and its view are gone: the saved push is shown again.
        for (String name : new String[] {"instance", "bigRemoteView"}) {
            java.lang.reflect.Field field = GifPN.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The view inflated earlier still holds the play button's PendingIntent, so the click
        // works after the statics are gone.
        gifView.findViewById(R.id.gifBackground).performClick();
        TestHost.runStartedServices();
        assertTrue("GIF played after a restart", TestHost.waitFor(() -> tray.getNotification(903) != null, 30000));
        // Resets the static flag that the replay set, so it does not stay on.
        GifPN.playNotificationCheck = false;
    }
}
