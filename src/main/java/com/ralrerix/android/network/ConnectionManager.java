/*
 * Keeps one process-wide CookieManager. Before a request, addCookies copies the cookie headers
 * that match the connection's URL onto it, and after the response keepCookies stores the returned
 * headers back. resetConnections clears every stored cookie, so later requests start without a
 * session.
 */
package com.ralrerix.android.network;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The app's HTTP session state: the cookies its connections carry.
 */
public final class ConnectionManager {

    private static final ConnectionManager INSTANCE = new ConnectionManager();

    private final CookieManager cookies = new CookieManager();

    private ConnectionManager() {
    }

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    public void resetConnections() {
        cookies.getCookieStore().removeAll();
    }

    void addCookies(HttpURLConnection connection) throws IOException {
        for (Map.Entry<String, List<String>> header
                : cookies.get(uri(connection), Collections.<String, List<String>>emptyMap()).entrySet()) {
            // Skipping an empty list avoids setting a blank header; several cookies are joined
            // into one header such as a=1; b=2.
            if (!header.getValue().isEmpty()) {
                connection.setRequestProperty(header.getKey(), String.join("; ", header.getValue()));
            }
        }
    }

    void keepCookies(HttpURLConnection connection) throws IOException {
        cookies.put(uri(connection), connection.getHeaderFields());
    }

    private static URI uri(HttpURLConnection connection) throws IOException {
        try {
            return connection.getURL().toURI();
        } catch (URISyntaxException e) {
            // Wrapping the error gives callers a single IOException path to handle, as
            // ConfigFetcher's catch relies on.
            throw new IOException(e);
        }
    }
}
