/*
 * Checks that the SDK's start-up service reports an "install" event on the first launch of the
 * app, and an "update" event with the new version after the package's versionCode changes. Each
 * launch initializes the SDK, waits until it has started CheckUpdateService, and then runs the
 * started services by hand. The events are read back from the local PlatformServer's recorded
 * event requests and grouped by their event_name parameter. The same activity is launched twice,
 * so the second launch sees whatever the first one stored.
 */
package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.welmetix.platform.PlatformServer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1, the rest of the start: CheckUpdateService sends install once, and update after the app's version changes. */
@RunWith(RobolectricTestRunner.class)
public class InstallUpdateTest {
    private PlatformServer server;

    @After
    public void stop() {
        server.stop();
    }

    private List<PlatformServer.Recorded> events(String name) {
        // Re-queries the server on every call, so the waits below see requests that arrive while
        // they poll.
        return server.requests(PlatformServer.EVENT).stream()
                .filter(r -> name.equals(r.param("event_name"))).collect(Collectors.toList());
    }

    // Each launch of the app: initialize, then the service the SDK started, as the phone runs it.
    private void launch(Activity activity) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.initialized(activity);
        // peekNextStartedService leaves the intent queued, so the next line can read it and
        // runStartedServices can then run it.
        assertTrue(TestHost.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 30000));
        assertEquals(CheckUpdateService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        TestHost.runStartedServices();
    }

    @Test
    public void installOnceThenUpdateAfterVersionChange() throws Exception {
        server = TestHost.start();
        Activity activity = TestHost.activity();
        launch(activity);
        // Both counts must be exactly 1, so a duplicate install or launch event fails the wait
        // after 30000 ms.
        assertTrue(TestHost.waitFor(() -> events("install").size() == 1 && events("app_launch").size() == 1, 30000));
        assertTrue(events("install").get(0).accepted);
        assertEquals(0, events("update").size());

        Application app = RuntimeEnvironment.getApplication();
        // Raises the versionCode held by Robolectric's package manager to 2, so the second launch
        // reads a different version from the one stored on the first.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        launch(activity);
        assertTrue(TestHost.waitFor(() -> events("update").size() == 1 && events("app_launch").size() == 2, 30000));
        assertEquals("2", events("update").get(0).param("app_version"));
        // The install count stays at 1, which shows the second launch did not send install again.
        assertEquals(1, events("install").size());
    }
}
