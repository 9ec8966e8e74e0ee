/*
 * Null-tolerant helpers around Android Uri: reading a decoded query parameter, parsing text, and
 * checking a host against a fixed pattern.
 */
package util;

import android.net.Uri;

import java.net.URISyntaxException;
import java.util.regex.Pattern;

public final class UriUtils {

    /**
     * Dot-separated labels of ASCII letters, digits and hyphens: "a.b-c" matches, while "a..b",
     * "a.", "host:80" and names with underscores do not.
     */
    private static final Pattern HOST = Pattern.compile("[0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*");

    private UriUtils() {
    }

    /** The decoded query parameter, or null when the URI is null, opaque or lacks it. */
    public static String getQueryParam(Uri uri, String name) {
        if (uri == null || uri.isOpaque()) {
            return null;
        }
        return uri.getQueryParameter(name);
    }

    public static Uri parseUri(String text) {
        return text != null ? Uri.parse(text) : null;
    }

    public static void validateHost(String host) throws URISyntaxException {
        if (host == null || !HOST.matcher(host).matches()) {
            throw new URISyntaxException(String.valueOf(host), "Missing or invalid host");
        }
    }
}
