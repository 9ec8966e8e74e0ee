/*
 * Creates the app-wide key store, config store, server configuration, config manager and feature
 * policy when the process starts, and exposes them through a static instance. The order of
 * construction matters: the config store and config manager both take the key store, and the
 * manager also takes the server config built from ConfigManager's default. The saved configuration
 * then loads on ExecutorProvider's executor, so callers must check isDiskObjectsReady or wait for
 * the broadcast before relying on loaded values. The class also tracks launch and background flags
 * and a weak reference to the startup activity.
 */
package com.ralrerix.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

import broadcast.LocalBroadcasts;

import concurrent.ExecutorProvider;

import config.ConfigManager;
import config.ConfigStore;

import crash.CrashReporter;

import java.lang.ref.WeakReference;

import model.DpcState;
import model.ServerConfig;

import util.FeaturePolicy;
import util.KeyStore;

/**
 * The app's Application: holds the app-wide objects. The stored configuration is loaded off the
 * main thread at start; "mstrDiskObjectsReady" is broadcast when it is.
 */
public class MstrApplication extends Application {

    /**
     * Set in onCreate, and null until the Application has been created.
     */
    private static MstrApplication instance;

    private KeyStore keyStore;
    private ConfigStore configStore;
    private ConfigManager configManager;
    private ServerConfig serverConfig;
    private FeaturePolicy featurePolicy;
    /**
     * Marked volatile because the background task writes it while other threads read it through
     * isDiskObjectsReady.
     */
    private volatile boolean diskObjectsReady;
    private boolean launching;
    private boolean inBackground;
    /**
     * Starts as an empty reference, so getStartupActivityRef returns a non-null reference unless a
     * caller passes null to the setter; being weak, it lets the activity be garbage-collected.
     */
    private WeakReference<Activity> startupActivityRef = new WeakReference<>(null);

    public static MstrApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CrashReporter.install(this);
        keyStore = new KeyStore(this);
        configStore = new ConfigStore(this, keyStore);
        serverConfig = new ServerConfig(ConfigManager.getDefaultConfig());
        configManager = new ConfigManager(serverConfig, configStore, keyStore);
        featurePolicy = new FeaturePolicy(this);
        ExecutorProvider.getExecutor().execute(() -> {
            String saved = configStore.getSavedConfig();
            if (saved != null) {
                serverConfig.loadFromJson(saved);
            }
            // Set before the broadcast, so a receiver that checks isDiskObjectsReady already sees
            // true.
            diskObjectsReady = true;
            LocalBroadcasts.getManager(this).send(new Intent("mstrDiskObjectsReady"));
        });
    }

    public boolean isDiskObjectsReady() {
        return diskObjectsReady;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public DpcState getDpcState() {
        return serverConfig.getDpcState();
    }

    public FeaturePolicy getFeaturePolicy() {
        return featurePolicy;
    }

    public boolean isTablet() {
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean isDeviceCheckEnabled() {
        return getResources().getBoolean(R.bool.device_check_enabled);
    }

    public void setLaunching(boolean launching) {
        this.launching = launching;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public void setStartupActivityRef(WeakReference<Activity> ref) {
        startupActivityRef = ref;
    }

    public WeakReference<Activity> getStartupActivityRef() {
        return startupActivityRef;
    }

    /** The startup screen is made: a launch begins. */
    public void onStartupCreated() {
        launching = true;
    }
}
