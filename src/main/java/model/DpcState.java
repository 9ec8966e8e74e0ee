/*
 * Reads the policy flags from the dpc object. A null object becomes empty, so every flag reads
 * false and the version 0.
 */
package model;

import org.json.JSONObject;

/**
 * The device passcode policy of a configuration (its "dpc" object); disabled when it has none.
 */
public class DpcState {

    private final JSONObject json;

    public DpcState(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public boolean isDisabled() {
        // Only an explicit enabled true makes the policy active, so a missing key means disabled.
        return !json.optBoolean("enabled", false);
    }

    public int getVersion() {
        return json.optInt("version", 0);
    }

    public boolean requiresPasscode() {
        return json.optBoolean("passcode", false);
    }

    public boolean requiresEncryption() {
        return json.optBoolean("encryption", false);
    }

    public boolean requiresWipe() {
        return json.optBoolean("wipe", false);
    }

    public JSONObject toJson() {
        // Returns the held object itself, not a copy.
        return json;
    }
}
