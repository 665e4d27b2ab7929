package com.welmetix.welmetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welmetix.platform.PlatformServer;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: both userIdentifier forms send the user; getNvUid gives the uuid of the user answer (job 13). */
@RunWith(RobolectricTestRunner.class)
public class UsersTest {
    private PlatformServer server;

    @After
    public void stop() {
        server.stop();
    }

    private List<PlatformServer.Recorded> users(String id) {
        return server.requests(PlatformServer.USER).stream()
                .filter(r -> id.equals(r.param("userID"))).collect(Collectors.toList());
    }

    // The stand-in's uuid for a user of this brand.
    private static String uuid(String userId) {
        // Must match the uuid PlatformServer.user derives from brand id, "|user:" and the user id;
        // if the two formats differ, the wait below never succeeds.
        return UUID.nameUUIDFromBytes((TestHost.BID + "|user:" + userId).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    public void bothFormsSendTheUser() throws Exception {
        server = TestHost.start();
        WelmeTixApi api = TestHost.initialized(TestHost.activity());
        // Waits until the SDK has sent an event, before any user call, so no user answer exists
        // yet and getNvUid is still null.
        assertTrue(TestHost.waitFor(() -> !server.requests(PlatformServer.EVENT).isEmpty(), 30000));
        assertNull(api.getNvUid());

        api.userIdentifier("u-1", new JSONObject().put("email", "ann@example.com"));
        // The uuid appears only once the answer is stored, so wait on both conditions.
        assertTrue(TestHost.waitFor(() -> users("u-1").size() == 1 && uuid("u-1").equals(api.getNvUid()), 30000));
        PlatformServer.Recorded first = users("u-1").get(0);
        assertTrue(first.accepted);
        assertEquals("ann@example.com", new JSONObject(first.param("userParams")).getString("email"));

        // Nothing to identify the user by: not sent. A userID in the attributes wins over the argument.
        api.userIdentifier(new JSONObject());
        // An empty id with an empty email also counts as nothing to identify by.
        api.userIdentifier("", new JSONObject().put("email", ""));
        api.userIdentifier(new JSONObject().put("userID", "u-2").put("mobile", "5550100"));
        api.userIdentifier("ignored", new JSONObject().put("userID", "u-3"));
        assertTrue(TestHost.waitFor(() -> users("u-2").size() == 1 && users("u-3").size() == 1, 30000));
        assertEquals("5550100", new JSONObject(users("u-2").get(0).param("userParams")).getString("mobile"));
        assertEquals(0, users("ignored").size());
        // Three in all: u-1, u-2 and u-3; the two empty calls sent nothing.
        assertEquals(3, server.requests(PlatformServer.USER).size());
        // The user stored from the last answer goes along as the previous one.
        assertEquals("u-1", users("u-2").get(0).param("prev_user_id"));
    }
}
