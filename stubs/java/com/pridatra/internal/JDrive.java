/*
 * Stand-in for part of the Pridatra driver SDK, whose core is not served: its engine, of which the
 * first commit's files use only the option readers and the "(lst 'credential')" command.
 */
package com.pridatra.internal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One per process. It holds the options that DriveManager.setOption gives it and the credential
 * given to DriveManager.start, and answers the one command its callers send.
 */
public class JDrive {
    private static final String TAG = "JDrive";
    private static final String LIST_CREDENTIAL = "(lst 'credential')";
    private static JDrive instance;

    private final Map<String, String> options = new HashMap<String, String>();
    private final Map<String, String> defaults = new HashMap<String, String>();
    private String credentialId;
    private String credentialToken;

    private JDrive() {
        // UiProvider passes this option to AUDIBLE_TYPE.valueOf, so it must hold an enum name.
        defaults.put("audible", "NONE");
    }

    public static synchronized JDrive instance() {
        if (instance == null) {
            instance = new JDrive();
        }
        return instance;
    }

    /**
     * A null value removes the option, so its default applies again.
     */
    public synchronized void setOption(String name, String value) {
        if (value == null) {
            options.remove(name);
        } else {
            options.put(name, value);
        }
    }

    /**
     * Never null: an option that is not set gives its default, or "" when it has none.
     */
    public synchronized String getStringOption(String name) {
        String value = options.get(name);
        if (value == null) {
            value = defaults.get(name);
        }
        return value == null ? "" : value;
    }

    /**
     * True only for an option set to "true" (any letter case).
     */
    public synchronized boolean getBoolOption(String name) {
        return Boolean.parseBoolean(getStringOption(name));
    }

    /**
     * Null values clear the credential.
     */
    public synchronized void setCredential(String id, String token) {
        this.credentialId = id;
        this.credentialToken = token;
    }

    /**
     * "(lst 'credential')" gives {"id":..,"token":..} of the credential set at start, without the
     * parts that are not set. Any other command gives "{}".
     */
    public synchronized String execute(String command, String argument) {
        JSONObject result = new JSONObject();
        if (command != null && LIST_CREDENTIAL.equals(command.trim())) {
            try {
                result.put("id", credentialId);
                result.put("token", credentialToken);
            } catch (JSONException e) {
                Log.warn(TAG, e.getMessage());
            }
        } else {
            Log.warn(TAG, "Unknown command: " + command);
        }
        return result.toString();
    }
}
