/*
 * Keeps values as name/value rows in two SQLite tables, config and theme, in config.db, which
 * opens on first use. Each write creates its table if needed and replaces any row of the same
 * name. Each read gives null when the table or row is absent. initConfigTable stores a SHA-256
 * digest of the key store's password once, and isPasswordValid checks later passwords against it.
 * The saved configuration is also cached in memory; saveConfig updates that cache and reset clears
 * it.
 */
package config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import util.KeyStore;

/**
 * The saved configuration, in an SQLite database whose config table also holds a digest of the
 * password that the key store gives it.
 */
public class ConfigStore {

    private static final String CONFIG_TABLE = "config";
    private static final String THEME_TABLE = "theme";

    private final Context context;
    private final KeyStore keyStore;
    /**
     * Guarded by locking the map itself. getCache returns this same map.
     */
    private final Map<String, String> cache = new HashMap<>();
    private SQLiteDatabase database;
    /**
     * Only open() sets this, and reset leaves it. Other methods open the database without touching
     * it.
     */
    private boolean open;

    public ConfigStore(Context context, KeyStore keyStore) {
        this.context = context;
        this.keyStore = keyStore;
    }

    /** True when the key store gives a password and the database was made with no other. */
    public boolean isPasswordValid() {
        String password = keyStore.getDatabasePassword();
        if (password == null) {
            return false;
        }
        String stored = read(CONFIG_TABLE, "password");
        // A missing digest, as in a fresh database, counts as valid. Otherwise the key store's
        // password must hash to the stored hex.
        return stored == null || stored.equals(digest(password));
    }

    public synchronized void open() {
        database();
        open = true;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public void initConfigTable() {
        createTable(CONFIG_TABLE);
        // Only the first call stores a digest, so a later password that differs makes
        // isPasswordValid return false.
        if (read(CONFIG_TABLE, "password") == null) {
            write(CONFIG_TABLE, "password", digest(keyStore.getDatabasePassword()));
        }
    }

    public void initThemeTable() {
        createTable(THEME_TABLE);
    }

    public String getSavedConfig() {
        synchronized (cache) {
            // containsKey, not a null check, so a missing row cached as null is not queried again
            // until saveConfig or reset.
            if (!cache.containsKey("savedConfig")) {
                cache.put("savedConfig", read(CONFIG_TABLE, "savedConfig"));
            }
            return cache.get("savedConfig");
        }
    }

    public Map<String, String> getCache() {
        return cache;
    }

    /** Saves the configuration, and the theme where one is given. */
    public void saveConfig(String config, String theme) {
        write(CONFIG_TABLE, "savedConfig", config);
        if (theme != null) {
            write(THEME_TABLE, "theme", theme);
        }
        synchronized (cache) {
            // The cache changes only after the database write returns, so a failing write leaves
            // it as it was.
            cache.put("savedConfig", config);
        }
    }

    public void setConfigUrl(String url) {
        write(CONFIG_TABLE, "configUrl", url);
    }

    public void setLastUpdated(long millis) {
        write(CONFIG_TABLE, "lastUpdated", String.valueOf(millis));
    }

    public void disablePushNotifications() {
        write(CONFIG_TABLE, "pushDisabled", "true");
    }

    /** Deletes all that is saved, the password digest included. */
    public void reset() {
        // The tables are emptied, not dropped. A table never created throws SQLiteException, which
        // is skipped.
        for (String table : new String[]{CONFIG_TABLE, THEME_TABLE}) {
            try {
                database().delete(table, null, null);
            } catch (SQLiteException noTable) {
                // nothing saved yet
            }
        }
        synchronized (cache) {
            cache.clear();
        }
    }

    private synchronized SQLiteDatabase database() {
        if (database == null) {
            File file = context.getDatabasePath("config.db");
            // Makes the databases directory before SQLite creates the file. The handle is then
            // kept for this object's life.
            file.getParentFile().mkdirs();
            database = SQLiteDatabase.openOrCreateDatabase(file, null);
        }
        return database;
    }

    private void createTable(String table) {
        database().execSQL("CREATE TABLE IF NOT EXISTS " + table + " (name TEXT PRIMARY KEY, value TEXT)");
    }

    private void write(String table, String name, String value) {
        createTable(table);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // CONFLICT_REPLACE overwrites on the name key, e.g. setLastUpdated(1000) then
        // setLastUpdated(2000) leaves one row holding 2000.
        database().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private String read(String table, String name) {
        try (Cursor cursor = database().query(table, new String[]{"value"}, "name = ?",
                new String[]{name}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (SQLiteException noTable) {
            return null;
        }
    }

    private static String digest(String password) {
        try {
            // SHA-256 of the UTF-8 bytes, as 64 lowercase hex characters.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder();
            for (byte b : hash) {
                // %02x prints a byte unsigned in two digits, e.g. -1 gives ff and 10 gives 0a.
                text.append(String.format("%02x", b));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
