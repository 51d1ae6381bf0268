/*
 * Stand-in for part of the Pridatra driver SDK, whose core is not served: the identity (credential,
 * vehicle and driver) that DriveManagerService builds and hands to DriveManager.start.
 */
package com.pridatra.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kept as the JSON fields "credential", "vehicle" and "driver", each holding its entity. Reading a
 * part that was never set throws JSONException.
 */
public class EntityInfo extends JSONObject {

    public EntityInfo() {
    }

    public void setCredential(CredentialEntity credential) throws JSONException {
        put("credential", credential);
    }

    public CredentialEntity getCredential() throws JSONException {
        return (CredentialEntity) getEntity("credential", CredentialEntity.class);
    }

    public void setVehicle(VehicleEntity vehicle) throws JSONException {
        put("vehicle", vehicle);
    }

    public VehicleEntity getVehicle() throws JSONException {
        return (VehicleEntity) getEntity("vehicle", VehicleEntity.class);
    }

    public void setDriver(DriverEntity driver) throws JSONException {
        put("driver", driver);
    }

    public DriverEntity getDriver() throws JSONException {
        return (DriverEntity) getEntity("driver", DriverEntity.class);
    }

    private Object getEntity(String name, Class<?> type) throws JSONException {
        Object value = get(name);
        if (!type.isInstance(value)) {
            throw new JSONException("The " + name + " of the entity info is not a " + type.getSimpleName());
        }
        return value;
    }
}
