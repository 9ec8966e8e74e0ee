/*
 * Writes debug log lines under the tag Lifecycle, each as the activity's simple class name, a dot
 * and the event.
 */
package com.ralrerix.android.ui.activity;

import android.app.Activity;
import android.util.Log;

public final class LifecycleLogger {

    private LifecycleLogger() {
    }

    public static void logLifecycle(String event, Activity activity) {
        Log.d("Lifecycle", activity.getClass().getSimpleName() + "." + event);
    }
}
