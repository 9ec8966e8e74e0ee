/*
 * Small view helpers: a boolean resource read through the application instance, titles parsed from
 * simple HTML, and a layout listener that fires once.
 */
package viewutil;

import android.text.Html;
import android.view.View;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;

public final class ViewUtils {

    private ViewUtils() {
    }

    public static boolean isUpgradeTrackingEnabled() {
        // Needs the application instance to exist, since the resources come from it rather than
        // from a caller's context.
        return MstrApplication.getInstance().getResources().getBoolean(R.bool.upgrade_tracking_enabled);
    }

    /** A title string may carry simple HTML styling. */
    public static CharSequence formatTitle(String raw) {
        return Html.fromHtml(raw, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Calls back once, when the view lays out again, and then removes itself.
     */
    public static class LayoutChangeListener implements View.OnLayoutChangeListener {

        public interface Callback {
            void onLayoutReady();
        }

        private final View view;
        private final Callback callback;

        public LayoutChangeListener(View view, Callback callback) {
            this.view = view;
            this.callback = callback;
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Removal comes first so a layout caused by the callback cannot fire it again; it is
            // removed from the constructor's view, so it must be registered there.
            view.removeOnLayoutChangeListener(this);
            callback.onLayoutReady();
        }
    }
}
