/*
 * Exercises, under Robolectric, the persistence and helper layers that the SDK's jobs share, with
 * each test standing on its own against the application context. Most tests write through one
 * component and then read back through another, or through the raw preference file opened by name.
 * That pins that the components share one store and agree on key names and value types. Later
 * tests cover the settings-driven server-log switch, colour and resource lookups with their
 * fallbacks, and how network state is reported. No instance state is shared between tests except
 * the context field.
 */
package com.welmetix.welmetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.welmetix.welmetix.inapp.StoredListDetails;
import com.welmetix.welmetix.internal.ConnectivityHandler;
import com.welmetix.welmetix.internal.ListDataManager;
import com.welmetix.welmetix.internal.NVConfig;
import com.welmetix.welmetix.internal.NVCookiesManager;
import com.welmetix.welmetix.internal.ObjectSerializer;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.internal.logs.ServerLogsFormatter;
import com.welmetix.welmetix.internal.logs.ServerLogsIdentification;
import com.welmetix.welmetix.internal.prefs.NVEncryptedPreferenceManager;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;
import com.welmetix.welmetix.utilities.NVUtils;
import com.welmetix.welmetix.utilities.UIUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The stores and values every job rests on: the "WelmeTix" preferences, cookies, stored lists, server logs, UI values, network state. */
@RunWith(RobolectricTestRunner.class)
public class CoreStoreTest {
    /**
     * This is the key of the pending event queue. It is written below through the encrypted
     * manager and must be gone after either reset path.
     */
    private static final String QUEUE = "nvPendingUserEventData";
    /**
     * Every manager in these tests is built on this one application context, so they all open the
     * same preference files.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Opens the file directly by name, bypassing the managers, so each assertion checks what is
     * actually stored rather than what a manager reports.
     */
    private SharedPreferences file() {
        return app.getSharedPreferences("WelmeTix", Context.MODE_PRIVATE);
    }

    // Values written from an Activity come back in the type their readers ask for, in the file the center opens by name; null removes.
    @Test
    public void preferencesRoundTripThroughTheWelmeTixFile() {
        // Uses a real, set-up Activity so that the writes go through an Activity context while
        // later reads use the application context; the asserts below show both reach the same
        // file.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NVPreferenceManager prefs = new NVPreferenceManager(activity);
        // writeP is handed an int, a long, a string and a boolean. Each value is read back with
        // the matching typed getter, so storing everything as one type would fail the getInt,
        // getLong or getBoolean checks.
        prefs.writeP("bid", 4321);
        prefs.writeP("click_id_stored_time", 1700000000123L);
        prefs.writeP("nv_blockGeofencePushForHours", 120L);
        prefs.writeP("mode", "live");
        prefs.writeP("FirstCall", false);
        prefs.writeP("nv_anal_id", "click-1");
        prefs.writeP("nv_source", "referrer");
        // A second manager on the application context; its readP view must already hold what the
        // Activity-side manager wrote.
        SharedPreferences other = new NVPreferenceManager(app).readP();
        assertEquals(4321, other.getInt("bid", 0));
        assertEquals(1700000000123L, other.getLong("click_id_stored_time", 0));
        assertEquals(120L, file().getLong("nv_blockGeofencePushForHours", 0));
        assertEquals("live", file().getString("mode", null));
        assertFalse(file().getBoolean("FirstCall", true));

        // clearClickId takes the manager as an argument and clearSourceReferrer does not; both are
        // judged only by their keys disappearing from the raw file.
        NVUtils utils = new NVUtils(app);
        utils.clearClickId(prefs);
        utils.clearSourceReferrer();
        assertFalse(file().contains("nv_anal_id"));
        assertFalse(file().contains("nv_source"));
        // The handle returned earlier by readP sees the removal, so a reader holding it gets the
        // default value rather than the cleared id.
        assertEquals("", other.getString("nv_anal_id", ""));
        prefs.deleteP("mode");
        // Deleting a key that was never stored must simply return without failing.
        prefs.deleteP("never-stored");
        assertFalse(file().contains("mode"));
    }

