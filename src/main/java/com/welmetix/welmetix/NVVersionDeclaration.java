package com.welmetix.welmetix;

import com.welmetix.welmetix.internal.logs.NVLogger;

/**
 * Declares the SDK version in the log once per process, at the start of initialize().
 */
public class NVVersionDeclaration {
    private static final String TAG = "NV-VER";
    private static final String SDK_VERSION = "5.4.9.4";
    private static boolean isDeclared = false;

    /**
     * Synchronized, so two threads calling at once still log the version only once; the flag lasts
     * for the process.
     */
    public static synchronized void init() {
        if (!isDeclared) {
            isDeclared = true;
            NVLogger.nv_log(NVLogger.LogLevel.INFO, TAG, "NV SDK version = " + SDK_VERSION, 1);
        }
    }
}
