/*
 * Stand-in for part of the Pridatra driver SDK, whose core is not served: the listener that a
 * LocationProvider feeds, as GpxLocationProvider calls it.
 */
package com.pridatra;

import com.pridatra.model.Location;

/**
 * Receives each position a LocationProvider reports. It may be called on the provider's own thread.
 */
public interface LocationListener {
    void onLocationChange(Location location);
}
