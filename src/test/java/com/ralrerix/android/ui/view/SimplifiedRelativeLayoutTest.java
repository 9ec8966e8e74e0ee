/*
 * Tests for a RelativeLayout subclass that places children directly at their margins inside its
 * padding when it can. Children with rules, and a wrap_content height, go through RelativeLayout's
 * own pass instead. Each layout has 10 px padding on every side and sits in a FrameLayout that
 * gives it the full 800 px width and a fixed 400 px height.
 */
package com.ralrerix.android.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimplifiedRelativeLayoutTest {

    /**
     * Adds a plain view of the given size to the parent, with the same margin on all four sides.
     */
    private static View child(Activity activity, RelativeLayout parent, int width, int height, int margin) {
        View view = new View(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.setMargins(margin, margin, margin, margin);
        parent.addView(view, params);
        return view;
    }

    /**
     * The 800×600 content size set here is what layOut later measures against.
     */
    private static SimplifiedRelativeLayout layoutIn800x600(Activity activity, View... ignored) {
        SimplifiedRelativeLayout layout = new SimplifiedRelativeLayout(activity);
        layout.setPadding(10, 10, 10, 10);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        activity.setContentView(parent, new ViewGroup.LayoutParams(800, 600));
        return layout;
    }

    /**
     * Measuring and laying out the parent at exactly 800×600 hands the layout 800×400 through its
     * FrameLayout params.
     */
    private static void layOut(View layout) {
        View parent = (View) layout.getParent();
        parent.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 800, 600);
    }

    @Test
    public void simplifiedPathPlacesChildrenAtTheirMarginsInsideThePadding() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SimplifiedRelativeLayout layout = layoutIn800x600(activity);
        View exact = child(activity, layout, 100, 50, 5);
        View filling = child(activity, layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 5);
        layOut(layout);

        assertEquals(800, layout.getMeasuredWidth());
        assertEquals(400, layout.getMeasuredHeight());
        // Padding 10 + margin 5 gives 15 for left and top; then 15 + 100 = 115 and 15 + 50 = 65.
        assertEquals(15, exact.getLeft());
        assertEquals(15, exact.getTop());
        assertEquals(115, exact.getRight());
        assertEquals(65, exact.getBottom());
        // The match_parent child spans 800 − 10 − 5 = 785 on the right and 400 − 10 − 5 = 385 at
        // the bottom.
        assertEquals(15, filling.getLeft());
        assertEquals(785, filling.getRight());
        assertEquals(385, filling.getBottom());
    }

    @Test
    public void childWithBooleanRuleTakesRelativeLayoutsOwnPass() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SimplifiedRelativeLayout layout = layoutIn800x600(activity);
        View right = child(activity, layout, 100, 50, 5);
        ((RelativeLayout.LayoutParams) right.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layOut(layout);

        // RelativeLayout aligns it to the right edge; the simplified path would have put it left
        assertEquals(785, right.getRight());
        // 785 − 100 = 685, with the right edge at 800 − padding 10 − margin 5.
        assertEquals(685, right.getLeft());
    }

    @Test
    public void childBelowASiblingTakesRelativeLayoutsOwnPass() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SimplifiedRelativeLayout layout = layoutIn800x600(activity);
        View top = child(activity, layout, 100, 50, 5);
        // The BELOW rule refers to this id.
        top.setId(7);
        View below = child(activity, layout, 100, 50, 5);
        ((RelativeLayout.LayoutParams) below.getLayoutParams()).addRule(RelativeLayout.BELOW, 7);
        layOut(layout);

        // The top view ends at 65; its bottom margin 5 plus the lower view's top margin 5 gives
        // 75.
        assertEquals(75, below.getTop());
    }

    @Test
    public void wrapContentTakesRelativeLayoutsOwnPassInAnExactParent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SimplifiedRelativeLayout layout = layoutIn800x600(activity);
        // wrap_content here only applies because layOut measures the parent afresh.
        layout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        child(activity, layout, 100, 50, 5);
        layOut(layout);

        // padding 10 + margin 5 + 50 + margin 5 + padding 10
        assertEquals(80, layout.getMeasuredHeight());
    }
}
