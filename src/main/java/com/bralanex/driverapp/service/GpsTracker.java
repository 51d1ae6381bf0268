package com.bralanex.driverapp.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.bralanex.driverapp.App;

/**
 * Reads the device's last known position and speed once, when constructed. It asks the GPS
 * provider first and the network provider second, without requesting updates, so it needs no
 * Looper and can be built on any thread. With no fix, no location permission or no context, both
 * coordinates are 0.0, which callers treat as "no position". It never throws.
 */
public class GpsTracker {

    private static final String TAG = "GpsTracker";

    private double latitude = 0.0;
    private double longitude = 0.0;
    private double speed = 0.0;

    public GpsTracker() {
        Location location = getLastKnownLocation();
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            speed = location.getSpeed();
        }
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Speed in metres per second, 0.0 when the fix has none. */
    public double getSpeed() {
        return speed;
    }

    private static Location getLastKnownLocation() {
        try {
            Context context = App.getContext();
            if (context == null) {
                return null;
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "no location permission");
                return null;
            }
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                return null;
            }
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    Location location = locationManager.getLastKnownLocation(provider);
                    if (location != null) {
                        return location;
                    }
                } catch (Exception e) {
                    // A missing provider or a revoked permission: try the next provider.
                    Log.e(TAG, "last known location issue for " + provider, e);
                }
            }
        } catch (Exception e) {
            Log.e("error", "location issue in GpsTracker", e);
        }
        return null;
    }
}
