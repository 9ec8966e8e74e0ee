package model;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * A mobile configuration, as the configuration server sends it.
 */
public class ServerConfig {

    private JSONObject json = new JSONObject();

    public ServerConfig(String json) {
        loadFromJson(json);
    }

    /** Replaces the configuration; null or text that is no JSON object gives an empty one. */
    public synchronized void loadFromJson(String text) {
        try {
            json = text != null ? new JSONObject(text) : new JSONObject();
        } catch (JSONException e) {
            json = new JSONObject();
        }
    }

    public synchronized ConfigSettings getSettings() {
        return new ConfigSettings(json.optJSONObject("settings"));
    }

    public synchronized DpcState getDpcState() {
        return new DpcState(json.optJSONObject("dpc"));
    }

    public synchronized String getConfigurationId() {
        return json.optString("configurationId", "");
    }

    public synchronized boolean isTablet() {
        return json.optBoolean("tablet", false);
    }

    /** Keeps the user and the authentication mode that the configuration URL carries. */
    public synchronized void registerCredentials(URI configUri, Uri uri) {
        try {
            JSONObject credentials = new JSONObject();
            credentials.put("user", uri.getQueryParameter("wsuid"));
            credentials.put("authMode", uri.getQueryParameter("wsam"));
            credentials.put("host", configUri != null ? configUri.getHost() : null);
            json.put("credentials", credentials);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized JSONObject toJson() {
        return json;
    }

    @Override
    public synchronized String toString() {
        return json.toString();
    }
}
