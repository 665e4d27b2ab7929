package com.welmetix.welmetix.utilities;

import android.os.Build;

/**
 * Values sent with the requests. They are fixed when the interface is first used: the screen name
 * is NVUtils.ScreenName at that time, and is sent only when not empty.
 */
public interface NVKeys {
    String PAGE_NAME_VALUE = NVUtils.ScreenName;
    /**
     * These Build values never change on a device, so fixing them at first use loses nothing.
     */
    String MANUFACTURER_P = Build.MANUFACTURER;
    String MODEL_P = Build.MODEL;
}
