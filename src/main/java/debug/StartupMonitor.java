package debug;

import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

public final class StartupMonitor {

    private StartupMonitor() {
    }

    /** Logs how long the process took to render its startup screen. */
    public static void onStartupRendered() {
        long millis = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
        Log.i("StartupMonitor", "Startup rendered after " + millis + " ms");
    }
}
