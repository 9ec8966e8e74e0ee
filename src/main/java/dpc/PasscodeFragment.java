/*
 * Base for passcode steps: it inflates a prompt, a text field and a button, and shows the
 * subclass's initial prompt. Each press clears the field and passes the typed text to onPasscode.
 * Subclasses call report to send the listener a JSON object whose success field holds the outcome.
 */
package dpc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralrerix.android.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A passcode step: a prompt, the passcode field and its button, which hands the passcode on.
 */
abstract class PasscodeFragment extends Fragment {

    static final String STORE_NAME = "mstrKeys";

    private DpcStateHost.Listener listener;
    TextView prompt;
    EditText input;

    public void setListener(DpcStateHost.Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.passcode_fragment, container, false);
        prompt = view.findViewById(R.id.passcode_prompt);
        input = view.findViewById(R.id.passcode_input);
        prompt.setText(initialPrompt());
        view.findViewById(R.id.passcode_button).setOnClickListener(button -> {
            String passcode = input.getText().toString();
            // Cleared before onPasscode runs, so a subclass that prompts again starts from an
            // empty field.
            input.setText("");
            onPasscode(passcode);
        });
        return view;
    }

    abstract int initialPrompt();

    abstract void onPasscode(String passcode);

    void report(boolean success) {
        try {
            // listener starts null, so setListener has to be called before the first report.
            listener.onDpcStateComplete(new JSONObject().put("success", success));
        } catch (JSONException e) {
            // put throws only for a null name, which the literal key rules out.
            throw new IllegalStateException(e);
        }
    }
}
