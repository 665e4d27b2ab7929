/*
 * Starts the server with a wrong key so the notifications request is refused. It then opens the
 * center with nothing stored and checks that the empty message shows and that no list view is
 * created.
 */
package com.welmetix.welmetix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmetix.platform.PlatformServer;
import com.welmetix.welmetix.center.NotificationsListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CenterEmptyTest {
    private PlatformServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void refusedWithNothingStoredTheCenterSaysThereAreNoNotifications() throws Exception {
        server = TestHost.start(TestHost.BID, "wrong-key");
        WelmeTixApi api = TestHost.initialized(TestHost.activity());
        api.showNotifications(0);
        NotificationsListActivity center = CenterTest.openCenter();
        assertTrue(TestHost.waitFor(() -> shows(center.getWindow().getDecorView(), "No New Notifications!"), 30000));
        // Null means the recycler view is not in the layout at all, not just hidden.
        assertNull(center.findViewById(R.id.nv_recycler_view));
        assertFalse(server.requests(PlatformServer.NOTIFICATIONS).get(0).accepted);
    }

    /**
     * Walks the view tree depth-first. A TextView with exactly this text counts only if it is
     * shown; a hidden match gives false, and the search goes on with its siblings.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view.isShown();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
