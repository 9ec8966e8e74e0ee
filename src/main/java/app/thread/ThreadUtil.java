package app.thread;

import android.os.Handler;
import android.os.Looper;

public final class ThreadUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ThreadUtil() {
    }

    /**
     * Runs the task on the main thread: at once when called there without delay, else posted.
     */
    public static void runOnMainThread(Runnable task, long delayMillis) {
        if (delayMillis <= 0 && Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.postDelayed(task, delayMillis);
        }
    }
}
