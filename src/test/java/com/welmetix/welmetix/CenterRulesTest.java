package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.welmetix.platform.PlatformServer;
import com.welmetix.welmetix.api.NotificationCenterApiAsync;
import com.welmetix.welmetix.center.NVCenterStyleConfig;
import com.welmetix.welmetix.center.NVTabConfig;
import com.welmetix.welmetix.center.NotificationRV_CustomAdapter;
import com.welmetix.welmetix.center.NotificationsListActivity;
import com.welmetix.welmetix.center.NotificationsListDetails;
import com.welmetix.welmetix.center.PushCount;
import com.welmetix.welmetix.center.ReadCenterData;
import com.welmetix.welmetix.internal.prefs.NVPreferenceManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the center rests on: the list's parse and fallback, the unread rule, the tab split. */
@RunWith(RobolectricTestRunner.class)
public class CenterRulesTest {

    @Test
    public void listParseTakesBareOrEnvelopedListsAndFallsBackToTheStoredOne() throws Exception {
        PlatformServer server = TestHost.start();
        String[] answer = new String[1];
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        other.start();
        try {
            // The stand-in's list, enveloped under "data", is stored; refused, the stored list is given.
            assertEquals(List.of("7101", "7102", "7103"), nids(fetch(TestHost.KEY)));
            assertEquals(List.of("7101", "7102", "7103"), nids(fetch("wrong-key")));
            assertFalse(server.requests(PlatformServer.NOTIFICATIONS).get(1).accepted);

            server(other);
            answer[0] = "[{\"nid\":\"1\",\"title\":\"A\",\"campaignLabel\":\"Offers\"},{\"title\":\"no nid\"},{\"nid\":\"2\",\"type\":\"2\",\"bigUrl\":\"x.png\",\"summary\":\"s\"}]";
            ArrayList list = fetch(TestHost.KEY);
            assertEquals(List.of("1", "2"), nids(list));
            NotificationsListDetails first = (NotificationsListDetails) list.get(0);
            assertEquals("[\"Offers\"]", first.campaignLabel.toString());
            assertEquals(android.view.View.GONE, first.richVisibility);
            assertEquals(android.view.View.VISIBLE, ((NotificationsListDetails) list.get(1)).richVisibility);
            answer[0] = "{\"Authentication\":\"success\",\"notifications\":[{\"nid\":\"3\"}]}";
            assertEquals(List.of("3"), nids(fetch(TestHost.KEY)));
            answer[0] = "{\"Authentication\":\"failed\",\"notifications\":[{\"nid\":\"4\"}]}";
            assertEquals(List.of("3"), nids(fetch(TestHost.KEY)));
            answer[0] = "not json";
            assertEquals(List.of("3"), nids(fetch(TestHost.KEY)));
            ArrayList stored = new ArrayList();
            new ReadCenterData(RuntimeEnvironment.getApplication()).getStoredPushList(stored);
            assertEquals(List.of("3"), nids(stored));
        } finally {
            other.stop(0);
            server.stop();
        }
    }

    @Test
    public void itemIsUnreadUntilViewedOrRemovedAfterItWasSent() throws Exception {
        ArrayList list = items("[{\"nid\":\"1\",\"send_time\":\"2025-03-01 09:30:00\"},{\"nid\":\"2\",\"send_time\":\"2025-03-01 09:30:00\"},"
                + "{\"nid\":\"3\",\"send_time\":\"2025-03-01 09:30:00\"},{\"nid\":\"4\",\"send_time\":\"2999-01-01 00:00:00\"}]");
        PushCount pushCount = new PushCount(RuntimeEnvironment.getApplication());
        assertEquals("4 0 0", unread(pushCount, list, null, null));

        ArrayList viewed = new ArrayList();
        pushCount.getReadCount(new ArrayList(list.subList(0, 1)), (count, nids) -> viewed.add(count + " " + nids));
        pushCount.getReadCount(new ArrayList(list.subList(0, 2)), (count, nids) -> viewed.add(count + " " + nids));
        assertEquals(List.of("1 [1]", "1 [2]"), viewed);
        assertEquals("2 1 0", unread(pushCount, list, new ArrayList(list.subList(1, 3)), new ArrayList()));

        // Removed now: item 3 was sent before, item 4 (sent later) came again after the removal.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
        new NVPreferenceManager(RuntimeEnvironment.getApplication()).writeP("nv_removed_notifications",
                "[{\"nv_stored_nid\":\"3\",\"nv_stored_time\":\"" + now + "\"},{\"nv_stored_nid\":\"4\",\"nv_stored_time\":\"" + now + "\"}]");
        assertEquals("1 0 0", unread(pushCount, list, new ArrayList(list.subList(1, 3)), null));
    }

