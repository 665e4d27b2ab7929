/*
 * Drives the push permission flow against a local PlatformServer, with notifications switched off
 * in the shadow NotificationManager. It shows the custom popup and checks its texts, then its
 * "Later" answer and the once-a-session rule. It then records the system POST_NOTIFICATIONS
 * request, grants it and calls enablePushPermission, and checks that the token is not sent again.
 * Last, it checks that the auto-start dialog appears only once the maker's settings activity
 * resolves, and that "Allow" starts that activity. Listener answers collect in one list that
 * answered() polls.
 */
package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welmetix.platform.PlatformServer;
import com.welmetix.welmetix.permission.NVPopupDesign;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 13: the push permission popup, the system prompt, enablePushPermission, and the auto-start dialog. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    private PlatformServer server;
    /**
     * A copy-on-write list lets listener callbacks add answers while answered() streams over it
     * without a ConcurrentModificationException.
     */
    private final List<JSONObject> answers = new CopyOnWriteArrayList<>();

    @After
    public void stop() {
        server.stop();
    }

    // Waits until the listener got this many answers of this status whose message holds the text.
    private boolean answered(String status, String text, long count) throws Exception {
        // The check is "at least count", so earlier matching answers count too. For example,
        // answered("success", "Settings is ON", 2) needs a second such answer after the first.
        return TestHost.waitFor(() -> answers.stream().filter(a -> status.equals(a.optString("status"))
                && a.optString("message").contains(text)).count() >= count, 30000);
    }

    /**
     * Depth-first search over the view tree that returns the first Button, in child order, whose
     * text equals the given text, or null. A view that is not a ViewGroup fails the loop condition
     * and ends the search of that branch.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void popupPromptEnableAndAutoStart() throws Exception {
        server = TestHost.start();
        Application app = RuntimeEnvironment.getApplication();
        // With notifications off, the popup has a reason to show. Otherwise it would answer
        // "Settings is ON" straight away, as it does later in the test.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        Activity activity = TestHost.activity();
        WelmeTixApi api = TestHost.initialized(activity);

        // Notifications off: the popup shows the app's texts.
        NVPopupDesign design = new NVPopupDesign();
        design.setTitle("Never miss a sale");
        design.setButtonText("Yes please", "Later");
        api.activatePushPermissionPopup(design, answers::add);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        View content = shadowOf(popup).getView();
        assertNotNull(button(content, "Yes please"));
        // Relies on the title TextView being the first child of the popup's content view.
        assertEquals("Never miss a sale", ((TextView) ((ViewGroup) content).getChildAt(0)).getText().toString());
        // The registration that the settings answer starts reports to the same listener.
        assertTrue(answered("success", "subscription successful", 1));
        // Exactly one subscribe request so far; the count is checked again after the token step
        // below.
        assertEquals(1, server.requests(PlatformServer.SUBSCRIBE).size());

        // "Later" reports a denial, and the popup is shown once a session.
        button(content, "Later").performClick();
        assertTrue(answered("fail", "denied by the user", 1));
        api.activatePushPermissionPopup(design, answers::add);
        assertTrue(answered("fail", "already shown", 1));

        // The system prompt is asked for; the user allows, the app tells the SDK.
        api.nativePushPermissionPrompt(answers::add);
        // Robolectric records the permission request without showing a prompt, so the grant on the
        // next line stands in for the user's answer.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        api.enablePushPermission(true);
        api.nativePushPermissionPrompt(answers::add);
        assertTrue(answered("success", "Settings is ON", 1));
        // Marked as shown, and the token already registered is not sent again.
        api.activatePushPermissionPopup(design, answers::add);
        assertTrue(answered("success", "Settings is ON", 2));
        assertSame(popup, ShadowAlertDialog.getLatestAlertDialog());
        // A plain 3-second wait whose result is ignored. It gives any repeated subscribe request
        // time to arrive before the count is checked.
        TestHost.waitFor(() -> false, 3000);
        assertEquals(1, server.requests(PlatformServer.SUBSCRIBE).size());

        // Auto start: only on a device with the maker's settings screen, which "Allow" opens.
        api.setAutoStartPermission(activity);
        // The maker's settings activity is not registered yet, so no new dialog is shown and the
        // latest dialog is still the popup.
        assertSame(popup, ShadowAlertDialog.getLatestAlertDialog());
        ComponentName screen = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Registering this component in the shadow package manager makes it resolve, which is the
        // condition the next call needs.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
        api.setAutoStartPermission(activity);
        // Waits for a dialog newer than the popup, because the auto-start dialog may appear only
        // after a delay.
        assertTrue(TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != popup, 30000));
        AlertDialog autoStart = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(autoStart.isShowing());
        autoStart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 30000));
        assertEquals(screen, shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
