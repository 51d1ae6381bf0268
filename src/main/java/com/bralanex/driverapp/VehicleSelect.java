package com.bralanex.driverapp;

import com.bralanex.driverapp.pojo.Vehicle;

/**
 * Implemented by listeners that are handed the vehicle picked in the vehicle list.
 */
public interface VehicleSelect {
    void OnVehicleSelect(Vehicle vehicle);
}
