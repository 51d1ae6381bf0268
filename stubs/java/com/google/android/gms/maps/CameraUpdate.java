/*
 * Stand-in for Google Maps for Android (com.google.android.gms.maps), which needs Google Play
 * services on the device and draws the map itself, so it is not served here. Only the members
 * MapFragment calls, plus getters to read back what the map was given.
 * This one: a camera move, applied by GoogleMap.moveCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Either a target with a zoom, or bounds to fit. Fitting uses the Web Mercator projection of a
 * world 256 dp wide at zoom 0, as map tiles are.
 */
public final class CameraUpdate {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    private static final double WORLD_DP = 256.0;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    private CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    static CameraUpdate toPosition(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom, null, 0);
    }

    static CameraUpdate toBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, 0f, bounds, padding);
    }

    /**
     * The camera after this move, for a map view of widthPx by heightPx at density.
     */
    CameraPosition apply(int widthPx, int heightPx, float density) {
        if (bounds == null) {
            return new CameraPosition(target, clampZoom(zoom));
        }
        double width = (widthPx - 2.0 * padding) / density;
        double height = (heightPx - 2.0 * padding) / density;

        double longitudeSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (longitudeSpan < 0) {
            longitudeSpan += 360.0;
        }
        double widthFraction = longitudeSpan / 360.0;
        double heightFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude))
                / (2.0 * Math.PI);

        // At zoom z the world is WORLD_DP * 2^z wide, so a span that is a fraction f of it fits in
        // d dp while z <= log2(d / (WORLD_DP * f)).
        double fit = MAX_ZOOM;
        if (widthFraction > 0) {
            fit = Math.min(fit, log2(width / (WORLD_DP * widthFraction)));
        }
        if (heightFraction > 0) {
            fit = Math.min(fit, log2(height / (WORLD_DP * heightFraction)));
        }
        return new CameraPosition(bounds.getCenter(), clampZoom((float) fit));
    }

    private static double mercatorY(double latitude) {
        // Clamped where the square Web Mercator world ends.
        double radians = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return Math.log(Math.tan(Math.PI / 4.0 + radians / 2.0));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    private static float clampZoom(float zoom) {
        if (Float.isNaN(zoom)) {
            return MIN_ZOOM;
        }
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
