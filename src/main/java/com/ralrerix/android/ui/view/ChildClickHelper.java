package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import res.AppColorIds;
import res.AppDimenIds;
import res.AppStringIds;
import util.ViewUtils;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.controller.SectionController;

/**
 * Vertical list of the controller's item views, with a non-clickable label possibly inserted
 * before item 0 and before later items. Clicks are reported with data indices, which skip those
 * labels.
 */
public class ChildClickHelper extends LinearLayout implements View.OnClickListener {
    /**
     * Child index of the label placed before item 0, or -1. When set it is always 0.
     */
    private int leadingSeparatorIndex = -1;

    /**
     * Child index of the last label placed after item 0, or -1. Only one later label is tracked,
     * so a second one overwrites the first.
     */
    private int trailingSeparatorIndex = -1;

    OnChildClickListener listener;

    SectionController controller;

    private boolean compactMode = false;

    public ChildClickHelper(Context context, SectionController controller) {
        super(context);

        this.controller = controller;

        compactMode = MstrApplication.getInstance().isCompactMode();

        buildChildren();

    }

    /**
     * Returns null for item types other than 1 and 2. The caller relies on that null to add no
     * label.
     */
    private View createLabel(int pos) {
        TextView label = null;

        int type = controller.getItemType(pos);

        String name = null;
        if (type == 2) {
            label = new TextView(getContext());
            name = getContext().getString(AppStringIds.NO_REBUILD_HEADERS);
        } else if (type == 1) {
            label = new TextView(getContext());
            name = getContext().getString(AppStringIds.NO_REBUILD_FOOTERS);
        }

        // only item types 1 and 2 get a separator label
        if (type == 2 || type == 1) {
           label.setText(name);
           label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(
                   AppDimenIds.SECTION_LABEL_TEXT_SIZE));
           label.setTextColor(getResources().getColor(AppColorIds.SECTION_LABEL_TEXT));

           // horizontal and top padding only
           int padding = getContext().getResources().getDimensionPixelSize(AppDimenIds.SECTION_LABEL_PADDING_HORIZONTAL);
           int topPadding = getContext().getResources().getDimensionPixelSize(AppDimenIds.SECTION_LABEL_PADDING_TOP);
           label.setPadding(padding, topPadding, padding, 0);
           label.setIncludeFontPadding(false);

           label.setClickable(false);
       }

        return label;
    }

    /**
     * Example: labels before items 0 and 2 give the children label, item0, item1, label, item2, so
     * data index 2 maps to child index 4.
     */
    private int toChildIndex(int dataIndex) {
        int childIndex = -1;
        if (dataIndex >= 0 && dataIndex < getChildCount()) {
          childIndex = dataIndex;
          // adjust for leading separator
          if (leadingSeparatorIndex != -1) {
              childIndex++;
          }

          // adjust for trailing separator
          if (trailingSeparatorIndex != -1 && childIndex >= trailingSeparatorIndex) {
              childIndex++;
          }
        }
        return childIndex;
    }

    /**
     * Inverse of toChildIndex. With the same children, child index 4 gives data index 2.
     */
    private int toDataIndex(int childIndex) {

        int dataIndex = childIndex;

        // adjust for trailing separator
        if (trailingSeparatorIndex != -1 && childIndex > trailingSeparatorIndex) {
            dataIndex--;
        }

        // adjust for leading separator
        if (leadingSeparatorIndex != -1 && childIndex > leadingSeparatorIndex) {
            dataIndex--;
        }

        return dataIndex;
    }

    // view creation/initialization

    private void buildChildren() {

        setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < controller.getItemCount(); i++) {

            // add leading or trailing separator if applicable
            View separator = createLabel(i);
            if (separator != null) {
                addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

               // keep track of leading/trailing separator index
               if (i == 0) {
                   leadingSeparatorIndex = 0;
               } else {
                   trailingSeparatorIndex = getChildCount() - 1;
               }
            }

            // add child view for metadata
            View childView = controller.getItemView(i);
            Drawable drawable = childView.getBackground();
            // Only ripple backgrounds get the ripple touch listener.
            if (ViewUtils.supportsRippleTouch() && (drawable != null) && (drawable instanceof RippleDrawable)) {
                childView.setOnTouchListener(new RippleTouchListener((RippleDrawable) childView.getBackground()));
            }
            addView(childView);

            // set the click listener for each child
            childView.setOnClickListener(this);
        }
    }

    // interface methods

    public void performClickAt(int index) {

        // figure out what the view index corresponding to the metadata index
        int childIndex = toChildIndex(index);
        // only perform if the child index is valid (skip leading/trailing separators)
        if (childIndex >= 0 && childIndex < getChildCount()) {

            View child = getChildAt(childIndex);
            child.performClick();
        }
    }

    @Override
    public void onClick(View v) {

        int childIndex = indexOfChild(v);

        // only process the click if valid (not a leading or trailing separator)
        if (childIndex >= 0 && childIndex < getChildCount() && childIndex != trailingSeparatorIndex
                && childIndex != leadingSeparatorIndex) {

            // convert child index to metadata index (not the same because of leading/trailing separator)
            int dataIndex = toDataIndex(childIndex);

            // The controller is notified before the optional listener.
            controller.onItemClick(dataIndex);



            if (listener != null) {
                listener.onChildClick(v, dataIndex);
            }
        }

    }

    // listener methods

    public void setOnChildClickListener(OnChildClickListener l) {
        // Only one listener is kept. Passing null stops the callbacks.
        listener = l;
    }

    // public interface

    public static interface OnChildClickListener {
        /**
         * @param view view that was clicked
         * @param dataIndex index of metadata item of the view that was clicked
         */
        public void onChildClick(View view, int dataIndex);
    }

}
