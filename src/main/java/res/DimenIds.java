/*
 * Re-exposes four R.dimen ids under their own names: the title size for portrait and for
 * landscape, and the top and bottom height percentages.
 */
package res;

import com.ralrerix.android.R;

// Dimension resources of the app.
public final class DimenIds {
    public static final int title_size_portrait = R.dimen.title_size_portrait;
    public static final int title_size_landscape = R.dimen.title_size_landscape;
    public static final int top_height_percent = R.dimen.top_height_percent;
    public static final int bottom_height_percent = R.dimen.bottom_height_percent;
}
