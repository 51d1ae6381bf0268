/*
 * Base for screen providers that turn UI event JSON strings into shown, updated and hidden
 * screens. Most helpers parse the event string again on each call, read one field, and fall back
 * to a fixed default while logging a warning when the field is missing or malformed, so callers
 * get a default instead of an exception. Screen activity is reported outward as local broadcasts,
 * and the last event per frame is kept in memory for later lookup. Subclasses supply rendering,
 * display and sound; playAudio chains the subclass chime with speech, which runs only once the
 * chime's callback fires and spoken alerts are switched on.
 */
package com.pridatra.providers;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatra.NoParameterCallback;
import com.pridatra.internal.JDrive;
import com.pridatra.internal.Log;

import java.io.File;
import java.util.HashMap;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UiProvider {
    private static final String TAG = "UiProvider";
    /**
     * Shared by all instances and used for the warnings below, while other logging goes through
     * Log's static methods.
     */
    public static Log logger = new Log();
    protected final Context mContext;

    private final String resourceTag = "@res/";
    /**
     * Prefix marking a chime value as a file relative to the directory passed to
     * getResourceTypeAndName.
     */
    private final String fileTag = "@file/";

    public static final String DASHBOARD_SCREEN = "dashboard";
    public static final String ALERT_SCREEN = "alert";
    public static final String RECALL_SCREEN = "recall";
    public static final String DASHBOARD_FRAME = "dashboard";
    public static final String ALERT_FRAME = "alert";
    public static final String RECALL_FRAME = "recall";

    public static final String POPUP_TYPE_WEB = "WEB";
    public static final String POPUP_TYPE_TEXT = "TEXT";
    public static final String POPUP_TYPE_NONE = "NONE";

    /**
     * Constant names double as the accepted values of the 'audible' option and as the keys looked
     * up in an event's chime object.
     */
    public enum AUDIBLE_TYPE {
        NONE,
        TONE,
        VOICE
    }

    /**
     * Maps a frame name to the most recent event string stored for it; entries are only ever
     * replaced, never removed.
     */
    private HashMap<String, String> lastEvent = new HashMap<String, String>();

    public UiProvider(Context context) {
        this.mContext = context;
    }

    /**
     * The event string is handed to playChime as its resource argument; speech depends on the
     * subclass invoking the inner callback after the chime, and the spoken-alert option is read at
     * that moment, not when the chime starts.
     */
    protected void playAudio(final String uiEvent) {
        playChime(uiEvent, new NoParameterCallback() {
            @Override
            public void callback() {
                if (isSpokenAlertEnabled()) {
                    playSpeech(uiEvent);
                }
            }
        });
    }

    public abstract void showScreen(String screen);

    public abstract void updateScreen(String screen);

    public abstract void hideScreen(String screen);

    public void requestUpdate(String screen) {
        Log.info(TAG, "Requesting update for " + screen);
        // Listeners receive the screen name under the 'screen' extra; the broadcast stays within
        // this app's process.
        Intent intent = new Intent("com.pridatra.manager.ui.requestUpdate");
        intent.putExtra("screen", screen);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    protected abstract ViewGroup renderTemplateToNative(JSONObject json);

    protected abstract void displayScreen(String screen);

    protected abstract void displayPopup(String popupType, String localized_body, JSONObject local_template, View view);

    protected abstract void playChime(String resource, NoParameterCallback innerCallback);

    protected abstract void playSpeech(String uIEvent);

    public void logScreenShown(String uiEvent) {
        logScreenAction(uiEvent, "shown");
    }

    public void logScreenUpdated(String uiEvent) {
        logScreenAction(uiEvent, "updated");
    }

    public void logScreenHidden(String uiEvent) {
        logScreenAction(uiEvent, "hidden");
    }

    /**
     * A copy of the event gains an 'action' field, e.g. {"name":"alert"} becomes
     * {"name":"alert","action":"shown"}; an event that is not valid JSON is dropped silently and
     * nothing is broadcast.
     */
    private void logScreenAction(String uiEvent, String action) {
        Intent intent = new Intent("com.pridatra.manager.ui.update");

        try {
            JSONObject uiEventJSON = new JSONObject(uiEvent);
            uiEventJSON.put("action", action);
            intent.putExtra("uiEvent", uiEventJSON.toString());
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        } catch (JSONException ex) {
            /* no-op */
        }
    }

    /**
     * Uses event.name to find the screen key, parses that key's value as JSON again, then takes
     * layouts, the given orientation, and the object under that orientation's first key. Example:
     * {"name":"alert","alert":{"layouts":{"portrait":{"main":{...}}}}} with "portrait" returns the
     * main object. Any missing step, or an orientation object with no keys, logs a warning and
     * returns null.
     */
    public JSONObject getTemplateByName(String uiEvent, String orientation) {
        JSONObject localizedLayout = null;

        try {
            JSONObject uiEventJSON = new JSONObject(uiEvent);
            String screenName = uiEventJSON.getString("name");
            // getString throws instead of returning null for a missing key, so a missing name ends
            // in the catch below.
            if (screenName != null) {
                localizedLayout = new JSONObject(uiEventJSON.getString(screenName))
                        .getJSONObject("layouts")
                        .getJSONObject(orientation);

                // The layout for the orientation is stored under its first key.
                String key = localizedLayout.keys().next();
                localizedLayout = localizedLayout.getJSONObject(key);


            }
        } catch (JSONException | NoSuchElementException ex) {
            logger.warn(TAG + ".getTemplateByName",
                    String.format("Attempt to read layout template '%s' failed. From UI event: '%s'.", orientation, uiEvent));

            localizedLayout = null;
        }

        return localizedLayout;
    }

    @Deprecated
    public abstract Object render(String uiEvent, int width, int height);

    public abstract ViewGroup render(String uiEvent);

    /**
     * Width and height are ignored; the portrait layout is always chosen.
     */
    protected JSONObject getTemplateBySize(String uiEvent, int width, int height) {
        return getTemplateByName(uiEvent, "portrait");
    }

    protected String getResourceTypeAndName(String file, String directory) {
        String returnValue = file;

        if(file != null && !file.isEmpty()) {
            String[] explodedResource = file.split(":");

            if (explodedResource.length == 1)
            {
                returnValue = file;
            }
            else if(explodedResource.length == 2)
            {
                if (explodedResource[0].startsWith(fileTag)) {
                    String relativeFileName = explodedResource[0].substring(fileTag.length());
                    boolean fileExists = new File(directory, relativeFileName).exists();
                    returnValue = fileExists ? explodedResource[0] : explodedResource[1];
                }
                else
                {
                    returnValue = explodedResource[0];
                }
            }
        }

        return returnValue;
    }

    /**
     * Path is event.name, that screen's object, its tts object, then 'en-text' when englishOnly is
     * set and 'text' otherwise. A null event gives an empty string with no warning; any missing
     * step gives an empty string and a warning.
     */
    protected String getSpeechText(String uiEvent, boolean englishOnly) {
        String localized_tts = "";
        try {
            if (uiEvent != null) {
                JSONObject uiEventJSON = new JSONObject(uiEvent);

                String screenName = uiEventJSON.getString("name");
                if (screenName != null) {
                    JSONObject screenDetails = uiEventJSON.getJSONObject(screenName);

                    if (screenDetails != null) {
                        JSONObject bodyElement = screenDetails.getJSONObject("tts");

                        if (bodyElement != null) {
                            String key = englishOnly ? "en-text" : "text";
                            localized_tts = bodyElement.getString(key);
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            logger.warn(TAG + ".getSpeechText", String.format("Attempt to read %s TTS text failed in UI event: '%s'.", englishOnly ? "English" : "", uiEvent));
        }
        return localized_tts;
    }

    protected String getSpeechText(String uiEvent) {
        return getSpeechText(uiEvent, false);
    }

    protected AUDIBLE_TYPE getAudibleType() {
        AUDIBLE_TYPE type;
        try {
            // valueOf matches the option text exactly against the constant names, so 'VOICE' works
            // but 'voice' or an unknown value falls back to TONE.
            type = AUDIBLE_TYPE.valueOf(JDrive.instance().getStringOption("audible"));
        } catch (IllegalArgumentException ex) {
            type = AUDIBLE_TYPE.TONE;
        }
        return type;
    }

    protected boolean isSpokenAlertEnabled() {
        return JDrive.instance().getBoolOption("spokenAlertsOn");
    }

    /**
     * Returns null when the audible option is NONE, so callers can tell 'no sound wanted' from the
     * empty string returned for a missing or empty chime value or any failure.
     */
    public String getAudibleResourceName(String uiEvent, String directory) {
        try {
            JSONObject uiEventJSON = new JSONObject(uiEvent);

            String screenName = uiEventJSON.getString("name");
            if (screenName != null) {
                JSONObject sceenEventDetails = uiEventJSON.getJSONObject(screenName);
                AUDIBLE_TYPE type = getAudibleType();
                if (type == AUDIBLE_TYPE.NONE) {
                    return null;
                }
                JSONObject chimeDetails = uiEventJSON.getJSONObject(screenName).getJSONObject("chime");
                // A versioned key wins when present; e.g. with type VOICE, 'VOICE_v2' is used over
                // 'VOICE'.
                String chimeDetailsVersionTwoKey = type.toString() + "_v2";
                String chimeDetailsKey = type.toString();
                String chimeDetailsValue = chimeDetails.has(chimeDetailsVersionTwoKey)
                        ? chimeDetails.getString(chimeDetailsVersionTwoKey)
                        : chimeDetails.getString(chimeDetailsKey);

                if (chimeDetailsValue != null && !chimeDetailsValue.isEmpty()) {
                    // The chosen value may be a '@file/...:fallback' pair, resolved against
                    // directory.
                    return getResourceTypeAndName(chimeDetailsValue, directory);
                }
            }
        } catch (JSONException ex) {
            logger.warn(TAG + ".getAudibleResourceName", "The event does not contain an audible resource name.");
        } catch (Exception ex) {
            logger.warn(TAG + ".getAudibleResourceName", ex.getMessage());
        }

        return "";
    }

    /**
     * Reads the 'repeat' field of event.name's chime object; a missing field or text that is not a
     * whole number leaves the default of 1.
     */
    public int getAudibleRepeat(String uiEvent) {
        int repeat = 1;

        try {
            JSONObject uiEventJSON = new JSONObject(uiEvent);

            String screenName = uiEventJSON.getString("name");
            if (screenName != null) {
                JSONObject chimeDetails = uiEventJSON.getJSONObject(screenName).getJSONObject("chime");
                String repeatText = chimeDetails.getString("repeat");
                if (repeatText != null) {
                    repeat = Integer.parseInt(repeatText);
                }
            }
        } catch (JSONException ex) {
            logger.warn(TAG + ".getAudibleRepeat", "The event does not contain an audible resource name.");
        } catch (Exception ex) {
            logger.warn(TAG + ".getAudibleRepeat", ex.getMessage());
        }

        return repeat;
    }

    /**
     * Reads top-level 'minDuration'; a JSON number such as 20 is read through its text form and
     * parsed, while a missing or non-integer value like 7.5 keeps the default of 15 seconds.
     */
    public int getMinDisplaySeconds(String uiEvent) {
        int duration = 15;

        try {
            JSONObject uiEventJSON = new JSONObject(uiEvent);

            String durationText = uiEventJSON.getString("minDuration");
            if (durationText != null) {
                duration = Integer.parseInt(durationText);
            }
        } catch (JSONException ex) {
            logger.warn(TAG + ".GetMinDisplaySeconds", "The event does not contain a minDuration.");
        } catch (NumberFormatException ex) {
            logger.warn(TAG + ".GetMinDisplaySeconds", "The event does not contain a valid minDuration.");
        } catch (Exception ex) {
            logger.warn(TAG + ".GetMinDisplaySeconds", ex.getMessage());
        }

        return duration;
    }

    /**
     * Same reading as the minimum, from 'maxDuration', with a default of 30 seconds.
     */
    public int getMaxDisplaySeconds(String uiEvent) {
        int duration = 30;

        try {
            JSONObject uiEventJSON = new JSONObject(uiEvent);

            String durationText = uiEventJSON.getString("maxDuration");
            if (durationText != null) {
                duration = Integer.parseInt(durationText);
            }
        } catch (JSONException ex) {
            logger.warn(TAG + ".GetMaxDisplaySeconds", "The event does not contain a maxDuration.");
        } catch (NumberFormatException ex) {
            logger.warn(TAG + ".GetMaxDisplaySeconds", "The event does not contain a valid maxDuration.");
        } catch (Exception ex) {
            logger.warn(TAG + ".GetMaxDisplaySeconds", ex.getMessage());
        }

        return duration;
    }

    /**
     * Reads event and extracts its priority from the 'priority' field.
     *
     * @return event priority number. Falls back to default priority number of 100 if reading or
     *         parsing the field is unsuccessful.
     */
    public int getAlertPriority(String uiEvent) {
        int priority = 100;

        try {
            JSONObject uiEventJSON = new JSONObject(uiEvent);
            String priorityText = uiEventJSON.getString("priority");
            if (priorityText != null) {
                // A fractional value such as 2.5 fails parseInt and leaves the default.
                priority = Integer.parseInt(priorityText);
            }
        } catch (JSONException ex) {
            logger.warn(TAG + ".GetAlertPriority", "The event does not contain a priority.");
        } catch (NumberFormatException ex) {
            logger.warn(TAG + ".GetAlertPriority", "The event does not contain a valid priority.");
        } catch (Exception ex) {
            logger.warn(TAG + ".GetAlertPriority", ex.getMessage());
        }

        return priority;
    }

    /**
     * Reads the top-level 'screenName' field, which is separate from the 'name' key the other
     * helpers use to find screen details; empty string when absent.
     */
    public String getScreenName(String uiEvent) {
        String screenName = "";

        try {
            JSONObject uiEventJSON = new JSONObject(uiEvent);
            String screenNameFromJSON = uiEventJSON.getString("screenName");
            if (screenNameFromJSON != null) {
                screenName = screenNameFromJSON;
            }
        } catch (JSONException ex) {
            logger.warn(TAG + ".GetScreenName", "The event does not contain a screen name.");
        } catch (Exception ex) {
            logger.warn(TAG + ".GetScreenName", ex.getMessage());
        }

        return screenName;
    }

    public String getFrameName(String uiEvent) {
        String frameName = "";

        try {
            JSONObject uiEventJSON = new JSONObject(uiEvent);
            String frameNameFromJSON = uiEventJSON.getString("frameName");
            if (frameNameFromJSON != null) {
                frameName = frameNameFromJSON;
            }
        } catch (JSONException ex) {
            logger.warn(TAG + ".GetFrameName", "The event does not contain a frame name.");
        } catch (Exception ex) {
            logger.warn(TAG + ".GetFrameName", ex.getMessage());
        }

        return frameName;
    }

    public boolean getTapToDismissAlert(String uiEvent) {
        boolean tapToDismissAlert = true;
        try {
            JSONObject uiEventJSON = new JSONObject(uiEvent);
            // optBoolean keeps true for a missing value or one it cannot read as a boolean, and an
            // unparsable event likewise yields true.
            tapToDismissAlert = uiEventJSON.optBoolean("tapToDismiss", true);
        } catch (JSONException ex) {
            logger.warn(TAG + ".getTTDA", "The event could not be parsed");

        } catch (Exception ex) {
            logger.warn(TAG + ".getTTDA", ex.getMessage());
        }

        return tapToDismissAlert;
    }

    /**
     * Same defaults as tap-to-dismiss: back stays enabled unless the event explicitly turns it
     * off.
     */
    public boolean getBackButtonEnabled(String uiEvent) {
        boolean backButtonEnabled = true;
        try {
            JSONObject uiEventJSON = new JSONObject(uiEvent);
            backButtonEnabled = uiEventJSON.optBoolean("backButtonEnabled", true);
        } catch (JSONException ex) {
            logger.warn(TAG + ".getBackButtonEnabled", "The event could not be parsed");

        } catch (Exception ex) {
            logger.warn(TAG + ".getBackButtonEnabled", ex.getMessage());
        }

        return backButtonEnabled;
    }

    /**
     * Unknown frames give an empty string rather than null, so callers can pass the result
     * straight to the parsing helpers, which then log a warning and use their defaults.
     */
    public String getLastEvent(String frameName) {
        Log.debug(TAG, "Get last event for" + frameName);

        String uiEvent = lastEvent.get(frameName);
        if (uiEvent == null) {
            Log.debug(TAG, "no last event found");
            uiEvent = "";
        }

        return uiEvent;
    }

    /**
     * Replaces whatever event was stored for the frame; storing null makes getLastEvent return an
     * empty string.
     */
    public void setLastEvent(String frameName, String uiEvent) {
        lastEvent.put(frameName, uiEvent);
    }
}
