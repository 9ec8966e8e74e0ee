/*
 * Holds the connection server URL under the object's lock and resolves request URLs against it.
 * Relative URLs are joined to the server URL, absolute ones replace it, and with no server set
 * every URL must be absolute.
 */
package com.ralrerix.android.network;

import com.ralrerix.android.MstrApplication;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The app's connection settings: the connection server that relative addresses resolve against.
 */
public final class NetworkManager {

    static final int TIMEOUT_MILLIS = 15000;

    private static final NetworkManager INSTANCE = new NetworkManager();

    private String connectionServerUrl;

    private NetworkManager() {
    }

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(MstrApplication application, String csUrl) {
        this.connectionServerUrl = csUrl;
    }

    public synchronized void reset() {
        connectionServerUrl = null;
    }

    synchronized URL resolve(String url) throws MalformedURLException {
        // A base ending in a slash keeps its last path segment when joined; without that slash,
        // the relative path replaces the last segment.
        return connectionServerUrl != null ? new URL(new URL(connectionServerUrl), url) : new URL(url);
    }
}