    @Test
    public void tabsTakeTheItemsOfTheirLabel() throws Exception {
        ArrayList list = items("[{\"nid\":\"A\",\"campaignLabel\":[\"Offers\"]},{\"nid\":\"B\",\"campaignLabel\":[\"News\"]},"
                + "{\"nid\":\"C\",\"campaignLabel\":[\"Offers\",\"News\"]},{\"nid\":\"D\"},{\"nid\":\"E\",\"campaignLabel\":[\"Promo\",\"Sale\"]}]");
        ArrayList tabs = split(list, "Offers", "News", "others");
        assertEquals(List.of("A", "C"), nids((ArrayList) tabs.get(1)));
        assertEquals(List.of("B", "C"), nids((ArrayList) tabs.get(2)));
        assertEquals(List.of("D", "E"), nids((ArrayList) tabs.get(3)));

        // "all" takes the whole list; with the other tabs second and first, the pages shift left.
        tabs = split(list, "all", null, "News");
        assertEquals(List.of("A", "B", "C", "D", "E"), nids((ArrayList) tabs.get(1)));
        assertEquals(null, tabs.get(2));
        assertEquals(List.of("B", "C"), nids((ArrayList) ((Bundle) tabs.get(0)).getSerializable("tabTwo")));
        // A tag that no tab has sends its item to the others tab, wherever that tab is.
        tabs = split(list, "others", "Offers", null);
        assertEquals(List.of("B", "C", "D", "E"), nids((ArrayList) tabs.get(1)));
        assertEquals(List.of("A", "C"), nids((ArrayList) ((Bundle) tabs.get(0)).getSerializable("tabTwo")));
    }

    @Test
    public void carouselAndSliderRowsShowTheirOwnPageAfterALongerOneWasPaged() throws Exception {
        ArrayList list = items("[{\"nid\":\"1\",\"type\":\"6\"},{\"nid\":\"2\",\"type\":\"6\"},{\"nid\":\"3\",\"type\":\"3\"},{\"nid\":\"4\",\"type\":\"3\"}]");
        int[] pages = {4, 2, 4, 2};
        for (int i = 0; i < 4; i++) {
            ArrayList bitmaps = new ArrayList();
            for (int p = 0; p < pages[i]; p++) bitmaps.add(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            if (i < 2) ((NotificationsListDetails) list.get(i)).crousalList = bitmaps;
            else ((NotificationsListDetails) list.get(i)).sliderBitMapList = bitmaps;
        }
        Activity activity = Robolectric.buildActivity(NotificationsListActivity.class).setup().get();
        RecyclerView rv = new RecyclerView(activity);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        NotificationRV_CustomAdapter adapter = new NotificationRV_CustomAdapter(activity, list, rv);
        // The long row is paged to its last page (next, next, next); the short row bound next shows
        // its own last page.
        for (int[] rowAndNext : new int[][]{{0, R.id.nv_nextBtn}, {2, R.id.nv_row_btnLL2}}) {
            RecyclerView.ViewHolder paged = adapter.onCreateViewHolder(rv, adapter.getItemViewType(rowAndNext[0]));
            adapter.onBindViewHolder(paged, rowAndNext[0]);
            for (int i = 0; i < 3; i++) paged.itemView.findViewById(rowAndNext[1]).performClick();
            RecyclerView.ViewHolder other = adapter.onCreateViewHolder(rv, adapter.getItemViewType(rowAndNext[0] + 1));
            adapter.onBindViewHolder(other, rowAndNext[0] + 1);
            NotificationsListDetails item = (NotificationsListDetails) list.get(rowAndNext[0] + 1);
            Object last = (rowAndNext[0] == 0 ? item.crousalList : item.sliderBitMapList).get(1);
            assertSame(last, ((BitmapDrawable) ((ImageView) other.itemView.findViewById(R.id.nv_row_richIV)).getDrawable()).getBitmap());
        }
    }

    /** NVTabConfig's lists for the given tab labels (null: no such tab), as the center makes them. */
    private static ArrayList split(ArrayList list, String first, String second, String third) {
        NVCenterStyleConfig config = new NVCenterStyleConfig();
        if (first != null) config.setFirstTabDetail(first, first + " tab");
        if (second != null) config.setSecondTabDetail(second, second + " tab");
        if (third != null) config.setThirdTabDetail(third, third + " tab");
        NVTabConfig tabConfig = new NVTabConfig(new Intent().putExtra("nv_center_tab_configs", config));
        assertTrue(tabConfig.checkForTabsConfig().optBoolean("isDataFound"));
        assertTrue(tabConfig.filterDataAccordingToTags(list));
        tabConfig.checkForAllAndOthersTabData(list);
        return tabConfig.getDataForFragments();
    }

    private static String unread(PushCount pushCount, ArrayList tab1, ArrayList tab2, ArrayList tab3) {
        String[] counts = new String[1];
        pushCount.getTabsUnreadCount((c1, c2, c3) -> counts[0] = c1 + " " + c2 + " " + c3, tab1, tab2, tab3);
        return counts[0];
    }

    private static ArrayList items(String json) throws Exception {
        ArrayList list = new ArrayList();
        new ReadCenterData(RuntimeEnvironment.getApplication()).parseCenterData(new JSONArray(json), list);
        return list;
    }

    /** The list NotificationCenterApiAsync hands on, fetched with the given key. */
    private static ArrayList fetch(String key) throws Exception {
        ArrayList[] got = new ArrayList[1];
        new NotificationCenterApiAsync(RuntimeEnvironment.getApplication(), TestHost.BID, key, "", "device-1", "",
                list -> got[0] = list).startAsync();
        assertTrue(TestHost.waitFor(() -> got[0] != null, 30000));
        return got[0];
    }

    /** Points the app's server setting at another server. */
    private static void server(HttpServer other) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
                .putString("nv_server", "http://127.0.0.1:" + other.getAddress().getPort());
    }

    private static List<String> nids(ArrayList list) {
        List<String> nids = new ArrayList<>();
        for (Object item : list) nids.add(((NotificationsListDetails) item).nid);
        return nids;
    }
}
