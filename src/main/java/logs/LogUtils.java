/*
 * Turns a throwable into its simple class name and message, e.g. IOException: closed.
 */
package logs;

public final class LogUtils {

    private LogUtils() {
    }

    public static String describe(Throwable error) {
        return error.getClass().getSimpleName() + ": " + error.getMessage();
    }
}
