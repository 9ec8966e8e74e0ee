package dpc;

import org.json.JSONObject;

/**
 * The screen that hosts the passcode steps.
 */
public final class DpcStateHost {

    private DpcStateHost() {
    }

    public interface Listener {
        void onDpcStateComplete(JSONObject result);
    }
}
