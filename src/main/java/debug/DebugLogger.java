/*
 * Static wrappers over android.util.Log. Four methods log under the tag Debug at warn, info, error
 * and verbose level, and two take the caller's tag, at debug and error.
 */
package debug;

import android.util.Log;

public final class DebugLogger {

    private static final String TAG = "Debug";

    private DebugLogger() {
    }

    public static void logException(Throwable error) {
        Log.w(TAG, error);
    }

    public static void logInfo(String message) {
        Log.i(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logVerbose(String message) {
        Log.v(TAG, message);
    }

    public static void logTagged(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logTaggedError(String tag, String message) {
        Log.e(tag, message);
    }
}
