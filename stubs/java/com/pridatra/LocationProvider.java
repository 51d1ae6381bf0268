/*
 * Stand-in for part of the Pridatra driver SDK, whose core is not served: the base class of
 * GpxLocationProvider, with the members that class uses (start, stop and the listener field).
 */
package com.pridatra;

/**
 * A source of positions. Subclasses report each position to listener from start() until stop().
 */
public abstract class LocationProvider {

    /**
     * Read by subclasses each time they report a position, so it should be set before start().
     * It may be null, in which case positions are dropped.
     */
    protected LocationListener listener;

    public LocationProvider() {
    }

    public void setListener(LocationListener listener) {
        this.listener = listener;
    }

    public abstract void start();

    public abstract void stop();
}
