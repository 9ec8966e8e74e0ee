/*
 * Checks the display helpers against Robolectric's display: metrics and size with a window manager
 * that reports fixed insets, the visible frame of a view, edge-to-edge padding from dispatched
 * insets, and whether an orientation lock fits the current screen. withInsets wraps an activity so
 * only its window manager changes; every other service comes from the activity.
 */
package com.ralrerix.android.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.view.InsetColorDrawable;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DisplayUtilsTest {

    private static Activity activity() {
        // setup takes the activity through create, start and resume so its decor view exists.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A context whose window manager reports a navigation bar of 48 px and a 10 px cutout on the left. */
    private static Context withInsets(Activity activity) {
        final WindowManager real = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        final WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(10, 0, 0, 0))
                .build();
        // A dynamic proxy for the WindowManager interface: getCurrentWindowMetrics keeps the real
        // bounds but reports the fixed insets, and every other method is invoked on the real
        // manager.
        final WindowManager fake = (WindowManager) Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                new Class<?>[]{WindowManager.class}, (proxy, method, args) ->
                        method.getName().equals("getCurrentWindowMetrics")
                                ? new WindowMetrics(real.getCurrentWindowMetrics().getBounds(), insets)
                                : method.invoke(real, args));
        return new ContextWrapper(activity) {
            @Override
            public Object getSystemService(String name) {
                // Only the window service is swapped; other names go to the wrapped activity.
                return Context.WINDOW_SERVICE.equals(name) ? fake : super.getSystemService(name);
            }
        };
    }

    @Test
    public void metricsAndSizeAreTheDisplayLessItsInsets() {
        Activity activity = activity();
        DisplayMetrics full = new DisplayMetrics();
        ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(full);

        DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(withInsets(activity));
        // Expected size is the full display less the 10 px left cutout and the 48 px bottom bar,
        // e.g. 1080 x 1920 gives 1070 x 1872.
        assertEquals(full.widthPixels - 10, metrics.widthPixels);
        assertEquals(full.heightPixels - 48, metrics.heightPixels);

        // With null as its first argument the size still comes from the given context.
        Point size = DisplayUtils.getDisplaySize(null, withInsets(activity));
        assertEquals(full.widthPixels - 10, size.x);
        assertEquals(full.heightPixels - 48, size.y);
    }

    @Test
    public void visibleFrameOfAnAttachedViewAndNothingWithoutAResult() {
        Activity activity = activity();
        View decor = activity.getWindow().getDecorView();
        Rect expected = new Rect();
        decor.getWindowVisibleDisplayFrame(expected);
        // Preset so that only a call that writes the frame can make it equal the expected one.
        Rect frame = new Rect(1, 1, 1, 1);
        DisplayUtils.getVisibleFrame(decor, frame);
        assertEquals(expected, frame);

        Rect untouched = new Rect(1, 2, 3, 4);
        // A null view leaves the rect exactly as given.
        DisplayUtils.getVisibleFrame(null, untouched);
        assertEquals(new Rect(1, 2, 3, 4), untouched);
    }

    @Test
    public void edgeToEdgePadsTheRootAndPaintsTheInsetBands() {
        Activity activity = activity();
        DisplayUtils.enableEdgeToEdge(activity);
        View root = activity.getWindow().getDecorView().getRootView();
        // Insets of 60 px top and 90 px bottom are dispatched by hand through the root, which must
        // then carry them as padding.
        ViewCompat.dispatchApplyWindowInsets(root, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), androidx.core.graphics.Insets.of(0, 60, 0, 90))
                .build());

        assertEquals(60, root.getPaddingTop());
        assertEquals(90, root.getPaddingBottom());
        assertTrue(root.getBackground() instanceof InsetColorDrawable);
    }

    @Test
    public void orientationMatchesItsLockOrAnyWhenUnlocked() {
        Activity activity = activity();
        // Default qualifiers give a portrait screen, so a portrait lock fits and a landscape one
        // does not; an unlocked value fits anything and a null activity fits nothing.
        assertTrue(DisplayUtils.isOrientationMatch(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity));
        assertFalse(DisplayUtils.isOrientationMatch(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity));
        assertTrue(DisplayUtils.isOrientationMatch(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity));
        assertFalse(DisplayUtils.isOrientationMatch(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, null));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeLockMatchesALandscapeScreen() {
        Activity activity = activity();
        // With the land qualifier the reverse landscape lock counts as landscape and the reverse
        // portrait lock does not fit.
        assertTrue(DisplayUtils.isOrientationMatch(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity));
        assertFalse(DisplayUtils.isOrientationMatch(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity));
    }
}
