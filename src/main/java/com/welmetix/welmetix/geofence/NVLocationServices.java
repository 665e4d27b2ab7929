/*
 * Answers whether the app holds a fine or coarse location permission, and finds the newest last
 * known location across the enabled providers. getLocation keeps the first non-null answer in the
 * location field, so later calls on the same instance return it without asking the LocationManager
 * again. A null answer is not kept, so the next call searches again. Errors are logged and give
 * false, or whatever location was found before the error.
 */
package com.welmetix.welmetix.geofence;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.welmetix.welmetix.internal.logs.NVLogger;

/**
 * Location permission check and the device's last known location.
 */
public class NVLocationServices {
    private final String TAG = "NV-LS";
    Context context;
    // The last answer of getLocation, so calls in a row give the same location.
    Location location;

    public NVLocationServices(Context context) {
        this.context = context;
    }

    public boolean isLocationPermissionGranted() {
        try {
            // Either permission is enough, so a coarse-only grant still returns true.
            return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
            return false;
        }
    }

    /**
     * Newest last known location over the enabled providers, or null when there is none.
     */
    public Location getLocation() {
        if (location != null) {
            return location;
        }
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // getProviders(true) lists only the enabled providers, so a disabled provider is
            // skipped even if it still holds a fix.
            for (String provider : locationManager.getProviders(true)) {
                Location lastKnown = locationManager.getLastKnownLocation(provider);
                // Keeps the fix with the largest getTime: with gps at 1000 ms and network at 2000
                // ms, the network fix wins. Because location is null on entry here, the first
                // non-null fix is always taken.
                if (lastKnown != null && (location == null || lastKnown.getTime() > location.getTime())) {
                    location = lastKnown;
                }
            }
        } catch (SecurityException e) {
            // getLastKnownLocation throws SecurityException without a location permission; the
            // result then stays null, or holds the fixes read before the throw.
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error3 = " + e, 0);
        }
        return location;
    }
}
