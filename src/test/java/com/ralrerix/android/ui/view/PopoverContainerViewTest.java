/*
 * Tests for the popover container's clamped scrolling and for how it hands touches to its
 * delegate. The helper lays out a 500×500 container holding a 500×800 child, which leaves 300 px
 * of vertical scroll range and none horizontally.
 */
package com.ralrerix.android.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopoverContainerViewTest {

    private static PopoverContainerView containerWithTallChild() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PopoverContainerView container = new PopoverContainerView(activity, null);
        container.addView(new View(activity), new RelativeLayout.LayoutParams(500, 800));
        activity.setContentView(container);
        // An exact 500×500 measure followed by a matching layout fixes the container's own bounds
        // before the child is enlarged.
        container.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 500, 500);
        // RelativeLayout fits the child into the container; a popover's content may be taller
        container.getChildAt(0).layout(0, 0, 500, 800);
        return container;
    }

    @Test
    public void scrollToIsClampedToTheChildrensRange() {
        PopoverContainerView container = containerWithTallChild();
        // The limit is the child's height minus the container's: 800 − 500 = 300. A target of 120
        // lies inside the range and stays as given, −20 becomes 0, and any horizontal target
        // becomes 0 because the child is no wider than the container.
        container.scrollTo(0, 400);
        assertEquals(300, container.getScrollY());
        container.scrollTo(0, 120);
        assertEquals(120, container.getScrollY());
        container.scrollTo(0, -20);
        assertEquals(0, container.getScrollY());
        container.scrollTo(90, 0);
        assertEquals(0, container.getScrollX());
    }

    @Test
    public void downAsksTheDelegateAndUpReportsATouchOutside() {
        PopoverContainerView container = containerWithTallChild();
        final boolean[] intercept = {true};
        final int[] outside = {0};
        // The one-element arrays let the anonymous delegate's answers change and its calls be
        // counted from the test body.
        container.setDelegate(new PopoverContainerView.PopoverTouchListener() {
            @Override
            public boolean onInterceptTouch(MotionEvent event) {
                return intercept[0];
            }

            @Override
            public void onTouchOutside() {
                outside[0]++;
            }
        });
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // While the delegate intercepts, onTouchEvent returns false. Once it stops intercepting,
        // the same down event is taken and returns true.
        assertFalse(container.onTouchEvent(down));
        intercept[0] = false;
        assertTrue(container.onTouchEvent(down));
        assertEquals(0, outside[0]);

        // The down events did not count as a touch outside; the up event reports it exactly once.
        assertTrue(container.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0)));
        assertEquals(1, outside[0]);
    }
}
