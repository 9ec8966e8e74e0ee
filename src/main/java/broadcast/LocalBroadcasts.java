/*
 * Wraps LocalBroadcastManager so that callers register, unregister and send process-local intents
 * through one type. getManager creates a new wrapper on each call, but every wrapper uses the
 * process-wide instance from LocalBroadcastManager.getInstance, so a receiver registered through
 * one wrapper can be unregistered through another.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The app's broadcasts inside its own process.
 */
public final class LocalBroadcasts {

    private final LocalBroadcastManager manager;

    private LocalBroadcasts(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    public static LocalBroadcasts getManager(Context context) {
        return new LocalBroadcasts(LocalBroadcastManager.getInstance(context));
    }

    public void register(BroadcastReceiver receiver, IntentFilter filter) {
        manager.registerReceiver(receiver, filter);
    }

    /** A receiver that was never made is ignored. */
    public void unregister(BroadcastReceiver receiver) {
        if (receiver != null) {
            manager.unregisterReceiver(receiver);
        }
    }

    public void send(Intent intent) {
        manager.sendBroadcast(intent);
    }
}
