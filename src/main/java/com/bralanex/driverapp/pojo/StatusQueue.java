package com.bralanex.driverapp.pojo;

/**
 * One position sample for the movement check. Both coordinates start at 0.0, which the code reads
 * as "no fix".
 */
public class StatusQueue {
    double latitude;
    double longitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
