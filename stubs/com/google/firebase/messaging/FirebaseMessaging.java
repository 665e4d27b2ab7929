/*
 * Stand-in for Firebase Cloud Messaging's token service, for the tests and the example only (never
 * shipped). The real FirebaseMessaging gets its token from Google Play services, which Robolectric
 * does not have. Compiled ahead of the real jar, it keeps the real class's name and the members
 * the SDK calls: one token per install, made on first use and kept in the app's shared
 * preferences file "FirebaseMessagingStandIn", handed out as a completed Task.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    /**
     * Needs no FirebaseApp, unlike the real getInstance, which throws when the default app is
     * uninitialized.
     */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        // The real service also works with the application context.
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences("FirebaseMessagingStandIn", Context.MODE_PRIVATE);
        synchronized (FirebaseMessaging.class) {
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "") + ":standin-fcm-token";
                prefs.edit().putString("token", token).commit();
            }
            return Tasks.forResult(token);
        }
    }
}
