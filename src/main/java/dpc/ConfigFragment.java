package dpc;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;

import java.io.IOException;

import util.AppLog;
import util.KeyStore;

/**
 * Sets a new passcode: it is entered, reported, then confirmed; the key store is then written
 * under it and the current passcode policy, and that is reported.
 */
public class ConfigFragment extends PasscodeFragment {

    private String firstEntry;

    @Override
    int initialPrompt() {
        return R.string.new_passcode;
    }

    @Override
    void onPasscode(String passcode) {
        if (firstEntry == null) {
            firstEntry = passcode;
            prompt.setText(R.string.confirm_passcode);
            report(true);
        } else if (!firstEntry.equals(passcode)) {
            prompt.setText(R.string.passcodes_differ);
        } else {
            MstrApplication app = MstrApplication.getInstance();
            KeyStore keyStore = app.getKeyStore();
            keyStore.setPasscode(passcode, app.getDpcState());
            boolean saved = true;
            try {
                keyStore.save();
            } catch (IOException e) {
                AppLog.error("ConfigFragment", "Could not write the key store", e);
                saved = false;
            }
            report(saved);
        }
    }
}
