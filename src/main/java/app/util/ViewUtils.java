/*
 * Arranges the two children of a ProgressOverlayView using RelativeLayout rules.
 */
package app.util;

import android.view.View;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.view.ProgressOverlayView;

public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Places the overlay's indicator in its centre and its label beneath the indicator.
     */
    public static void configure(ProgressOverlayView overlay) {
        // The indicator needs a generated id because the label's BELOW rule refers to it by id;
        // without one the rule has nothing to anchor to.
        overlay.progressIndicator.setId(View.generateViewId());
        RelativeLayout.LayoutParams indicatorParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        indicatorParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        overlay.addView(overlay.progressIndicator, indicatorParams);

        RelativeLayout.LayoutParams labelParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelParams.addRule(RelativeLayout.BELOW, overlay.progressIndicator.getId());
        labelParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Call this once per overlay: a second call would add child views that already have a
        // parent, and addView rejects that with IllegalStateException.
        overlay.addView(overlay.label, labelParams);
    }
}
