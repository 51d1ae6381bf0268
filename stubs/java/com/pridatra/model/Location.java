/*
 * Stand-in for part of the Pridatra driver SDK, whose core is not served: the position value that a
 * LocationProvider reports, with the constructor GpxLocationProvider calls.
 */
package com.pridatra.model;

/**
 * One position fix. Time is in milliseconds since the epoch, speed in metres per second, bearing
 * in degrees, accuracy and altitude in metres. An accuracy of 0 means the source gave no error
 * estimate, as a replayed track does.
 */
public class Location {
    private final long time;
    private final double latitude;
    private final double longitude;
    private final float speed;
    private final float bearing;
    private final float accuracy;
    private final double altitude;

    public Location(long time, double latitude, double longitude, float speed, float bearing,
                    float accuracy, double altitude) {
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.bearing = bearing;
        this.accuracy = accuracy;
        this.altitude = altitude;
    }

    public long getTime() {
        return time;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getSpeed() {
        return speed;
    }

    public float getBearing() {
        return bearing;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    @Override
    public String toString() {
        return "Location{time=" + time + ", lat=" + latitude + ", lon=" + longitude
                + ", speed=" + speed + ", bearing=" + bearing + ", accuracy=" + accuracy + "}";
    }
}
