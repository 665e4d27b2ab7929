/*
 * Tests which stored campaign show() picks and how closing or answering one keeps it away. No
 * server is used: app() writes the campaigns straight into the notifications file, sets the click
 * id as known and resets the session lists kept in static fields of WelmeTixApiCore. Each campaign
 * has its own background colour, so InAppTest.shown tells which one appeared. The first test walks
 * seven campaigns through the closed list, the answered-survey list and NV.stopShowAgain. The
 * second holds back the click id on a background thread to check that a survey's page waits for
 * it.
 */
package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The show rules of ReadInAppNotification and the close rules of the layouts, on stored campaigns. */
@RunWith(RobolectricTestRunner.class)
public class InAppRulesTest {
    /**
     * 86,400,000 ms.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private Activity activity;
    private SharedPreferences prefs;

    @Test
    public void closedSurveyAndSessionListsPickTheMessageShown() throws Exception {
        // Campaigns 1, 2, 3, 5 and 7 are top banners (template "1"), 4 is a survey popup (template
        // "101") and 6 uses template "3"; "#A00001" appears as background 0xFFA00001, and so on.
        WelmeTixApi api = app(top("1", "#A00001", "2"), top("2", "#A00002", "501"), top("3", "#A00003", "501"),
                new JSONObject().put("notificationID", "4").put("template", "101").put("bgColor", "#A00004").put("nv_repeatClick", "0"),
                top("5", "#A00005", "501").put("nv_repeatClick", "0"),
                new JSONObject().put("notificationID", "6").put("template", "3").put("description", "<p>6</p>").put("bgColor", "#A00006")
                        .put("ctaBgColor", "#000000").put("nv_repeatClick", "0"),
                top("7", "#A00007", "501"));
        // 1 was closed until yesterday, 2 until tomorrow; 3's survey was answered this session.
        prefs.edit().putString("NV_ClosedNotificationList", new JSONArray()
                .put(new JSONObject().put("nid", "1").put("conditionVal", "1").put("resumeDate", date(-DAY)))
                .put(new JSONObject().put("nid", "2").put("conditionVal", "1").put("resumeDate", date(DAY))).toString()).commit();
        // Must follow app(), which empties this static list.
        WelmeTixApiCore.nv_surveyCTAClickedList.put(new JSONObject().put("nid", "3"));

        // 1's resume date has passed, 2's has not and 3's survey is answered, so 1 is shown; the
        // expired entry for 1 is dropped from the list, while 2's stays.
        api.show(null, null, null);
        View one = InAppTest.shown(activity, 0xFFA00001);
        String closed = prefs.getString("NV_ClosedNotificationList", "");
        assertFalse(closed.contains("\"nid\":\"1\""));
        assertTrue(closed.contains("\"nid\":\"2\""));
        // Closing 1 ("2") keeps it away for two days.
        InAppTest.cross(one).performClick();
        // The new closing is appended, so it is the last entry.
        JSONArray list = new JSONArray(prefs.getString("NV_ClosedNotificationList", ""));
        JSONObject entry = list.getJSONObject(list.length() - 1);
        assertEquals("1", entry.getString("nid"));
        long resume = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(entry.getString("resumeDate")).getTime();
        // Two days is 172,800,000 ms; the 120,000 ms tolerance absorbs the time the test itself
        // takes.
        assertTrue(Math.abs(resume - System.currentTimeMillis() - 2 * DAY) < 120000);

        // The survey popup 4 loads the platform's survey page and shows once the page has loaded;
        // the page's NV.stopShowAgain() (repeatClick "0") keeps it away for the session.
        api.show(null, null, null);
        // The survey's view is added to viewsList at once (index 1, after banner 1), but it waits
        // for both the view and a loaded URL.
        assertTrue(InAppTest.until(() -> WelmeTixApiCore.viewsList.size() == 2
                && shadowOf(InAppTest.find((View) WelmeTixApiCore.viewsList.get(1), WebView.class)).getLastLoadedUrl() != null));
        WebView page = InAppTest.find((View) WelmeTixApiCore.viewsList.get(1), WebView.class);
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("/user/survey/modal", url.getPath());
        assertEquals("4", url.getQueryParameter("notificationid"));
        // Robolectric's WebView loads nothing, so the test fires onPageFinished itself to let the
        // survey appear.
        shadowOf(page).getWebViewClient().onPageFinished(page, url.toString());
        InAppTest.shown(activity, 0xFFA00004);
        stopShowAgain(page);

        // A banner's or a popup's own HTML may call NV.stopShowAgain() too.
        api.show(null, null, null);
        // Banner 5 is shown because 4 is stopped for the session; here the banner's own WebView
        // carries the NV interface.
        stopShowAgain(InAppTest.find(InAppTest.shown(activity, 0xFFA00005), WebView.class));
        api.show(null, null, null);
        // Campaign 6 is the fourth view of the run (after 1, 4 and 5), hence index 3.
        assertTrue(InAppTest.until(() -> WelmeTixApiCore.viewsList.size() == 4));
        page = InAppTest.find((View) WelmeTixApiCore.viewsList.get(3), WebView.class);
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        InAppTest.shown(activity, 0xFFA00006);
        stopShowAgain(page);
        api.show(null, null, null);
        // Every earlier campaign is now closed, answered or stopped for the session, leaving 7.
        InAppTest.shown(activity, 0xFFA00007);
    }

    @Test
    public void surveysWaitForTheClickIdOffTheMainThread() throws Exception {
        WelmeTixApi api = app(new JSONObject().put("notificationID", "8").put("template", "101").put("bgColor", "#A00008"),
                new JSONObject().put("notificationID", "9").put("template", "102").put("bgColor", "#A00009"));
        // Sets the click id as unknown and returns the latch that releases it.
        CountDownLatch resolve = clickIdOnceReleased("click-8");
        api.show(null, null, null);
        assertTrue(InAppTest.until(() -> WelmeTixApiCore.viewsList.size() == 1));
        waitsForClickId(InAppTest.find((View) WelmeTixApiCore.viewsList.get(0), WebView.class), resolve, "click-8");

        // Marks 8 as shown this session, so the next show() moves on to 9, which opens in a
        // dialog.
        WelmeTixApiCore.nv_inAppSessionList.put(new JSONObject().put("nid", "8"));
        resolve = clickIdOnceReleased("click-9");
        api.show(null, null, null);
        assertTrue(InAppTest.until(() -> ShadowDialog.getLatestDialog() != null));
        waitsForClickId(InAppTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class), resolve, "click-9");
    }

    // Plays the click id request still under way: the id is stored once the latch is released, or after 10 s.
    private CountDownLatch clickIdOnceReleased(String clickId) {
        // Removing the id and clearing ClickIdCheck makes the SDK treat the click id request as
        // still under way.
        prefs.edit().remove("nv_anal_id").putBoolean("ClickIdCheck", false).commit();
        CountDownLatch latch = new CountDownLatch(1);
        new Thread(() -> {
            try {
                // The wait is bounded and an interrupt is ignored, so the id is always written in
                // the end.
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            prefs.edit().putString("nv_anal_id", clickId).putBoolean("ClickIdCheck", true).commit();
        }).start();
        return latch;
    }

    // The survey was built while the main thread ran on; its page loads once the click id is known.
    private void waitsForClickId(WebView page, CountDownLatch latch, String clickId) throws Exception {
        // Before the release the id is still unknown and the page has loaded nothing, yet the view
        // already exists, so the main thread was not blocked.
        assertFalse(prefs.getBoolean("ClickIdCheck", false));
        assertNull(shadowOf(page).getLastLoadedUrl());
        latch.countDown();
        assertTrue(InAppTest.until(() -> shadowOf(page).getLastLoadedUrl() != null));
        // The loaded URL carries the id that was released, as its clickID parameter.
        assertEquals(clickId, Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("clickID"));
    }

    /**
     * Calls the NV interface's stopShowAgain() the way the page's script would.
     */
    private static void stopShowAgain(WebView page) throws Exception {
        Object nv = shadowOf(page).getJavascriptInterface("NV");
        Method method = nv.getClass().getMethod("stopShowAgain");
        // Lets invoke succeed even when the interface object's class is not public.
        method.setAccessible(true);
        method.invoke(nv);
    }

