package theming;

import android.app.Activity;

import com.ralrerix.android.R;

public final class ActivityHelper {

    private ActivityHelper() {
    }

    /** Gives the screen the app's theme before its views are made. */
    public static void applyTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }
}
