/*
 * Read-only view of a configuration's settings object. A null object becomes empty, and each flag
 * is false when its key is missing or is not read as a boolean.
 */
package model;

import org.json.JSONObject;

/**
 * The "settings" object of a configuration.
 */
public class ConfigSettings {

    private final JSONObject json;

    public ConfigSettings(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public boolean isPushOptOutAllowed() {
        return json.optBoolean("pushOptOutAllowed", false);
    }

    public boolean shouldResetConnections() {
        return json.optBoolean("resetConnections", false);
    }

    public boolean shouldPromptForNotifications() {
        return json.optBoolean("promptForNotifications", false);
    }
}
