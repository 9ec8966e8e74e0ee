package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Container behind a popover that keeps the focused child visible when its size changes.
 */

public class PopoverContainerView extends RelativeLayout {

    // references used for scrolling when the focused view gets a redraw
    private final Rect focusRect = new Rect();

    private PopoverTouchListener delegate;

    public PopoverContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Translucent black backdrop, with alpha 38 out of 255.
        this.setBackgroundColor(Color.argb(38, 0, 0, 0));
        this.setContentDescription("PopoverBackgroundContainerView");
    }

    /**
     * Clamps a scroll offset so that the visible area stays within the content.
     * @param curPixelToOffsetTo requested scroll offset
     * @param container visible view frame
     * @param totalSize child View size
     * @return the clamped offset
     */

    private int clampScroll(int curPixelToOffsetTo, int container, int totalSize) {
        // Example: container 500 and content 800 clamp a request of 400 to 300 and a request of
        // -20 to 0. A container of 900 always gives 0.
        if ((container >= totalSize) || (curPixelToOffsetTo < 0)) {
            return 0;
        } else if ((container + curPixelToOffsetTo) > totalSize) {
            return totalSize - container;
        } else {
            return curPixelToOffsetTo;
        }
    }

    /**
     * Bounding box of the children in this view's coordinates; it is all zero with no children.
     * The seeds keep left at most the width, top at most the height, and right and bottom at least
     * 0.
     */
    private Rect getChildrenRange() {
        Rect res = new Rect(0,0,0,0);
        if (this.getChildCount() > 0) {
            int left = this.getWidth();
            int right = 0;
            int top = this.getHeight();
            int bottom = 0;
            View child;
            for (int i = 0; i < this.getChildCount(); ++i) {
                child = getChildAt(i);
                if (child.getLeft() < left)
                    left = child.getLeft();
                if (child.getRight() > right)
                    right = child.getRight();
                if (child.getTop() < top)
                    top = child.getTop();
                if (child.getBottom() > bottom)
                    bottom = child.getBottom();
            }
            res.left = left;
            res.top = top;
            res.right = right;
            res.bottom = bottom;
        }
        return res;
    }

    /**
     * Computes the vertical scroll needed to bring the given rect on screen.
     */
    protected int computeScrollDelta(Rect rect) {

        // Without children there is nothing to scroll.
        if (getChildCount() == 0) return 0;

        int height = getHeight();
        int screenTop = getScrollY();
        int screenBottom = screenTop + height;

        int fadingEdge = getVerticalFadingEdgeLength();

        Rect range = getChildrenRange();


        // leave room for top fading edge as long as rect isn't at very top
        if (rect.top > 0) {
            screenTop += fadingEdge;
        }

        int rangeHeight = range.height();
        // leave room for bottom fading edge as long as rect isn't at very bottom
        if (rect.bottom < rangeHeight) {
            screenBottom -= fadingEdge;
        }

        int scrollYDelta = 0;
        int rangeBottom = range.bottom;

        if (rect.bottom > screenBottom && rect.top > screenTop) {
            // need to move down to get it in view: move down just enough so
            // that the entire rectangle is in view (or at least the first
            // screen size chunk).

            if (rect.height() > height) {
                // just enough to get screen size chunk on
                scrollYDelta += (rect.top - screenTop);
            } else {
                // get entire rect at bottom of screen
                scrollYDelta += (rect.bottom - screenBottom);
            }

            // make sure we aren't scrolling beyond the end of our content
            int bottom = rangeBottom - screenBottom;
            scrollYDelta = Math.min(scrollYDelta, bottom);
        } else if (rect.top < screenTop && rect.bottom < screenBottom) {
            // need to move up to get it in view: move up just enough so that
            // entire rectangle is in view (or at least the first screen
            // size chunk of it).

            if (rect.height() > height) {
                // screen size chunk
                scrollYDelta -= (screenBottom - rect.bottom);
            } else {
                // entire rect at top
                scrollYDelta -= (screenTop - rect.top);
            }

            // make sure we aren't scrolling any further than the top our content
            scrollYDelta = Math.max(scrollYDelta, -getScrollY());
        }
        return scrollYDelta;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // if we relayout, the need for scrolling may have changed (e.g. child grew/shrank)
        super.onLayout(changed, l, t, r, b);
        // The current position is passed through the clamping scrollTo override, which pulls it
        // back inside the new children range.
        scrollTo(getScrollX(), getScrollY());
    }

    /**
     * When the size changes, scroll the focused view back into view
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        View currentFocused = findFocus();
        // If the child to focus is the root view, don't have to scroll
        if (null == currentFocused || this == currentFocused)
            return;

        // something meaningful has changed, and we're a view for which
        // we want to scroll the focused region into view (or at least as
        // much as possible)
        currentFocused.getDrawingRect(focusRect);
        offsetDescendantRectToMyCoords(currentFocused, focusRect);
        // Zero when the focused rect is already on screen.
        int scrollDelta = computeScrollDelta(focusRect);

        if (scrollDelta != 0)
            this.scrollBy(0, scrollDelta);
    }

    /**
     * getAction() is compared unmasked, so only primary DOWN and UP match. A DOWN the delegate
     * intercepts and super did not handle returns false, letting the touch fall through. UP with a
     * delegate reports an outside touch and is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean defaultAction = super.onTouchEvent(event);
        boolean callDelegate = true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                callDelegate = delegate != null && delegate.onInterceptTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                if (delegate != null) {
                    delegate.onTouchOutside();
                    callDelegate = false;
                }
                break;
        }
        if (!defaultAction && callDelegate) {
            return false;
        } else
            return true;
    }

    /**
     * Scroll is clamped to the children's bounding box within the padded area. Nothing happens
     * without children, and super is skipped when the position is unchanged.
     */
    @Override
    public void scrollTo(int x, int y) {
        // we rely on the fact the View.scrollBy calls scrollTo.
        if (getChildCount() > 0) {
            Rect range = getChildrenRange();
            int dx = clampScroll(x, (getWidth() - getPaddingRight() - getPaddingLeft()), range.width());
            int dy = clampScroll(y, (getHeight() - getPaddingBottom() - getPaddingTop()), range.height());
            if (dx != getScrollX() || dy != getScrollY()) {
                super.scrollTo(dx, dy);
            }
        }
    }

    public PopoverTouchListener getDelegate() {
        return delegate;
    }

    public void setDelegate(PopoverTouchListener delegate) {
        this.delegate = delegate;
    }

    /**
     * onInterceptTouch is asked on DOWN; onTouchOutside is called on UP.
     */
    public interface PopoverTouchListener {
        boolean onInterceptTouch(MotionEvent event);
        void onTouchOutside();
    }
}
