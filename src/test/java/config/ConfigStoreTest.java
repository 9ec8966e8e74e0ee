/*
 * Tests for the encrypted configuration store and for the configuration manager's reset. Each
 * freshKeys call prepares a KeyStore with a new password, so stores built from different calls use
 * different keys. A store must be unlocked, that is opened and its tables initialised, before it
 * can save.
 */
package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import model.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.KeyStore;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * System.nanoTime makes the password unique on each call, so two freshKeys results never share
     * a key.
     */
    private static KeyStore freshKeys(Context context) {
        KeyStore keys = new KeyStore(context);
        keys.prepare(KeyStore.KeyStoreType.SQLCIPHER, "test" + System.nanoTime());
        return keys;
    }

    /**
     * Opens the database and then creates the config and theme tables; saving depends on both
     * steps having run.
     */
    private static void unlock(ConfigStore store) {
        store.open();
        store.initConfigTable();
        store.initThemeTable();
    }

    @Test
    public void aSavedConfigurationReloadsAndTheDatabaseKeepsToItsPassword() {
        KeyStore keys = freshKeys(context);
        ConfigStore store = new ConfigStore(context, keys);
        assertTrue(store.isPasswordValid());
        unlock(store);
        store.saveConfig("{\"configurationId\":\"c1\"}", null);

        ConfigStore reopened = new ConfigStore(context, keys);
        assertEquals("{\"configurationId\":\"c1\"}", reopened.getSavedConfig());
        // A store built on a different prepared key, or on an unprepared KeyStore, reports the
        // password as invalid for the existing database.
        assertFalse(new ConfigStore(context, freshKeys(context)).isPasswordValid());
        assertFalse(new ConfigStore(context, new KeyStore(context)).isPasswordValid());
    }

    @Test
    public void resetConfigurationGoesBackToTheDefaultAndFreesTheDatabase() {
        KeyStore keys = freshKeys(context);
        ConfigStore store = new ConfigStore(context, keys);
        unlock(store);
        ServerConfig live = new ServerConfig("{\"configurationId\":\"c1\",\"dpc\":{\"enabled\":true}}");
        ConfigManager manager = new ConfigManager(live, store, keys);
        store.saveConfig(live.toString(), null);
        assertTrue(manager.isDpcEnabled());

        // Reset clears the configuration id to "", turns DPC off and removes the saved
        // configuration. Afterwards even a store on a new key reports its password as valid.
        manager.resetConfiguration();
        assertEquals("", manager.getConfigurationId());
        assertFalse(manager.isDpcEnabled());
        assertNull(new ConfigStore(context, keys).getSavedConfig());
        assertTrue(new ConfigStore(context, freshKeys(context)).isPasswordValid());
    }
}
