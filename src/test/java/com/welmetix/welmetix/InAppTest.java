/*
 * Runs show() end to end against the platform server. After initialize has stored the campaigns
 * and the click id, each show() call draws the next campaign its repeat rules allow, found on
 * screen by its background colour. View and click stats are counted from the server's recorded
 * STATS requests. The static helpers advance Robolectric's main looper and search view trees;
 * InAppRulesTest reuses them as well.
 */
package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welmetix.platform.PlatformServer;
import com.welmetix.welmetix.internal.NVClickHandler;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 8: show(...) draws the stand-in's in-app campaigns on the Activity in front. */
@RunWith(RobolectricTestRunner.class)
public class InAppTest {
    private PlatformServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void showDrawsEachCampaignByItsRulesAndStopHidesIt() throws Exception {
        server = TestHost.start();
        Activity activity = TestHost.activity();
        activity.setContentView(new FrameLayout(activity));
        WelmeTixApi api = TestHost.initialized(activity);
        // show() needs both the stored campaigns and a known click id, so the test waits for both.
        assertTrue(TestHost.waitFor(() -> activity.getFileStreamPath("nv_notifications_" + TestHost.BID + ".txt").exists()
                && activity.getSharedPreferences("WelmeTix", 0).getBoolean("ClickIdCheck", false), 30000));

        // Top banner 5101: its HTML in a WebView on its colour; the view stat reaches the stand-in.
        api.show(null, null, null);
        View top = shown(activity, 0xFF1E88E5);
        WebView web = find(top, WebView.class);
        // The banner's HTML is checked through the data last given to loadDataWithBaseURL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Free delivery on every order"));
        assertTrue(until(() -> stat("5101", "uniqueView") == 1));
        api.stopNotification();
        assertTrue(until(() -> !top.isShown()));

        // 5101 is shown once a launch: bottom banner 5102 comes next, its image on rgba(0,0,0,0.8).
        api.show(null, null, null);
        // rgba(0,0,0,0.8) has alpha 0.8 × 255 = 204 = 0xCC, hence 0xCC000000.
        View bottom = shown(activity, 0xCC000000);
        // The image arrives later, so the test waits for the background to become a bitmap.
        assertTrue(until(() -> find(bottom, ImageView.class).getBackground() instanceof BitmapDrawable));
        bottom.performClick();
        // The click starts NVClickHandler with the campaign's link in its "url" extra.
        Intent click = shadowOf(activity).getNextStartedActivity();
        assertEquals(NVClickHandler.class.getName(), click.getComponent().getClassName());
        assertEquals(server.baseUrl() + "/offers/weekend", click.getStringExtra("url"));
        assertTrue(until(() -> stat("5102", "uniqueView") == 1 && stat("5102", "uniqueClick") == 1));
        cross(bottom).performClick();
        assertFalse(bottom.isShown());

        // 5102 was closed for the session ("0"): the popup 5103 comes next, its image on white.
        api.show(null, null, null);
        View popup = shown(activity, 0xFFFFFFFF);
        assertTrue(find(popup, ImageView.class).getBackground() instanceof BitmapDrawable);
        assertTrue(until(() -> stat("5103", "uniqueView") == 1));
        cross(popup).performClick();
        assertFalse(popup.isShown());
        // The id is stored as a quoted string inside the closed list's JSON.
        assertTrue(activity.getSharedPreferences("WelmeTix", 0).getString("NV_ClosedNotificationList", "").contains("\"5103\""));

        // 5103 was closed for a day ("1"): the full-screen banner 5104 opens in a dialog.
        api.show(null, null, null);
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog full = ShadowDialog.getLatestDialog();
        assertNotNull(first(full.getWindow().getDecorView(), v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable));
        View fullCross = cross(full.getWindow().getDecorView());
        assertTrue(until(fullCross::isShown));
        // The full-screen close button is recognised by its colour filter, which must hold this
        // colour.
        assertEquals(0xFFE53935, ((PorterDuffColorFilter) ((ImageView) fullCross).getColorFilter()).getColor());
        fullCross.performClick();
        assertTrue(until(() -> !full.isShowing()));
        assertTrue(until(() -> stat("5104", "uniqueView") == 1));

        // 5104 shows every time ("501"): again, now as a repeat view.
        api.show(null, null, null);
        // A new dialog, not the one just closed, proves the campaign was drawn again.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != full && ShadowDialog.getLatestDialog().isShowing()));
        // A repeat showing is recorded as "view", not "uniqueView".
        assertTrue(until(() -> stat("5104", "view") == 1));

        // Offline, show draws nothing and sends nothing.
        ShadowDialog.getLatestDialog().dismiss();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device counts as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        int requests = server.requests(PlatformServer.STATS).size();
        Dialog last = ShadowDialog.getLatestDialog();
        api.show(null, null, null);
        // until() returns false on timeout rather than failing, so it can assert that nothing
        // happens within 4 s.
        assertFalse(until(() -> ShadowDialog.getLatestDialog() != last, 4000));
        assertEquals(requests, server.requests(PlatformServer.STATS).size());

        // Given the application's context last, stop has no Activity to hide the banners on: it returns.
        WelmeTixApi.getInstance(activity.getApplication()).stopNotification();
    }

