/*
 * Opens a connection to the config URL as resolved by NetworkManager, sends the stored cookies,
 * saves the response's cookies, and returns the body as UTF-8 text. isSuccessful reflects only the
 * most recent fetch: it is true for 2xx codes and false for other codes and for I/O errors.
 */
package com.ralrerix.android.network;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a mobile configuration from the configuration server. Credentials travel in the URL.
 */
public class ConfigFetcher {

    private final ConfigRequestParams params;
    private boolean successful;

    public ConfigFetcher(ConfigRequestParams params, Context context) {
        this.params = params;
    }

    /** The server's answer, an error answer included; "" when there is none. */
    public String fetch() {
        successful = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) NetworkManager.getInstance().resolve(params.configUrl).openConnection();
            connection.setConnectTimeout(NetworkManager.TIMEOUT_MILLIS);
            connection.setReadTimeout(NetworkManager.TIMEOUT_MILLIS);
            ConnectionManager.getInstance().addCookies(connection);
            // getResponseCode is what sends the request, so cookies must be added before this call
            // and can only be saved after it.
            int code = connection.getResponseCode();
            ConnectionManager.getInstance().keepCookies(connection);
            successful = code >= 200 && code < 300;
            // Error responses carry their body on the error stream; getErrorStream can return
            // null, which is why the empty-string fallback exists.
            InputStream body = successful ? connection.getInputStream() : connection.getErrorStream();
            return body != null ? read(body) : "";
        } catch (IOException e) {
            successful = false;
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public boolean isSuccessful() {
        return successful;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream body = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until the end of the stream, and decodes only once at the end
            // so that multi-byte characters split across chunks stay intact.
            for (int n; (n = body.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
