/*
 * Measures and lays out children on a fast path that skips RelativeLayout's rule resolution when
 * every size is known in advance. onMeasure decides on each pass through canUseSimplifiedLayout,
 * measures children with exact specs against the size computeSize reads from layout params, and
 * records the choice in simplifiedLayoutActive. onLayout then either places each visible child at
 * its padding and top-left margins or falls back to the parent class, so layout always follows the
 * latest measure. setDisableSimplified forces the regular path.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

public class SimplifiedRelativeLayout extends RelativeLayout {

    /**
     * Set by onMeasure and read by onLayout. It must reflect the last measure so both passes take
     * the same path.
     */
    private boolean simplifiedLayoutActive = false;
    private boolean simplifiedDisabled = false;

    public SimplifiedRelativeLayout(Context context) {
        super(context);
    }

    /**
     * The fast path needs this view's size to be exact, or each side exact or match_parent against
     * a parent whose declared width and height are both exact. The parent's layout params are
     * read, not its measured size.
     */
    private boolean canUseSimplifiedLayout() {

        // if disabled
        if (simplifiedDisabled) {
            return false;
        }

        boolean result = true;
        int childCount = getChildCount();

        ViewParent parent = getParent();
        boolean parentExactWidth = false;
        boolean parentExactHeight = false;
        boolean parentExactSize = false;
        // Without a ViewGroup parent, parentExactSize stays false, so only an exact width and
        // height on this view allow the fast path.
        if (parent instanceof ViewGroup) {
            ViewGroup.LayoutParams layoutParams = ((ViewGroup) parent).getLayoutParams();
            parentExactWidth = isExactSize(layoutParams.width);
            parentExactHeight = isExactSize(layoutParams.height);

            parentExactSize = parentExactWidth && parentExactHeight;
        }

        boolean selfMatchWidth = false;
        boolean selfMatchHeight = false;

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        boolean exactSize = isExactSize(layoutParams.width) && isExactSize(layoutParams.height);
        if (!exactSize) {
            selfMatchWidth = isMatchParent(layoutParams.width);
            selfMatchHeight = isMatchParent(layoutParams.height);
        }

        // Example: width 300 with height MATCH_PARENT passes only when the parent's params give an
        // exact width and height. WRAP_CONTENT on either side always fails.
        if (!(exactSize || (parentExactSize && (isExactSize(layoutParams.width) || selfMatchWidth) && (isExactSize(layoutParams.height) || selfMatchHeight)))) {
            result = false;
        }

        //check each child
        if (result) {
            for (int i = 0; i < childCount; i++) {
                LayoutParams childParams = (LayoutParams) getChildAt(i).getLayoutParams();
                int[] rules = childParams.getRules();
                if (rules != null && rules.length > 0) {
                    // a child using any rule, boolean or anchored to a sibling, needs the full
                    // RelativeLayout pass
                    for (int n = 0; n < rules.length; n++) {
                        if (rules[n] != 0) {
                            result = false;
                            break;
                        }
                    }

                    if (!result) {
                        break;
                    }
                }

                // A child with WRAP_CONTENT on either side ends the check with false, since
                // onMeasure gives every child an EXACTLY spec. Each mix of exact and MATCH_PARENT
                // sides passes.
                if (isMatchParent(childParams.width) && isExactSize(childParams.height) ||
                        isMatchParent(childParams.height) && isExactSize(childParams.width) ||
                        isMatchParent(childParams.width) && isMatchParent(childParams.height) ||
                        isExactSize(childParams.width) && isExactSize(childParams.height)) {
                    continue;
                } else {
                    return false;
                }
            }
        }
        return result;
    }

    /**
     * Fills retValue with this view's declared width and height, replacing a MATCH_PARENT side
     * with the parent's declared value. For example, 200 by MATCH_PARENT inside a 400 by 800
     * parent gives 200 by 800. Without a ViewGroup parent the declared values stay, so
     * MATCH_PARENT remains -1.
     */
    private void computeSize(int[] retValue) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        ViewParent parent = getParent();
        ViewGroup.LayoutParams parentLayoutParams = null;
        if (parent instanceof ViewGroup) {
            parentLayoutParams = ((ViewGroup)parent).getLayoutParams();
        }
        int width = retValue[0] = layoutParams.width;
        int height = retValue[1] = layoutParams.height;

        if (parentLayoutParams == null) {
            return;
        }
        if (isMatchParent(width)) {
            retValue[0] = parentLayoutParams.width;
        }
        if (isMatchParent(height)) {
            retValue[1] = parentLayoutParams.height;
        }
    }

    /**
     * Treats any value other than MATCH_PARENT and WRAP_CONTENT as a pixel size, including 0.
     */
    private boolean isExactSize(int size) {
        if (size != LayoutParams.MATCH_PARENT &&
                size != LayoutParams.WRAP_CONTENT) {
            return true;
        }
        return false;
    }

    private boolean isMatchParent(int size) {
    	return LayoutParams.MATCH_PARENT == size;
        
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (simplifiedLayoutActive) {
            int childCount = getChildCount();
            int[] retValues = new int[2];
            computeSize(retValues);

            for (int i = 0; i < childCount; i++) {
                View v = getChildAt(i);

                if (v.getVisibility() != View.GONE) {
                    LayoutParams layoutParams = (LayoutParams) v.getLayoutParams();

                    // Every child is pinned at the top-left padding plus its margins. The fast
                    // path applies no alignment, which is why canUseSimplifiedLayout rejects any
                    // child with a rule.
                    int l = getPaddingLeft() + layoutParams.leftMargin;
                    int t = getPaddingTop() + layoutParams.topMargin;
                    int r = l + layoutParams.width;
                    int b = t + layoutParams.height;

                    if (isMatchParent(layoutParams.width)) {
                        l = getPaddingLeft() + layoutParams.leftMargin;
                        // A MATCH_PARENT width stretches to the computed width less right padding
                        // and margin. With width 400, padding 10 on each side and margins of 5, l
                        // is 15 and r is 385.
                        r = retValues[0] - getPaddingRight() - layoutParams.rightMargin;
                    }
                    if (LayoutParams.MATCH_PARENT == layoutParams.height) {
                        t = getPaddingTop() + layoutParams.topMargin;
                        b = retValues[1] - getPaddingBottom() - layoutParams.bottomMargin;
                    }

                    // Inverted bounds are only logged, and the child is still laid out with them.
                    if (r < l || b < t) {
                        Log.v("View", "May be invalid layout parameter in SimpleRelativeLayout");
                    }
                    v.layout(l, t, r, b);
                }
            }

        } else {
            super.onLayout(changed, left, top, right, bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean canSimplify = canUseSimplifiedLayout();
        int childCount = getChildCount();
        if (canSimplify) {
            int[] retValues = new int[2];
            computeSize(retValues);

            for (int i = 0; i < childCount; i++) {
                View v = getChildAt(i);
                LayoutParams layoutParams = (LayoutParams) v.getLayoutParams();

                // For MATCH_PARENT the value here is -1. The branches below replace it with the
                // computed size less padding and margins, for example 400 - 20 - 10 = 370.
                int widthSpec = MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(layoutParams.height, MeasureSpec.EXACTLY);

                if (isMatchParent(layoutParams.width)) {
                    widthSpec = MeasureSpec.makeMeasureSpec(retValues[0] - getPaddingLeft() - getPaddingRight() - layoutParams.leftMargin - layoutParams.rightMargin
                            , MeasureSpec.EXACTLY);
                }

                if (isMatchParent(layoutParams.height)) {
                    heightSpec = MeasureSpec.makeMeasureSpec(retValues[1] - getPaddingTop() - getPaddingBottom() - layoutParams.topMargin - layoutParams.bottomMargin
                            , MeasureSpec.EXACTLY);
                }
                v.measure(widthSpec, heightSpec);
            }

            // The fast path ignores the incoming measure specs and reports the size taken from
            // layout params.
            setMeasuredDimension(retValues[0], retValues[1]);

            simplifiedLayoutActive = true;

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            simplifiedLayoutActive = false;
        }
    }
    
    public void setDisableSimplified(boolean disableSimplified) {
        simplifiedDisabled = disableSimplified;
    }

}
