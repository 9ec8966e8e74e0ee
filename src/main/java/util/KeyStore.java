/*
 * Keeps the app's secrets as one JSON object in memory and seals it into a file named after the
 * chosen store. prepare or load picks the store; load decrypts an existing file with a key derived
 * from the passcode, and a missing file gives fresh contents. Setters change only memory; save
 * writes it all under a new salt and clears the pending reset flag.
 */
package util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.ralrerix.android.network.DpcResetter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import model.DpcState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's keys (the configuration database password, the passcode token, the scanned
 * configuration and the passcode policy the store was written under), kept in one file under the
 * app's files dir and sealed with AES-GCM under a key derived from the passcode. A null passcode
 * is "no passcode".
 */
public class KeyStore {

    public enum KeyStoreType {
        SQLCIPHER
    }

    /**
     * First int of every store file; load treats any other leading value as a damaged file and
     * throws EOFException.
     */
    private static final int MAGIC = 0x4b53544f;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Context context;
    private KeyStoreType type;
    private String name;
    private JSONObject data;
    private String passcode;
    /**
     * True only after an existing file was read successfully or a save finished; a fresh store is
     * held but not yet loaded.
     */
    private boolean loaded;

    public KeyStore(Context context) {
        this.context = context;
    }

    /** Chooses the store; where it has no file yet, a fresh one without passcode is ready. */
    public synchronized void prepare(KeyStoreType type, String name) {
        // Choosing another store drops the contents and passcode held for the previous one; name
        // must not be null.
        if (type != this.type || !name.equals(this.name)) {
            this.type = type;
            this.name = name;
            clear();
        }
        // When a file exists its contents stay unread, so isInitialized remains false until load
        // succeeds.
        if (data == null && !storeFile().exists()) {
            data = fresh();
        }
    }

    public boolean hasKey(String name) {
        return storeFile(name).exists();
    }

    public synchronized boolean isInitialized() {
        return data != null;
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    /**
     * Opens the store with the passcode: false for a wrong one; a missing file gives a fresh
     * store; a truncated or damaged file throws EOFException.
     */
    public synchronized boolean load(KeyStoreType type, String name, String password) throws IOException {
        // Unlike prepare, the old contents are not cleared here, so a false return leaves the
        // memory copy and passcode as they were.
        this.type = type;
        this.name = name;
        File file = storeFile();
        if (!file.exists()) {
            data = fresh();
            passcode = password;
            // Nothing was read, so the store counts as not loaded until a save writes it.
            loaded = false;
            return true;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            if (in.readInt() != MAGIC) {
                throw new EOFException("No key store: " + file);
            }
            // File layout, in the order save writes it: int magic, 16-byte salt, 12-byte GCM IV,
            // int length, sealed bytes.
            byte[] salt = new byte[16];
            byte[] iv = new byte[12];
            in.readFully(salt);
            in.readFully(iv);
            int length = in.readInt();
            // Bounding the length by the file size stops a damaged length from allocating a huge
            // array.
            if (length < 0 || length > file.length()) {
                throw new EOFException("Damaged key store: " + file);
            }
            byte[] sealed = new byte[length];
            in.readFully(sealed);
            byte[] plain;
            try {
                plain = cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(sealed);
            } catch (AEADBadTagException e) {
                return false;
            }
            data = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            passcode = password;
            loaded = true;
            return true;
        } catch (GeneralSecurityException | JSONException e) {
            throw new IOException(e);
        }
    }

    /** Writes the store under its passcode; a pending reset is then done. */
    public synchronized void save() throws IOException {
        if (data == null) {
            return;
        }
        // A new salt and IV on each save, as GCM must never reuse an IV under one key.
        byte[] salt = random(16);
        byte[] iv = random(12);
        File file = storeFile();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, passcode, salt, iv)
                    .doFinal(data.toString().getBytes(StandardCharsets.UTF_8));
            out.writeInt(MAGIC);
            out.write(salt);
            out.write(iv);
            out.writeInt(sealed.length);
            out.write(sealed);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        loaded = true;
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(DpcResetter.PENDING_RESET).apply();
    }

    /** A new passcode, and the policy that asked for it; written by the next save. */
    public synchronized void setPasscode(String passcode, DpcState policy) {
        this.passcode = passcode;
        // put does nothing without contents, so before prepare or load only the passcode would
        // change.
        put("dpc", policy.toJson());
    }

    public synchronized void deleteStoreFile() {
        if (name != null) {
            // Only the file goes; the memory copy is kept, so a later save writes it again.
            storeFile().delete();
        }
        loaded = false;
    }

    public synchronized void removeKey(String name) {
        // Forgets memory only for the chosen store; its file stays and other names are ignored.
        if (name.equals(this.name)) {
            clear();
        }
    }

    /** Forgets the store's contents and its passcode. */
    public synchronized void clear() {
        data = null;
        passcode = null;
        loaded = false;
    }

    public synchronized void setToken(String token) {
        put("token", token);
    }

    public synchronized String getScannedConfig() {
        // has keeps an absent entry null, where optString alone would give an empty string.
        return data != null && data.has("scannedConfig") ? data.optString("scannedConfig") : null;
    }

    public synchronized void setScannedConfig(String config) {
        put("scannedConfig", config);
    }

    /** The policy the store was written under, or null without a store. */
    public synchronized DpcState getDpcState() {
        return data != null && data.has("dpc") ? new DpcState(data.optJSONObject("dpc")) : null;
    }

    public synchronized String getDatabasePassword() {
        return data != null ? data.optString("dbPassword", null) : null;
    }

    public boolean isResetPending() {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(DpcResetter.PENDING_RESET);
    }

    private File storeFile() {
        return storeFile(name);
    }

    private File storeFile(String name) {
        return new File(context.getFilesDir(), name + ".ks");
    }

    private void put(String key, Object value) {
        if (data == null) {
            return;
        }
        try {
            data.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject fresh() {
        JSONObject store = new JSONObject();
        try {
            // 24 random bytes become 32 Base64 characters with no line breaks.
            store.put("dbPassword", Base64.encodeToString(random(24), Base64.NO_WRAP));
            store.put("dpc", new JSONObject().put("enabled", false));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return store;
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
        char[] secret = (password != null ? password : "").toCharArray();
        // PBKDF2 with HMAC-SHA256, 10000 iterations and 256 bits gives an AES-256 key; the salt
        // stored in the file reproduces it on load.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(secret, salt, 10000, 256)).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag is appended by doFinal, so the sealed length is the JSON's UTF-8 length
        // plus 16, e.g. 200 bytes give 216.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
