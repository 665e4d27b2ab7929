package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.welmetix.platform.PlatformServer;
import com.welmetix.welmetix.center.NVCenterStyleConfig;
import com.welmetix.welmetix.center.NotificationsListActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class CenterTabsTest {
    private PlatformServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void tabsShowTheirItemsAndUnreadBadges() throws Exception {
        server = TestHost.start();
        WelmeTixApi api = TestHost.initialized(TestHost.activity());
        NVCenterStyleConfig config = new NVCenterStyleConfig();
        config.setFirstTabDetail("Offers", "Offers tab");
        config.setSecondTabDetail("News", "News tab");
        api.showNotifications(0, config);
        NotificationsListActivity center = CenterTest.openCenter();
        assertTrue(TestHost.waitFor(() -> find(center.getWindow().getDecorView(), TabLayout.class) != null, 30000));
        TabLayout tabs = find(center.getWindow().getDecorView(), TabLayout.class);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Offers tab", tabs.getTabAt(0).getText().toString());
        assertEquals("News tab", tabs.getTabAt(1).getText().toString());
        assertEquals(2, tabs.getTabAt(0).getBadge().getNumber());
        assertEquals(1, tabs.getTabAt(1).getBadge().getNumber());
        // Each page lists the items of its label.
        List<List<String>> pages = new ArrayList<>();
        assertTrue(TestHost.waitFor(() -> {
            pages.clear();
            lists(center.getWindow().getDecorView(), pages);
            return pages.size() == 2;
        }, 30000));
        assertTrue(pages.toString(), pages.contains(List.of("Spring sale", "Your points")));
        assertTrue(pages.toString(), pages.contains(List.of("New store opening")));

        // The first tab, left in front, counts as viewed after a while; the second stays unread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(tabs.getTabAt(0).getBadge().isVisible());
        assertTrue(tabs.getTabAt(1).getBadge().isVisible());
        JSONObject[] counts = new JSONObject[1];
        assertTrue(TestHost.waitFor(() -> {
            api.getNotificationCenterCount(c -> counts[0] = c, config);
            return counts[0] != null && counts[0].optInt("tab1Count", -1) == 0;
        }, 30000));
        // Asked again: the views may have been stored while the first answer was being counted.
        api.getNotificationCenterCount(c -> counts[0] = c, config);
        assertEquals(1, counts[0].optInt("totalCount", -1));
        assertEquals(1, counts[0].optInt("tab2Count", -1));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Titles of the rows of each list on screen. */
    private static void lists(View view, List<List<String>> pages) {
        if (view instanceof RecyclerView) {
            pages.add(CenterTest.titles((RecyclerView) view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) lists(((ViewGroup) view).getChildAt(i), pages);
        }
    }
}
