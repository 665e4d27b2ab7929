/*
 * Stand-in for the Google Play services advertising-id client, for the tests and the example only
 * (never shipped). The real AdvertisingIdClient asks Google Play services, which Robolectric does
 * not have. Compiled ahead of the real jar, it keeps the real class's name and the members the SDK
 * calls: one id per install, made on first use and kept in the app's shared preferences file
 * "AdvertisingIdStandIn".
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private AdvertisingIdClient() {
    }

    /**
     * Never throws; the real client throws on the main thread or without Google Play services.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException, IllegalStateException,
            GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("AdvertisingIdStandIn", Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            String id = prefs.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("id", id).commit();
            }
            return new Info(id);
        }
    }

    public static final class Info {
        private final String id;

        private Info(String id) {
            this.id = id;
        }

        public final String getId() {
            return id;
        }
    }
}
