package config;

import java.io.IOException;

import model.ServerConfig;

import util.AppLog;
import util.KeyStore;

/**
 * The current configuration (the app's live ServerConfig) and where it is kept.
 */
public class ConfigManager {

    private static final String DEFAULT_CONFIG =
            "{\"configurationId\":\"\",\"settings\":{},\"dpc\":{\"enabled\":false}}";

    private final ServerConfig serverConfig;
    private final ConfigStore configStore;
    private final KeyStore keyStore;

    public ConfigManager(ServerConfig serverConfig, ConfigStore configStore, KeyStore keyStore) {
        this.serverConfig = serverConfig;
        this.configStore = configStore;
        this.keyStore = keyStore;
    }

    public static String getDefaultConfig() {
        return DEFAULT_CONFIG;
    }

    public String getConfigurationId() {
        return serverConfig.getConfigurationId();
    }

    public boolean isDpcEnabled() {
        return !serverConfig.getDpcState().isDisabled();
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    public boolean isStoreUnlocked() {
        return configStore.isOpen();
    }

    public String getCurrentConfig() {
        return serverConfig.toString();
    }

    /** Makes the given configuration the current one and keeps it in the key store. */
    public void setScannedConfig(String config) {
        serverConfig.loadFromJson(config != null ? config : DEFAULT_CONFIG);
        keyStore.setScannedConfig(config);
    }

    /** Back to the default configuration, with nothing saved. */
    public void resetConfiguration() {
        serverConfig.loadFromJson(DEFAULT_CONFIG);
        configStore.reset();
    }

    /** Writes the key store, which holds the configuration database's password. */
    public void commit() {
        try {
            keyStore.save();
        } catch (IOException e) {
            AppLog.error("ConfigManager", "Could not write the key store", e);
        }
    }
}
