/*
 * Stand-in for Google Maps for Android (com.google.android.gms.maps), which needs Google Play
 * services on the device and draws the map itself, so it is not served here. Only the members
 * MapFragment calls, plus getters to read back what the map was given.
 * This one: the one-time set-up call, which has nothing to set up here.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private static volatile boolean initialized = false;

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("context must not be null");
        }
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
