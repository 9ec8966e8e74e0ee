package com.ralrerix.android;

import android.app.Application;

/**
 * The app's Application: holds the app-wide objects.
 */
public class MstrApplication extends Application {

    private static MstrApplication instance;

    public static MstrApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public boolean isDeviceCheckEnabled() {
        return getResources().getBoolean(R.bool.device_check_enabled);
    }
}
