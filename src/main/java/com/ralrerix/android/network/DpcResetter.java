package com.ralrerix.android.network;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Records a reset of the passcode state; the key store reports it pending until it is next written.
 */
public final class DpcResetter {

    public static final String PENDING_RESET = "dpcResetPending";

    private DpcResetter() {
    }

    public static void reset(Context context, String reason) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PENDING_RESET, reason).apply();
    }
}
