/*
 * Only creates a Toast with the given string resource and duration; the caller still has to call
 * show().
 */
package toast;

import android.content.Context;
import android.widget.Toast;

public final class LoadingIndicator {

    private LoadingIndicator() {
    }

    public static Toast makeText(Context context, int messageId, int duration) {
        return Toast.makeText(context, messageId, duration);
    }
}