    // The queue EventTracking writes through the encrypted manager is the one initialize() and a credentials reset clear.
    @Test
    public void pendingQueueIsClearedByTheResets() {
        // The value is written through the encrypted manager, yet the raw-file read below must
        // still find the event name in the text stored under the same key.
        NVEncryptedPreferenceManager queue = new NVEncryptedPreferenceManager(app);
        queue.writeP(QUEUE, "[{\"apiType\":\"nv_event\",\"eventName\":\"buy\"}]");
        assertTrue(file().getString(QUEUE, "").contains("buy"));
        NVPreferenceManager prefs = new NVPreferenceManager(app);
        // First reset path: clearing the stored events must remove the queue key.
        new NVUtils(app).clearStoredEventsFromPref(prefs);
        assertFalse(queue.readPOrEditP().contains(QUEUE));

        // Second reset path: the queue is refilled and credential, user, device, periodicity and
        // log-switch keys are added beside it; nvSdkReset must remove every one of them.
        queue.writeP(QUEUE, "[{\"apiType\":\"settings\"}]");
        prefs.writeP("bid", 4321);
        prefs.writeP("userID", "u1");
        prefs.writeP("ANDROID_ID", "device-1");
        prefs.writeP("nv_Periodicity4Event_buy", "2024-05-01 10:20:30");
        prefs.writeP("IsStopServerLogs", false);
        new NVUtils(app).nvSdkReset();
        for (String key : new String[]{QUEUE, "bid", "userID", "ANDROID_ID", "nv_Periodicity4Event_buy", "IsStopServerLogs"}) {
            // Each key is checked through the encrypted manager's view and named in the failure
            // message.
            assertFalse(key, queue.readPOrEditP().contains(key));
        }
    }

    // The settings request starts right after fetchAndroidID and sends the stored id.
    @Test
    public void androidIdIsStoredBeforeFetchReturns() {
        // With no ANDROID_ID in the secure settings, nothing is stored, so the key stays absent
        // rather than being stored as empty.
        NVConfig.fetchAndroidID(app);
        assertFalse(file().contains("ANDROID_ID"));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // Once the secure setting holds a value, a single call has stored it by the time it
        // returns, which the request that follows depends on.
        NVConfig.fetchAndroidID(app);
        assertEquals("a1b2c3", new NVPreferenceManager(app).readP().getString("ANDROID_ID", null));
    }

    /**
     * Checks four things: a fresh manager has no data, valid JSON is kept, blank or null input
     * leaves the earlier value in place, and a later valid parse replaces it.
     */
    @Test
    public void cookiesAreKeptParsedAndChecked() {
        NVCookiesManager cookies = new NVCookiesManager(app);
        assertNull(cookies.getCookiesData());
        cookies.parseCookiesData("{\"c1\":\"v1\"}");
        cookies.parseCookiesData("  ");
        cookies.parseCookiesData(null);
        // A new manager reads the same text, so parsed data is persisted rather than held only in
        // the instance.
        assertEquals("{\"c1\":\"v1\"}", new NVCookiesManager(app).getCookiesData());
        cookies.checkForCookiesData();
        assertEquals("{\"c1\":\"v1\"}", cookies.getCookiesData());
        cookies.parseCookiesData("{\"c2\":\"v2\"}");
        assertEquals("{\"c2\":\"v2\"}", cookies.getCookiesData());
        // What cannot be sent as cookieData is dropped at the first-call setup.
        file().edit().putString("nv_campaign_cookie", "null").apply();
        // The literal text "null" under the campaign-cookie key counts as no data and is cleared,
        // so getCookiesData returns null rather than that four-letter string.
        cookies.checkForCookiesData();
        assertNull(cookies.getCookiesData());
    }

    // The in-app per-launch counts, as WelmeTixApiCore.clearPerAppLaunchCount reads, resets and stores them.
    @Test
    public void storedListsRoundTrip() throws Exception {
        ListDataManager lists = new ListDataManager(app);
        // An absent list reads as null, not as an empty list, so callers must check for null
        // before iterating.
        assertNull(lists.getInAppNotificationList("NotificationLists"));
        ArrayList<StoredListDetails> stored = new ArrayList<>();
        for (String nid : new String[]{"n1", "n2"}) {
            StoredListDetails details = new StoredListDetails();
            details.notificationID = nid;
            details.notificationCountLaunch = 3;
            stored.add(details);
        }
        // Stores two entries, each with a per-launch count of 3; a fresh manager reads both back
        // in order.
        lists.addListToPreference(stored, "NotificationLists");
        ArrayList read = new ListDataManager(app).getInAppNotificationList("NotificationLists");
        assertEquals(2, read.size());
        ((StoredListDetails) read.get(0)).notificationCountLaunch = 0;
        // Only the first entry is reset to 0 before the whole list is written back. The second
        // entry keeps its 3, so the write replaces the stored list with exactly the one passed.
        lists.addListToPreference(read, "NotificationLists");
        ArrayList again = lists.getInAppNotificationList("NotificationLists");
        assertEquals("n1", ((StoredListDetails) again.get(0)).notificationID);
        assertEquals(0, ((StoredListDetails) again.get(0)).notificationCountLaunch);
        assertEquals(3, ((StoredListDetails) again.get(1)).notificationCountLaunch);

        // The center's own list is written with ObjectSerializer straight into the file.
        file().edit().putString("PushNotificationLists", ObjectSerializer.serialize(new ArrayList<>(List.of("a", "b")))).apply();
        // The list is round-tripped through serialize and deserialize, under a key set with the
        // raw editor.
        assertEquals(List.of("a", "b"), ObjectSerializer.deserialize(file().getString("PushNotificationLists", null)));
        // Empty and null input give null instead of throwing.
        assertNull(ObjectSerializer.deserialize(""));
        assertNull(ObjectSerializer.deserialize(null));
        try {
            // A string that does not hold a serialized object makes deserialize throw IOException,
            // which is what a caller has to catch.
            ObjectSerializer.deserialize("bm90IGFuIG9iamVjdA==");
            throw new AssertionError("not an object");
        } catch (IOException expected) {
            // the caller's catch
        }
        // Unreadable text under the list key reads back as null, the same as no list, so the
        // failure does not reach the caller.
        file().edit().putString("NotificationLists", "garbage").apply();
        assertNull(lists.getInAppNotificationList("NotificationLists"));
    }