    // An app with an Activity in front, these campaigns stored as the settings answer stores them,
    // and the session lists as initialize makes them.
    private WelmeTixApi app(JSONObject... campaigns) throws Exception {
        activity = TestHost.activity();
        // A content view gives banners a place to attach in the Activity's window.
        activity.setContentView(new FrameLayout(activity));
        prefs = activity.getSharedPreferences("WelmeTix", 0);
        // ClickIdCheck true marks the click id as known, so surveys need not wait for it.
        prefs.edit().putInt("bid", TestHost.BID).putBoolean("ClickIdCheck", true).commit();
        try (OutputStreamWriter out = new OutputStreamWriter(activity.openFileOutput("nv_notifications_" + TestHost.BID + ".txt", 0))) {
            out.write(new JSONArray(Arrays.asList(campaigns)).toString());
        }
        // These static lists outlive a single test method, so each test starts with empty session
        // state.
        WelmeTixApiCore.viewsList = new ArrayList();
        WelmeTixApiCore.nv_inAppSessionList = new JSONArray();
        WelmeTixApiCore.nv_surveyCTAClickedList = new JSONArray();
        return WelmeTixApi.getInstance(activity);
    }

    /**
     * A template "1" banner whose nv_repeatClose sets how long closing it keeps it away.
     */
    private static JSONObject top(String nid, String color, String repeatClose) throws Exception {
        return new JSONObject().put("notificationID", nid).put("template", "1").put("description", "<p>" + nid + "</p>")
                .put("bgColor", color).put("ctaBgColor", "#000000").put("nv_repeatClose", repeatClose);
    }

    /**
     * Same format the SDK uses for resumeDate, which the first test parses back.
     */
    private static String date(long fromNow) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + fromNow));
    }
}
