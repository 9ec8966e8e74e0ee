/*
 * Robolectric tests for how KeyStore saves and reopens its "mstrKeys" store with the SQLCIPHER
 * type. Each test first saves a store through savedStore, then checks one case: passcode gating,
 * the policy read back after a reload, a damaged store file, or the reset sequence.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.ralrerix.android.network.DpcResetter;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import model.DpcState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreTest {

    private static final KeyStore.KeyStoreType TYPE = KeyStore.KeyStoreType.SQLCIPHER;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Saves a new store and asserts that prepare initializes it without adding the key, while save
     * adds it. A null passcode skips setPasscode, so the store is saved without one.
     */
    private KeyStore savedStore(String passcode) throws Exception {
        KeyStore store = new KeyStore(context);
        store.prepare(TYPE, "mstrKeys");
        assertTrue(store.isInitialized());
        assertFalse(store.hasKey("mstrKeys"));
        if (passcode != null) {
            // The policy sets version 2 and passcode true, which the first test reads back after
            // loading.
            store.setPasscode(passcode, new DpcState(new JSONObject("{\"enabled\":true,\"version\":2,\"passcode\":true}")));
        }
        store.save();
        assertTrue(store.hasKey("mstrKeys"));
        return store;
    }

    @Test
    public void aStoreOpensOnlyWithItsPasscode() throws Exception {
        String password = savedStore("1234").getDatabasePassword();
        KeyStore next = new KeyStore(context);
        // A null or wrong passcode makes load return false without throwing, and the store stays
        // unloaded.
        assertFalse(next.load(TYPE, "mstrKeys", null));
        assertFalse(next.load(TYPE, "mstrKeys", "4321"));
        assertFalse(next.isLoaded());
        assertTrue(next.load(TYPE, "mstrKeys", "1234"));
        assertTrue(next.isLoaded());
        assertEquals(password, next.getDatabasePassword());
        assertEquals(2, next.getDpcState().getVersion());
        assertTrue(next.getDpcState().requiresPasscode());
    }

    @Test
    public void aStoreWithoutPasscodeReloadsWithNullUnderADisabledPolicy() throws Exception {
        savedStore(null);
        KeyStore next = new KeyStore(context);
        next.prepare(TYPE, "mstrKeys");
        // Once a store has been saved, prepare on a new instance does not mark it initialized, so
        // an existing store has to be opened with load.
        assertFalse(next.isInitialized());
        assertTrue(next.load(TYPE, "mstrKeys", null));
        assertTrue(next.getDpcState().isDisabled());
    }

    @Test
    public void aTruncatedOrForeignFileIsEof() throws Exception {
        savedStore("1234");
        File file = new File(context.getFilesDir(), "mstrKeys.ks");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // Dropping the last 10 bytes makes the file end early. Loading it, and later loading a
            // file of plain text, must throw EOFException.
            raf.setLength(raf.length() - 10);
        }
        expectEof();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a key store".getBytes());
        }
        expectEof();
    }

    /**
     * Passes only if load throws EOFException; if load returns true or false, the test fails.
     */
    private void expectEof() throws Exception {
        try {
            new KeyStore(context).load(TYPE, "mstrKeys", "1234");
            fail("EOFException expected");
        } catch (EOFException expected) {
            // the startup removes such a store
        }
    }

    @Test
    public void theResetPathEndsInAFreshStoreAndTheNextSaveEndsThePendingReset() throws Exception {
        KeyStore store = savedStore("1234");
        DpcResetter.reset(context, "DEFAULT_DPC");
        assertTrue(store.isResetPending());
        // Clearing memory, file, key and token in this order leaves no store, so the next load
        // with null starts a fresh one.
        store.clear();
        store.deleteStoreFile();
        store.removeKey("mstrKeys");
        store.setToken(null);
        assertFalse(store.hasKey("mstrKeys"));

        assertTrue(store.load(TYPE, "mstrKeys", null));
        assertTrue(store.isInitialized());
        assertNotNull(store.getDatabasePassword());
        assertTrue(store.getDpcState().isDisabled());
        // The first save after the reset ends the pending reset.
        store.save();
        assertFalse(store.isResetPending());
    }
}
