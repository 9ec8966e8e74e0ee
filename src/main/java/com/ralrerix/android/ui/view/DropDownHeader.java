/*
 * Builds a header bar from a layout resource and styled attributes, with a title, an optional
 * divider and an optional arrow. The constructor reads the colors and flags, inflates the children
 * and applies the normal color. The expand and collapse methods rotate the arrow around the X axis
 * and switch the text color. setSecondTextColor changes which color expand uses. The animator
 * field is shared by expand, collapse and detach, so only one rotation runs at a time.
 */
package com.ralrerix.android.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.ResourceIds;
import res.ResourceStyleables;

/**
 * DropDownHeader is used to show drop down information in some widgets. It owns a bar for showing
 * title and a arrow animation on it's right side.
 *
 */
public class DropDownHeader extends LinearLayout {
    protected TextView titleView;
    private View dividerView;
    private TextView arrowView;
    private ObjectAnimator arrowAnimator;

    private int normalTextColor;
    private int secondTextColor;
    private int spinTextColor;
    private boolean showArrow;
    private boolean showDivider;
    private boolean useSecondTextColor;

    public DropDownHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DropDownHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes must be read and the array recycled before inflation; missing colors default
        // to black, and both flags default to true.
        final TypedArray array = context.obtainStyledAttributes(attrs, ResourceStyleables.dropDownHeaderStyleable);
        final String title = array.getString(ResourceStyleables.titleAttr);
        final float textSize = array.getDimension(ResourceStyleables.textSizeAttr, 0);
        normalTextColor = array.getColor(ResourceStyleables.normalColorAttr, Color.BLACK);
        // Defaults to the normal color, so the second-color mode looks the same unless this
        // attribute is set.
        secondTextColor = array.getColor(ResourceStyleables.secondColorAttr, normalTextColor);
        spinTextColor = array.getColor(ResourceStyleables.spinColorAttr, Color.BLACK);
        showDivider = array.getBoolean(ResourceStyleables.showDividerAttr, true);
        showArrow = array.getBoolean(ResourceStyleables.showArrowAttr, true);
        array.recycle();

        final LayoutInflater inflater = LayoutInflater.from(context);
        // Attaches the inflated children to this layout, which is why the findViewById calls below
        // can find them.
        inflater.inflate(ResourceIds.dropDownHeaderLayout, this, true);
        setGravity(Gravity.CENTER_VERTICAL);

        //sub views
        titleView = findViewById(ResourceIds.dropDownTitle);
        dividerView = findViewById(ResourceIds.dropDownDivider);
        arrowView = findViewById(ResourceIds.dropDownArrow);

        titleView.setText(title);
        // A size of zero, the default, keeps the sizes defined in the inflated layout; title and
        // arrow share one pixel size.
        if (textSize > 0) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            arrowView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        applyTextColor(normalTextColor);
        arrowView.setVisibility(showArrow ? VISIBLE : GONE);
        // The divider needs both flags, so hiding the arrow also hides the divider.
        dividerView.setVisibility(showDivider && showArrow ? VISIBLE : GONE);
    }

    /**
     * Colors only the parts that are visible: the divider is tinted only when both the arrow and
     * the divider are shown, matching the visibility rules set in the constructor.
     */
    private void applyTextColor(int color) {
        titleView.setTextColor(color);
        if (showArrow) {
            arrowView.setTextColor(color);
            if (showDivider) {
                dividerView.setBackgroundColor(color);
            }
        }
    }

    /**
     * Expand the arrow, will be displayed in normal or second color
     */
    public void expand() {
        // Cancels a running rotation so two animators never drive rotationX at once.
        if (arrowAnimator != null && arrowAnimator.isStarted()) {
            arrowAnimator.cancel();
        }
        // Rotates from flipped back to upright.
        arrowAnimator = ObjectAnimator.ofFloat(arrowView, "rotationX", 180f, 0f);
        arrowAnimator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        arrowAnimator.start();
        applyTextColor(useSecondTextColor ? secondTextColor : normalTextColor);
    }

    /**
     * Collapse the arrow, will be displayed in spin color
     */
    public void collapse() {
        if (arrowAnimator != null && arrowAnimator.isStarted()) {
            arrowAnimator.cancel();
        }
        // Flips the arrow upside down.
        arrowAnimator = ObjectAnimator.ofFloat(arrowView, "rotationX", 0f, 180f);
        arrowAnimator.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        arrowAnimator.start();
        applyTextColor(spinTextColor);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops a running rotation when the view leaves the window.
        if (arrowAnimator != null && arrowAnimator.isStarted()) {
            arrowAnimator.cancel();
        }
    }

    public void setOnArrowClickListener(OnClickListener listener) {
        if (arrowView != null) {
            arrowView.setOnClickListener(listener);
        }
    }

    /**
     * Takes effect at once and is also remembered for later expand calls.
     */
    public void setSecondTextColor(boolean secondTextColor) {
        useSecondTextColor = secondTextColor;
        applyTextColor(useSecondTextColor ? this.secondTextColor : normalTextColor);
    }

    public void setSpinTextColor(int spinTextColor) {
        // Only stores the color; it appears at the next collapse.
        this.spinTextColor = spinTextColor;
    }
}
