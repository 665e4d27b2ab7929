package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welmetix.platform.PlatformServer;
import com.welmetix.welmetix.center.NotificationsListActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class CenterTest {
    private PlatformServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void centerListsTheNotificationsAndSwipeRemovesOne() throws Exception {
        server = TestHost.start();
        WelmeTixApi api = TestHost.initialized(TestHost.activity());
        api.showNotifications(0);
        NotificationsListActivity center = openCenter();
        assertTrue(TestHost.waitFor(() -> titles(center).size() == 3, 30000));
        assertEquals(List.of("Spring sale", "Your points", "New store opening"), titles(center));
        assertEquals(1, server.requests(PlatformServer.NOTIFICATIONS).size());
        assertTrue(server.requests(PlatformServer.NOTIFICATIONS).get(0).accepted);

        // The user drags the first row to the left (ItemTouchHelper takes the gesture; each move is
        // drawn, as the screen's frames would), then taps the Delete button it uncovers.
        RecyclerView rv = center.findViewById(R.id.nv_recycler_view);
        View row = rv.getChildAt(0);
        int[] at = new int[2];
        rv.getLocationInWindow(at);
        float y = at[1] + row.getTop() + row.getHeight() / 2f;
        float right = at[0] + row.getRight() - 10;
        View root = center.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, right, y);
        for (int i = 1; i <= 10; i++) {
            touch(root, down + i * 16, MotionEvent.ACTION_MOVE, right - i * 40, y);
            draw(rv);
        }
        touch(root, down + 200, MotionEvent.ACTION_UP, right - 400, y);
        for (int i = 0; i < 40; i++) { // the row settles open
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            draw(rv);
        }
        long tap = SystemClock.uptimeMillis();
        touch(root, tap, MotionEvent.ACTION_DOWN, right, y);
        touch(root, tap + 50, MotionEvent.ACTION_UP, right, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(TestHost.waitFor(() -> titles(center).size() == 2, 30000));
        assertEquals(List.of("Your points", "New store opening"), titles(center));
        String removed = center.getSharedPreferences("WelmeTix", 0).getString("nv_removed_notifications", "");
        assertTrue(removed, removed.contains("\"nv_stored_nid\":\"7101\""));

        // Opened again, the center shows the stored list without the removed item.
        api.showNotifications(0);
        NotificationsListActivity again = openCenter();
        assertTrue(TestHost.waitFor(() -> titles(again).size() == 2, 30000));
        assertEquals(List.of("Your points", "New store opening"), titles(again));
        assertEquals(1, server.requests(PlatformServer.NOTIFICATIONS).size());

        // Removals stored for 7103 before it was sent (dropped: it came again) and for 7102 now
        // (it stays removed): each entry is checked.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
        center.getSharedPreferences("WelmeTix", 0).edit().putString("nv_removed_notifications", "[{\"nv_stored_nid\":\"7103\","
                + "\"nv_stored_time\":\"2025-01-01 00:00:00\"},{\"nv_stored_nid\":\"7102\",\"nv_stored_time\":\"" + now + "\"}]").commit();
        api.showNotifications(0);
        NotificationsListActivity third = openCenter();
        assertTrue(TestHost.waitFor(() -> titles(third).size() == 2, 30000));
        assertEquals(List.of("Spring sale", "New store opening"), titles(third));

        // A push came in: the stored list is shown at once, then the fetched one takes its place.
        api.getNV_FCMPayload(PushTest.payload("1", "7104"));
        assertTrue(TestHost.waitFor(() -> center.getSharedPreferences("WelmeTix", 0).getBoolean("hitNotificationsApi", false), 30000));
        api.showNotifications(0);
        NotificationsListActivity fourth = openCenter();
        assertTrue(TestHost.waitFor(() -> server.requests(PlatformServer.NOTIFICATIONS).size() == 2, 30000));
        TestHost.waitFor(() -> false, 2000);
        View decor = fourth.getWindow().getDecorView();
        assertEquals(1, InAppTest.all(decor).stream().filter(v -> v instanceof RecyclerView).count());
        assertEquals(List.of("Spring sale", "New store opening"), titles(fourth));
    }

    /** The center the SDK asked the system to start, built as the system would. */
    static NotificationsListActivity openCenter() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationsListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NotificationsListActivity.class, intent).setup().get();
    }

    /** Titles of the rows the list shows. */
    static List<String> titles(Activity center) {
        return titles((RecyclerView) center.findViewById(R.id.nv_recycler_view));
    }

    static List<String> titles(RecyclerView rv) {
        List<String> titles = new ArrayList<>();
        if (rv == null) return titles;
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView title = rv.getChildAt(i).findViewById(R.id.nv_row_titleTV);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    private static void touch(View root, long time, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
    }
}
