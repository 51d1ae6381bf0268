/*
 * Stand-in for the Pridatra driver SDK's DriveManager, whose engine and event bus are not served.
 * It has the members DriveManagerService calls. It keeps the EntityInfo given to start(), its
 * options and the last location, and derives from them the properties the service reads:
 *   started           "true" after a successful start(), "false" before it and after stop()
 *   identityReady     "true" while the entity info has a credential id and token, a vehicle id and
 *                     a driver id
 *   locationAccuracy  "high" when the last location's accuracy is at most 50 m, else "low"
 *                     ("low" while no location is known)
 *   bypassReady       "true" when started, identityReady and a location is known
 *   ready             "true" when all of the above hold and the accuracy is high
 * Options: "gpxFilePath" replays that GPX file through GpxLocationProvider while started (null
 * goes back to the device's own location); every option, "lang" included, is also handed to JDrive.
 */
package com.pridatra;

import android.content.Context;
import android.text.TextUtils;

import com.pridatra.entities.CredentialEntity;
import com.pridatra.entities.EntityInfo;
import com.pridatra.internal.JDrive;
import com.pridatra.internal.Log;
import com.pridatra.model.GetDataCallback;
import com.pridatra.model.Location;
import com.pridatra.providers.PropertyChangedObserver;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriveManager extends AbstractDriveManager {
    private static final String TAG = "DriveManager";

    public static final String OPTION_GPX_FILE_PATH = "gpxFilePath";

    public static final String PROPERTY_STARTED = "started";
    public static final String PROPERTY_IDENTITY_READY = "identityReady";
    public static final String PROPERTY_LOCATION_ACCURACY = "locationAccuracy";
    public static final String PROPERTY_BYPASS_READY = "bypassReady";
    public static final String PROPERTY_READY = "ready";

    /** A fix whose error estimate is at most this many metres counts as high accuracy. */
    private static final float HIGH_ACCURACY_METRES = 50f;

    private final String serverUrl;
    private final Map<String, String> options = new HashMap<String, String>();
    // Kept in the order the observer is told of changes.
    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    private EntityInfo entityInfo;
    private boolean started;
    private boolean closed;
    private Location lastLocation;
    private LocationProvider locationProvider;
    private PropertyChangedObserver propertyChangedObserver;
    private String lastScreen;
    private String lastFrame;

    /**
     * serverUrl is the event bus address; it may be null, as the service passes it unchecked.
     */
    public DriveManager(String serverUrl, Context context) {
        super(context);
        this.serverUrl = serverUrl;
        properties.putAll(computeProperties());
        Log.info(TAG, "Created for " + serverUrl);
    }

    /**
     * Starts with this identity: keeps it, hands its credential to JDrive and starts the location
     * source. Throws IllegalArgumentException when the entity info lacks the credential id or
     * token, the vehicle id or the driver id, and IllegalStateException after close().
     */
    public void start(EntityInfo entityInfo) {
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("The drive manager is closed.");
            }
            CredentialEntity credential = checkIdentity(entityInfo);

            this.entityInfo = entityInfo;
            // Both fields were read by checkIdentity, so optString finds them.
            JDrive.instance().setCredential(credential.optString("id"), credential.optString("token"));
            started = true;
            if (locationProvider == null) {
                startLocationProvider();
            }
            Log.info(TAG, "Started.");
            updateProperties();
        }
    }

    /**
     * Stops the location source; "started" becomes "false". start() may be called again.
     */
    public void stop() {
        synchronized (this) {
            started = false;
            stopLocationProvider();
            Log.info(TAG, "Stopped.");
            updateProperties();
        }
    }

    /**
     * Stops, and refuses any later start().
     */
    public void close() {
        synchronized (this) {
            stop();
            closed = true;
            Log.info(TAG, "Closed.");
        }
    }

    /**
     * A null value removes the option. Changing "gpxFilePath" while started swaps the location
     * source at once; otherwise it applies at the next start().
     */
    public void setOption(String key, String value) {
        synchronized (this) {
            if (value == null) {
                options.remove(key);
            } else {
                options.put(key, value);
            }
            JDrive.instance().setOption(key, value);
            Log.debug(TAG, "Option " + key + " = " + value);

            if (OPTION_GPX_FILE_PATH.equals(key) && started) {
                stopLocationProvider();
                startLocationProvider();
            }
        }
    }

    public synchronized String getOption(String key) {
        return options.get(key);
    }

    /**
     * Never null: an unknown name gives "false".
     */
    public synchronized String getProperty(String name) {
        String value = properties.get(name);
        return value == null ? "false" : value;
    }

    /**
     * The observer is told of each later change. It is called on the thread that caused the change,
     * e.g. the GPX replay thread for a new location.
     */
    public synchronized void setPropertyChangedObserver(PropertyChangedObserver observer) {
        this.propertyChangedObserver = observer;
    }

    /**
     * Answers on the calling thread. "programStatus" gives
     * {"headsUpAlerts":ready,"bypassService":bypassReady} as "true"/"false" strings; "siteVisits"
     * gives a JSON array of the site visits known, and with no site data source there are none.
     * Any other type gives "".
     */
    public void getData(String type, GetDataCallback callback) {
        String data;
        if ("programStatus".equals(type)) {
            JSONObject status = new JSONObject();
            try {
                status.put("headsUpAlerts", getProperty(PROPERTY_READY));
                status.put("bypassService", getProperty(PROPERTY_BYPASS_READY));
            } catch (JSONException e) {
                Log.warn(TAG, e.getMessage());
            }
            data = status.toString();
        } else if ("siteVisits".equals(type)) {
            data = new JSONArray().toString();
        } else {
            Log.warn(TAG, "Unknown data type: " + type);
            data = "";
        }
        if (callback != null) {
            callback.onDataReady(type, data);
        }
    }

    /**
     * Drawing screens is a renderer's job; this records and logs the request.
     */
    public synchronized void showScreen(String screen, String frame) {
        lastScreen = screen;
        lastFrame = frame;
        Log.info(TAG, "Show screen " + screen + " in frame " + frame);
    }

    public synchronized String getLastScreen() {
        return lastScreen;
    }

    public synchronized String getLastFrame() {
        return lastFrame;
    }

    public synchronized EntityInfo getEntityInfo() {
        return entityInfo;
    }

    public synchronized Location getLastLocation() {
        return lastLocation;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    // ---------------------------------------------------------------------------------------------

    private void startLocationProvider() {
        String gpxFilePath = options.get(OPTION_GPX_FILE_PATH);
        LocationProvider provider = gpxFilePath != null
                ? new GpxLocationProvider(gpxFilePath)
                : new DeviceLocationProvider(context);
        provider.setListener(new ProviderListener(provider));
        locationProvider = provider;
        Log.debug(TAG, "Location from " + (gpxFilePath != null ? gpxFilePath : "the device"));
        provider.start();
    }

    private void stopLocationProvider() {
        if (locationProvider != null) {
            locationProvider.stop();
            locationProvider = null;
        }
    }

    private void onLocation(LocationProvider source, Location location) {
        synchronized (this) {
            // A provider that was replaced may still report once while its thread winds down.
            if (source != locationProvider || location == null) {
                return;
            }
            lastLocation = location;
            updateProperties();
        }
    }

    private Map<String, String> computeProperties() {
        boolean identityReady = hasIdentity(entityInfo);
        boolean locationKnown = lastLocation != null;
        boolean highAccuracy = locationKnown && lastLocation.getAccuracy() <= HIGH_ACCURACY_METRES;
        boolean bypassReady = started && identityReady && locationKnown;
        boolean ready = bypassReady && highAccuracy;

        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put(PROPERTY_STARTED, Boolean.toString(started));
        values.put(PROPERTY_IDENTITY_READY, Boolean.toString(identityReady));
        values.put(PROPERTY_LOCATION_ACCURACY, highAccuracy ? "high" : "low");
        values.put(PROPERTY_BYPASS_READY, Boolean.toString(bypassReady));
        values.put(PROPERTY_READY, Boolean.toString(ready));
        return values;
    }

    /**
     * Called with the lock held, so the observer sees the changes in the order they happened.
     */
    private void updateProperties() {
        for (Map.Entry<String, String> entry : computeProperties().entrySet()) {
            String name = entry.getKey();
            String newValue = entry.getValue();
            String oldValue = properties.put(name, newValue);
            if (!newValue.equals(oldValue)) {
                Log.debug(TAG, name + ": " + oldValue + " -> " + newValue);
                if (propertyChangedObserver != null) {
                    try {
                        propertyChangedObserver.PropertyChanged(name, oldValue, newValue);
                    } catch (RuntimeException e) {
                        Log.exception(TAG, "Property observer failed: " + e);
                    }
                }
            }
        }
    }

    private static boolean hasIdentity(EntityInfo info) {
        try {
            checkIdentity(info);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Returns the credential, or throws IllegalArgumentException naming the first part that is
     * missing or empty.
     */
    private static CredentialEntity checkIdentity(EntityInfo info) {
        if (info == null) {
            throw new IllegalArgumentException("The entity info is missing.");
        }
        try {
            requireText(info.getCredential().getId(), "credential id");
            requireText(info.getCredential().getToken(), "credential token");
            requireText(info.getVehicle().getId(), "vehicle id");
            requireText(info.getDriver().getId(), "driver id");
            return info.getCredential();
        } catch (JSONException e) {
            throw new IllegalArgumentException("The entity info is incomplete: " + e.getMessage(), e);
        }
    }

    private static void requireText(String value, String part) {
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException("The entity info has an empty " + part + ".");
        }
    }

    private class ProviderListener implements LocationListener {
        private final LocationProvider source;

        ProviderListener(LocationProvider source) {
            this.source = source;
        }

        @Override
        public void onLocationChange(Location location) {
            onLocation(source, location);
        }
    }
}
