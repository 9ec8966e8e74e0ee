/*
 * Any broadcast it receives sets the appUpgraded flag to true in the default shared preferences.
 * setAppUpgraded lets other code set or clear that flag.
 */
package com.ralrerix.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Notes that the app was upgraded (the package was replaced).
 */
public class AppUpgradeReceiver extends BroadcastReceiver {

    /**
     * Preference key, package-visible so other code in this package uses the same name.
     */
    static final String UPGRADED = "appUpgraded";

    @Override
    public void onReceive(Context context, Intent intent) {
        setAppUpgraded(context, true);
    }

    public static void setAppUpgraded(Context context, boolean upgraded) {
        // apply writes in the background, so this returns before the value reaches disk.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(UPGRADED, upgraded).apply();
    }
}
