/*
 * Wraps a text view so callers can read its latest laid-out size, and chooses hardware or software
 * rendering after every layout pass. Each size change stores the new width and height and then
 * calls the public controller's applyTextStyle, so the controller must be assigned before the view
 * is first sized. Until a nonzero size is stored, the getters return the measured size instead.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.RotatableTextController;

/**
 * ActualSizeTextView is a TextView which has getActualWidth() and getActualHeight APIs to get text width after rotation
 *
 */
public class ActualSizeTextView extends TextView implements DisplayView {

    /**
     * Zero means no size has been recorded, and the getters use that to fall back; a real
     * zero-width layout also triggers the fallback.
     */
    private int actualWidth = 0;
    private int actualHeight = 0;
    public RotatableTextController controller;

    /**
     * Constructor for ActualSizeTextView
     * @param context Context
     */
    public ActualSizeTextView(Context context) {
        super(context);

        addOnLayoutChangeListener(new OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                    int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                int width = right - left;
                int height = bottom - top;
                // Texture limits come from the application singleton; a value of zero or below
                // disables the hardware branch below.
                int maxWidth = MstrApplication.getInstance().maxTextureWidth;
                int maxHeight = MstrApplication.getInstance().maxTextureHeight;

                // Estimates the layer size in bytes at four bytes per pixel; for example 1000 by
                // 800 gives 3,200,000.
                long viewSize = width * height * 4L;
                ViewConfiguration config = ViewConfiguration.get(getContext());
                int limit = config.getScaledMaximumDrawingCacheSize();

                // A hardware layer is used only when the estimate exceeds the drawing cache limit
                // and both sides are below the positive texture limits; any other case, including
                // a small view, gets a software layer.
                if ((viewSize > limit)
                        && (maxWidth > 0 && width < maxWidth)
                        && (maxHeight > 0 && height < maxHeight)) {
                    setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
                else {
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }
        });
    }

    public int getActualWidth() {
        if (actualWidth == 0) {
            // size not recorded yet, fall back to the measured size
            return getMeasuredWidth();
        }
        return actualWidth;
    }

    public int getActualHeight() {
        if (actualHeight == 0) {
            // size not recorded yet, fall back to the measured size
            return getMeasuredHeight();
        }
        return actualHeight;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        actualWidth = w;
        actualHeight = h;
        // Runs after the new size is stored, so the controller can read it through the getters.
        controller.applyTextStyle();
    }


    @Override
    public void refresh() {
    }
}
