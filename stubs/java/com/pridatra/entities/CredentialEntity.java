/*
 * Stand-in for part of the Pridatra driver SDK, whose core is not served: the credential (id and
 * token) that DriveManagerService builds and hands to DriveManager.start inside an EntityInfo.
 */
package com.pridatra.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kept as JSON fields "id" and "token". Setting null removes the field, and reading a missing
 * field throws JSONException.
 */
public class CredentialEntity extends JSONObject {

    public CredentialEntity() {
    }

    public void setId(String id) throws JSONException {
        put("id", id);
    }

    public String getId() throws JSONException {
        return getString("id");
    }

    public void setToken(String token) throws JSONException {
        put("token", token);
    }

    public String getToken() throws JSONException {
        return getString("token");
    }
}
