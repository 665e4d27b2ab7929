/*
 * Checks that the notification list and the unread counts reach the listeners given to the api. It
 * also checks that a second list request makes no new notifications call and that every count
 * drops to zero once the center is shown. The count and centerCount helpers read the listener's
 * value right after the api call, so they see only a value delivered before that call returns.
 */
package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmetix.platform.PlatformServer;
import com.welmetix.welmetix.center.NVCenterStyleConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CenterCountTest {
    private PlatformServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void countsAndDataReachTheAppsListenersAndDropOnceViewed() throws Exception {
        server = TestHost.start();
        WelmeTixApi api = TestHost.initialized(TestHost.activity());
        JSONArray[] data = new JSONArray[2];
        api.getNotificationCenterData(list -> data[0] = list);
        assertTrue(TestHost.waitFor(() -> data[0] != null, 30000));
        assertEquals("[7101, 7102, 7103]", nids(data[0]));
        assertEquals("Spring sale", data[0].getJSONObject(0).getString("title"));
        api.getNotificationDataListener(list -> data[1] = list, 0);
        assertTrue(TestHost.waitFor(() -> data[1] != null, 30000));
        assertEquals("[7101, 7102, 7103]", nids(data[1]));
        // The second call is served from the stored list.
        assertEquals(1, server.requests(PlatformServer.NOTIFICATIONS).size());

        NVCenterStyleConfig config = new NVCenterStyleConfig();
        config.setFirstTabDetail("Offers", "Offers tab");
        config.setSecondTabDetail("News", "News tab");
        // With both tab details set, the three items split 2 and 1 between the tabs. With a null
        // config only the total is checked.
        assertEquals(3, count(api));
        JSONObject counts = centerCount(api, config);
        assertEquals(3, counts.getInt("totalCount"));
        assertEquals(2, counts.getInt("tab1Count"));
        assertEquals(1, counts.getInt("tab2Count"));
        assertEquals(3, centerCount(api, null).getInt("totalCount"));

        // Viewing the center marks its items read.
        api.showNotifications(0);
        CenterTest.openCenter();
        // Polls because marking the items read is not done by the time openCenter returns.
        assertTrue(TestHost.waitFor(() -> count(api) == 0, 30000));
        counts = centerCount(api, config);
        assertEquals(0, counts.getInt("totalCount"));
        assertEquals(0, counts.getInt("tab1Count"));
        assertEquals(0, counts.getInt("tab2Count"));
    }

    /**
     * Gives -1 when the listener has not run before getNotificationCount returns.
     */
    private static int count(WelmeTixApi api) {
        int[] count = {-1};
        api.getNotificationCount(c -> count[0] = c);
        return count[0];
    }

    private static JSONObject centerCount(WelmeTixApi api, NVCenterStyleConfig config) {
        JSONObject[] counts = new JSONObject[1];
        api.getNotificationCenterCount(c -> counts[0] = c, config);
        return counts[0];
    }

    /**
     * Joins the nid of each item in list order. For example, three items give "[7101, 7102,
     * 7103]", so a reordered list fails the comparison.
     */
    private static String nids(JSONArray list) throws Exception {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < list.length(); i++) b.append(i > 0 ? ", " : "").append(list.getJSONObject(i).getString("nid"));
        return b.append("]").toString();
    }
}