    // The settings "logs" section turns the error logs and this device's request logs on and off.
    @Test
    public void serverLogsFollowTheSettingsLogsSection() throws Exception {
        NVPreferenceManager prefs = new NVPreferenceManager(app);
        prefs.writeP("ANDROID_ID", "device-1");
        // The request log pairs a URL object with a response text; the checks below only look for
        // its key and the device id in the written output.
        JSONObject requestLog = new JSONObject().put("Event REQ", new URL("http://127.0.0.1/mobile/api/event")).put("Event RES", "{}");

        // With authentication success, errorLogs set to "1" and the stored device id in deviceIDs,
        // the stop flag becomes false. The id is second in the array, so its position does not
        // matter.
        settingsLogs("{\"data\":{\"Authentication\":\"success\",\"errorLogs\":\"1\",\"deviceIDs\":[\"other\",\"device-1\"]}}");
        assertFalse(prefs.readP().getBoolean("IsStopServerLogs", true));
        // The log is cleared before each round so the tag check sees only that round's output.
        ShadowLog.clear();
        ServerLogsFormatter.sendToServer(requestLog, "NV-ET", app);
        // Error logs go to the same tag and carry their extra JSON, here a push id.
        NVLogger.nv_log(app, NVLogger.LogLevel.ERROR, "NV-PWM", "Error1 = boom", 0, new JSONObject().put("PUSH-NID", "77"));
        String written = ShadowLog.getLogsForTag("NV-SLOGS").toString();
        assertTrue(written, written.contains("Event REQ") && written.contains("device-1"));
        assertTrue(written, written.contains("PUSH-NID") && written.contains("Error1 = boom"));

        // Each case must set the stop flag and write nothing to the server-log tag. The cases are
        // failed authentication with the device listed, errorLogs "0" with another device, and an
        // empty settings object with no data section.
        for (String off : new String[]{
                "{\"data\":{\"Authentication\":\"failed\",\"errorLogs\":\"1\",\"deviceIDs\":[\"device-1\"]}}",
                "{\"data\":{\"Authentication\":\"success\",\"errorLogs\":\"0\",\"deviceIDs\":[\"someone-else\"]}}",
                "{}"}) {
            settingsLogs(off);
            assertTrue(off, prefs.readP().getBoolean("IsStopServerLogs", false));
            ShadowLog.clear();
            ServerLogsFormatter.sendToServer(requestLog, "NV-ET", app);
            NVLogger.nv_log(app, NVLogger.LogLevel.ERROR, "NV-PWM", "Error1 = boom", 0, new JSONObject());
            assertTrue(off, ShadowLog.getLogsForTag("NV-SLOGS").isEmpty());
        }
        // The advertising id selects the device too.
        prefs.writeP("G_A_ID", "gaid-9");
        // Only the advertising id is listed and there is no errorLogs field, yet request logs are
        // written again; either stored id can therefore select the device.
        settingsLogs("{\"data\":{\"Authentication\":\"success\",\"deviceIDs\":[\"gaid-9\"]}}");
        ShadowLog.clear();
        ServerLogsFormatter.sendToServer(requestLog, "NV-ET", app);
        assertFalse(ShadowLog.getLogsForTag("NV-SLOGS").isEmpty());
    }

    /**
     * Feeds one settings body to ServerLogsIdentification and runs the error-log check before the
     * device check. The results above are read from the stop flag and the log tag after both
     * checks have run.
     */
    private void settingsLogs(String section) throws Exception {
        ServerLogsIdentification logs = new ServerLogsIdentification(app, new JSONObject(section));
        logs.checkErrorLogsStatus();
        logs.checkDeviceSpecificLogs();
    }

