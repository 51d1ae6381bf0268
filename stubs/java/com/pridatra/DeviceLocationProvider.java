/*
 * Part of the stand-in for the Pridatra driver SDK, whose core is not served: the position source
 * DriveManager uses when no GPX file is set, fed by the device's own location service.
 */
package com.pridatra;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.pridatra.internal.Log;
import com.pridatra.model.Location;

/**
 * Reports the last known GPS fix at start and then each GPS update, on the main thread. Without
 * the location permission or a GPS provider it reports nothing.
 */
class DeviceLocationProvider extends LocationProvider {
    private static final String TAG = "DeviceLocationProvider";
    private static final long MIN_TIME_MS = 1000;

    private final Context context;
    private LocationManager locationManager;

    private final android.location.LocationListener deviceListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(android.location.Location location) {
            report(location);
        }

        // Still abstract before Android 11, so kept for older devices.
        @SuppressWarnings("deprecation")
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    DeviceLocationProvider(Context context) {
        this.context = context;
    }

    @Override
    public void start() {
        if (context == null) {
            return;
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        try {
            android.location.Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                report(last);
            }
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0,
                    deviceListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // No location permission, or no GPS provider on this device.
            Log.warn(TAG, "No device location: " + e.getMessage());
        }
    }

    @Override
    public void stop() {
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(deviceListener);
            } catch (RuntimeException e) {
                Log.warn(TAG, e.getMessage());
            }
            locationManager = null;
        }
    }

    private void report(android.location.Location fix) {
        LocationListener current = listener;
        if (current != null) {
            current.onLocationChange(new Location(fix.getTime(), fix.getLatitude(), fix.getLongitude(),
                    fix.getSpeed(), fix.getBearing(), fix.getAccuracy(), fix.getAltitude()));
        }
    }
}