    // Runs the main looper with its clock (banners and close buttons appear after a delay) until cond holds.
    static boolean until(BooleanSupplier cond, long millis) throws InterruptedException {
        // Each pass advances the main looper's clock by 100 ms, so delayed posts run, then sleeps
        // 20 ms of real time so background threads can progress; the condition is checked once
        // more at the deadline.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (cond.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return cond.getAsBoolean();
    }

    static boolean until(BooleanSupplier cond) throws InterruptedException {
        // Default limit of 25 s.
        return until(cond, 25000);
    }

    /**
     * Counts only accepted requests for this campaign and action whose pageUrl is "Activity".
     */
    private int stat(String nid, String action) {
        int n = 0;
        for (PlatformServer.Recorded r : server.requests(PlatformServer.STATS)) {
            if (r.accepted && nid.equals(r.param("notificationID")) && action.equals(r.param("action"))
                    && "Activity".equals(r.param("pageUrl"))) n++;
        }
        return n;
    }

    /**
     * Breadth-first: the list grows while it is walked, so each added child is visited in turn;
     * the root is included.
     */
    static List<View> all(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        for (int i = 0; i < out.size(); i++) {
            if (out.get(i) instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) out.get(i);
                for (int c = 0; c < g.getChildCount(); c++) out.add(g.getChildAt(c));
            }
        }
        return out;
    }

    static <T extends View> T find(View root, Class<T> type) {
        // If no view matches, first() returns null, and casting null gives null.
        return type.cast(first(root, type::isInstance));
    }

    static View first(View root, Predicate<View> test) {
        for (View v : all(root)) if (test.test(v)) return v;
        return null;
    }

    /**
     * Only a ColorDrawable background counts; an image background never matches.
     */
    static boolean colored(View v, int color) {
        return v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == color;
    }

    // The view in the Activity's window with this background colour, once it is on screen.
    static View shown(Activity activity, int color) throws InterruptedException {
        // A one-element array lets the lambda hand the match out; the assertion fails with the
        // colour in hex if nothing appears within 25 s.
        View[] hit = new View[1];
        assertTrue("no view shown in colour " + Integer.toHexString(color), until(() ->
                (hit[0] = first(activity.getWindow().getDecorView(), v -> v.isShown() && colored(v, color))) != null));
        return hit[0];
    }

    // The close button: it carries the message's layout as its tag (banners, popup) or a colour filter (full screen).
    static View cross(View root) throws InterruptedException {
        View[] hit = new View[1];
        // Waits up to 25 s, then asserts a match was found.
        assertTrue(until(() -> (hit[0] = first(root, v -> v.hasOnClickListeners()
                && (v.getTag() instanceof View || v instanceof ImageView && ((ImageView) v).getColorFilter() != null))) != null));
        return hit[0];
    }
}
