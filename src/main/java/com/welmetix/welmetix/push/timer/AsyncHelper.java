package com.welmetix.welmetix.push.timer;

import com.welmetix.welmetix.internal.logs.NVLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs template work off the main thread, one task at a time. A task that fails is logged with
 * its name and does not stop the ones after it.
 */
public class AsyncHelper {
    private static AsyncHelper instance;
    private final String TAG = "NV-AH";
    /**
     * One worker thread, so tasks run in the order posted and never at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private AsyncHelper() {
    }

    public static synchronized AsyncHelper getInstance() {
        if (instance == null) {
            instance = new AsyncHelper();
        }
        return instance;
    }

    public void postAsyncSafely(final String name, final Runnable task) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (Throwable t) {
                        NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, name + " Error1 = " + t, 0);
                    }
                }
            });
        } catch (Exception e) {
            // If the executor refuses the task, it is logged and dropped, not run.
            NVLogger.nv_log(NVLogger.LogLevel.ERROR, TAG, name + " Error2 = " + e, 0);
        }
    }
}