    // Colours of the timer push and the center background, and the values an app overrides by resource name.
    @Test
    public void uiValuesParseOrFallBack() {
        UIUtils ui = new UIUtils(app);
        // getColour parses the first value and falls back to the second; a six-digit hex gets
        // alpha FF.
        assertEquals(0xFFFF0000, ui.getColour("#FF0000", "#00FFFFFF"));
        // Surrounding spaces are tolerated, and an eight-digit hex keeps its own alpha of 0x80.
        assertEquals(0x80FF0000, ui.getColour(" #80FF0000 ", "#00FFFFFF"));
        assertEquals(0x00FFFFFF, ui.getColour("not a colour", "#00FFFFFF"));
        // Five hex digits match neither form, so the fallback applies, the same as for free text.
        assertEquals(0x00FFFFFF, ui.getColour("#12345", "#00FFFFFF"));
        // The result puts alpha first. Here 0.5 × 255 = 127.5, stored as 128, followed by red 10,
        // green 20 and blue 30.
        int[] rgba = ui.rgba_calculate("rgba(10, 20, 30, 0.5)");
        assertArrayEquals(new int[]{128, 10, 20, 30}, rgba);
        // Passing that order to Color.argb gives 0x800A141E, where 0x0A, 0x14 and 0x1E are 10, 20
        // and 30.
        assertEquals(0x800A141E, Color.argb(rgba[0], rgba[1], rgba[2], rgba[3]));
        assertEquals(255, ui.rgba_calculate("rgba(10,20,30,1)")[0]);
        assertEquals(0, ui.rgba_calculate("rgba(10,20,30,0)")[0]);
        // Unparseable text gives opaque white, with all four values at 255.
        assertArrayEquals(new int[]{255, 255, 255, 255}, ui.rgba_calculate("rgba(oops)"));

        // A colour resource with this name exists, so its value wins over the default text.
        assertEquals(Color.parseColor("#303F9F"), ui.getColor("nv_statusBarColor", "#000000"));
        // A missing name falls back to parsing the default, which again comes out opaque.
        assertEquals(0xFF123456, ui.getColor("nv_noSuchColor", "#123456"));
        assertEquals(20, ui.getInteger("nv_headerTextFontSize", 7));
        assertEquals(7, ui.getInteger("nv_noSuchInteger", 7));
        assertEquals("Notifications", ui.getString("nv_actionbarTitle", "x"));
        assertEquals("x", ui.getString("nv_noSuchString", "x"));
        // Resource names map to Typeface styles: one gives BOLD, another NORMAL, and a missing
        // name returns the style passed in.
        assertEquals(Typeface.BOLD, ui.getTextStyle("nv_actionbarTitleStyle", Typeface.ITALIC));
        assertEquals(Typeface.NORMAL, ui.getTextStyle("nv_headerTextStyle", Typeface.ITALIC));
        assertEquals(Typeface.ITALIC, ui.getTextStyle("nv_noSuchStyle", Typeface.ITALIC));
        // Drawable lookup returns the resource id, or 0 for an unknown or null name, so callers
        // test for 0.
        assertEquals(R.drawable.nv_delbtn, ui.checkForDrawableResource("nv_delbtn"));
        assertEquals(0, ui.checkForDrawableResource("nv_noSuchDrawable"));
        assertEquals(0, ui.checkForDrawableResource(null));
        assertEquals(Typeface.DEFAULT, ui.getTypeface());
    }

    // In-app shows nothing offline; the device info of every request names the network.
    @Test
    public void networkStateAsTheRequestsReportIt() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, isConnected is false and the network class is "unknown".
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(ConnectivityHandler.isConnected(app));
        assertEquals("unknown", ConnectivityHandler.getNetworkClass(app));

        // A connected mobile LTE network is classed as "4G" and is not counted as wifi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertTrue(ConnectivityHandler.isConnected(app));
        assertEquals("4G", ConnectivityHandler.getNetworkClass(app));
        assertFalse(ConnectivityHandler.isConnectedWifi(app));

        // With active wifi, the device info reports network_type "WIFI" and wifi_enabled true.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        JSONObject info = new NVUtils(app).getUserDeviceInfo();
        assertEquals("WIFI", info.getString("network_type"));
        assertTrue(info.getBoolean("wifi_enabled"));
        // The remaining fields are checked only for presence, because their values come from the
        // emulated device.
        assertTrue(info.has("carrier") && info.has("bluetooth_enabled") && info.has("manufacturer") && info.has("model"));
    }
}
