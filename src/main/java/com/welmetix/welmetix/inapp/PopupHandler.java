/*
 * Process-wide singleton holding only a weak reference to the PopupsLayout about to open a
 * full-screen message, so FullScreenBanner can reach it without keeping it alive.
 */
package com.welmetix.welmetix.inapp;

import java.lang.ref.WeakReference;

/**
 * Hands the PopupsLayout that opens a full-screen message on to FullScreenBanner.
 */
public class PopupHandler {
    private static PopupHandler popupHandler;
    public WeakReference<PopupsLayout> popupsLayout;

    public static synchronized PopupHandler getInstance() {
        if (popupHandler == null) {
            popupHandler = new PopupHandler();
        }
        return popupHandler;
    }

    public void setPopupsLayout(PopupsLayout popupsLayout) {
        this.popupsLayout = new WeakReference<>(popupsLayout);
    }
}
