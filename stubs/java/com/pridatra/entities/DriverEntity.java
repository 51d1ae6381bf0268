/*
 * Stand-in for part of the Pridatra driver SDK, whose core is not served: the driver that
 * DriveManagerService builds and hands to DriveManager.start inside an EntityInfo.
 */
package com.pridatra.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kept as the JSON field "id". Setting null removes it, and reading it while missing throws
 * JSONException.
 */
public class DriverEntity extends JSONObject {

    public DriverEntity() {
    }

    public void setId(String id) throws JSONException {
        put("id", id);
    }

    public String getId() throws JSONException {
        return getString("id");
    }
}
