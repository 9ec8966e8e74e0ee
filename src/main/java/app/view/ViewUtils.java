/*
 * Compares the running device's API level against a given minimum.
 */
package app.view;

import android.os.Build;

public final class ViewUtils {

    private ViewUtils() {
    }

    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }
}
