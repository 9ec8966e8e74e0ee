/*
 * Passcode step that tries to open the key store. It takes the type from the CurrentStoreType
 * argument and the name STORE_NAME, then reports load's result to the listener, or false on an
 * IOException.
 */
package dpc;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;

import java.io.IOException;

import util.KeyStore;

/**
 * Asks for the passcode of the key store and tries the store with it.
 */
public class KeyStoreFragment extends PasscodeFragment {

    @Override
    int initialPrompt() {
        return R.string.enter_passcode;
    }

    @Override
    void onPasscode(String passcode) {
        KeyStore.KeyStoreType type = (KeyStore.KeyStoreType) requireArguments().getSerializable("CurrentStoreType");
        boolean success;
        try {
            success = MstrApplication.getInstance().getKeyStore().load(type, STORE_NAME, passcode);
        } catch (IOException e) {
            success = false;
        }
        report(success);
    }
}
