/*
 * Stores the alertEvents string extra from each received intent in the default shared preferences
 * under cancelledAlertEvents, replacing any earlier value. An intent without that extra leaves the
 * stored value unchanged.
 */
package com.ralrerix.android.infrastructure.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Keeps the alert events whose notifications were cancelled.
 */
public class AlertNotificationCancelledReceiver extends BroadcastReceiver {

    static final String CANCELLED_EVENTS = "cancelledAlertEvents";

    @Override
    public void onReceive(Context context, Intent intent) {
        String events = intent.getStringExtra("alertEvents");
        if (events != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(CANCELLED_EVENTS, events).apply();
        }
    }
}
