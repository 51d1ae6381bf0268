/*
 * Stand-in for Google Maps for Android (com.google.android.gms.maps), which needs Google Play
 * services on the device and draws the map itself, so it is not served here. Only the members
 * MapFragment calls, plus getters to read back what the map was given.
 * This one: makes camera moves.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * Centres on the bounds at the largest zoom that shows them whole, padding pixels in from each
     * edge of the map view.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return CameraUpdate.toBounds(bounds, padding);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return CameraUpdate.toPosition(latLng, zoom);
    }
}
