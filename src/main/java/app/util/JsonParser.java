/*
 * Thin wrappers over org.json: parse builds a JSONObject from the text, and isValidJson reports
 * whether parse succeeds, returning false for null and for any JSONException.
 */
package app.util;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonParser {

    private JsonParser() {
    }

    public static JSONObject parse(String text) throws JSONException {
        return new JSONObject(text);
    }

    public static boolean isValidJson(String text) {
        if (text == null) {
            return false;
        }
        try {
            parse(text);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
