package com.welmetix.welmetix.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.welmetix.welmetix.internal.logs.NVLogger;

/**
 * Reads the values the app enters in its Android Manifest file as application meta-data:
 * brand id ("nv_bid"), encryption key ("nv_bid_e") and, optionally, the platform server
 * address ("nv_server", e.g. "http://127.0.0.1:8080"). When the server address is set, every
 * request uses its scheme and host in place of the platform host.
 */
public class NVManifestWorker {
    private final String TAG = "NV-MW";
    private Bundle metaData;

    public NVManifestWorker(Context context) {
        try {
            // On failure metaData stays null, and every getter falls back: bid 0, key null, https
            // and the platform host.
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error1 = " + e, 0);
        }
    }

    public int getNvBid() {
        try {
            Object bid = metaData == null ? null : metaData.get("nv_bid");
            // The manifest stores a numeric android:value as an Integer and other values as a
            // String, and String.valueOf covers both. " 42 " gives 42. Non-numeric text gives 0
            // and is logged.
            return bid == null ? 0 : Integer.parseInt(String.valueOf(bid).trim());
        } catch (Exception e) {
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, "Error2 = " + e, 0);
            return 0;
        }
    }

    public String getNvBidE() {
        Object bidE = metaData == null ? null : metaData.get("nv_bid_e");
        // A numeric value comes back as its decimal text.
        return bidE == null ? null : String.valueOf(bidE);
    }

    // Scheme of the server set in the manifest, else the platform's https.
    public String getScheme() {
        Uri server = getServer();
        return server == null ? "https" : server.getScheme();
    }

    // Host (and port) of the server set in the manifest, else the given platform host.
    public String getAuthority(String platformHost) {
        Uri server = getServer();
        return server == null ? platformHost : server.getEncodedAuthority();
    }

    private Uri getServer() {
        Object server = metaData == null ? null : metaData.get("nv_server");
        // An empty value counts as unset.
        if (server == null || String.valueOf(server).isEmpty()) {
            return null;
        }
        return Uri.parse(String.valueOf(server));
    }
}
