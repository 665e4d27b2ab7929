/*
 * The constructor starts a background thread that reads the geofence file for the app's bid and
 * keeps entries that have a nid, a latitude, a longitude and a positive radius, up to 100. Each
 * kept entry becomes an enter-and-exit Geofence that never expires. If Play services is present,
 * the geofences tied to one service PendingIntent are removed, and then the new request is added
 * with that same intent. The context and prefs fields are shared with that thread; prefs is read
 * only when the manifest gives no bid.
 */
package com.welmetix.welmetix.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.welmetix.welmetix.internal.NVManifestWorker;
import com.welmetix.welmetix.internal.logs.NVLogger;
import com.welmetix.welmetix.utilities.NVUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers the stored geofence pushes with Play services. A transition then starts
 * GeofenceTransitionsIntentService, which finds the push by the nid in the request id.
 */
public class FetchGeofenceData {
    private final String TAG = "NV-FGD";
    // Play services keeps at most 100 geofences per app.
    private static final int MAX_GEOFENCES = 100;
    Context context;
    SharedPreferences prefs;

    /**
     * Work starts as soon as the object is built; nothing else has to be called.
     */
    public FetchGeofenceData(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
        // The caller is on the main thread, and the file read may wait.
        Thread geofenceThread = new Thread(new Runnable() {
            @Override
            public void run() {
                registerGeofences();
            }
        });
        geofenceThread.start();
    }

    private void registerGeofences() {
        JSONArray geofenceData = null;
        try {
            // Same file name rule as GeofenceTransitionsIntentService.
            int bid = new NVManifestWorker(context).getNvBid();
            // With no bid in the manifest and none in prefs, bid stays 0 and the file read is
            // "nv_geofence_0.txt".
            if (bid == 0) {
                bid = prefs.getInt("bid", 0);
            }
            geofenceData = new NVUtils(context).openFile(context, "nv_geofence_" + bid + ".txt", 1);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
        // Returning here makes no Play services call, so any geofences registered earlier stay as
        // they were.
        if (geofenceData == null || geofenceData.length() == 0) {
            NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Geofence data not found..!", 1);
            return;
        }

        ArrayList<Geofence> geofenceList = new ArrayList<>();
        // The cap counts only kept entries: with 150 valid entries, the first 100 in file order
        // are registered, and entries that are skipped do not use up the 100.
        for (int i = 0; i < geofenceData.length() && geofenceList.size() < MAX_GEOFENCES; i++) {
            try {
                JSONObject entry = geofenceData.getJSONObject(i);
                // The nid and the index i form the request id, e.g. nid "abc" at index 4 gives
                // "abc-4", so the same nid appearing twice still gets distinct ids.
                String nid = entry.optString("nid", "");
                // optDouble with no default returns NaN for a missing or non-numeric value, and
                // the check below rejects NaN.
                double latitude = entry.optDouble("lat");
                double longitude = entry.optDouble("long");
                double radius = entry.optDouble("radius");
                // Entries without a place (e.g. stored carousel slides) are not geofences.
                if (nid.isEmpty() || Double.isNaN(latitude) || Double.isNaN(longitude) || !(radius > 0)) {
                    continue;
                }
                // The service reads the nid as the text before the first "-".
                geofenceList.add(new Geofence.Builder()
                        .setRequestId(nid + "-" + i)
                        .setCircularRegion(latitude, longitude, (float) radius)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build());
            } catch (Exception e) {
                // One malformed entry is logged and skipped, and the loop goes on with the rest.
                NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
            }
        }
        // When every entry is filtered out, the method returns before removal, so the old
        // geofences are also kept.
        if (geofenceList.isEmpty()) {
            NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "No geofence with a location found.", 1);
            return;
        }

        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                NVLogger.nv_log(NVLogger.LogLevel.WARN, TAG, "Google Play services not available, geofences not registered.", 1);
                return;
            }
            // INITIAL_TRIGGER_ENTER sends an enter transition at once for a device already inside
            // a region when it is added.
            final GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofences(geofenceList)
                    .build();

            // Mutable, because Play services adds the transition to the intent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // From Android 12 a PendingIntent must state whether it is mutable; on older versions
            // FLAG_UPDATE_CURRENT alone is enough.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            // The same request code 0 and the same explicit intent give back a matching
            // PendingIntent on every run, which lets removeGeofences find the registrations from
            // earlier runs.
            final PendingIntent geofencePendingIntent = PendingIntent.getService(context, 0,
                    new Intent(context, GeofenceTransitionsIntentService.class), flags);

            // The earlier geofences are removed first, so the stored list replaces them.
            final GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
            // The add is placed in the completion listener so it runs whether the removal
            // succeeded or failed; the outer try does not cover this code.
            geofencingClient.removeGeofences(geofencePendingIntent).addOnCompleteListener(removeTask -> {
                try {
                    // addGeofences throws SecurityException when location permission is missing,
                    // so it is caught inside the listener.
                    geofencingClient.addGeofences(geofencingRequest, geofencePendingIntent)
                            .addOnSuccessListener(result -> NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "Geofences added = " + geofencingRequest.getGeofences().size(), 1))
                            .addOnFailureListener(e -> NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 1));
                } catch (SecurityException e) {
                    NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error4 = " + e, 1);
                }
            });
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error5 = " + e, 1);
        }
    }
}
