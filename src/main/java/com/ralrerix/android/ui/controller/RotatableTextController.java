/*
 * Turns a text model into an Android text view that may be rotated and may be placed inside a
 * rounded scroll container, a wrapper, or both. createView builds the text view, its optional
 * container and wrapper, and then calls layoutView. layoutView resets any rotation, applies the
 * format, sets the layout params, measures the view, stores the size in model units and finally
 * calls applyTextStyle, which handles gravity, rotation, overflow, visibility and background.
 * Before the view exists, measureContent measures a temporary view instead. For selectable text, a
 * GestureDetector handler controls the pressed state and calls onTouchAction for confirmed taps
 * and long presses.
 */
package com.ralrerix.android.ui.controller;

import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.view.ActualSizeTextView;
import com.ralrerix.android.ui.view.DisplayView;
import com.ralrerix.android.ui.view.RoundedCornerLayout;

import model.ObjectNode;
import model.PropertySet;
import model.ValueProperty;
import app.util.ViewUtils;

import java.util.HashMap;

public class RotatableTextController extends BaseController
{
    private ActualSizeTextView textView;

    /**
     * Set when the height is zero and the height mode is 2;
     * the height then wraps its content.
     */
    private boolean autoHeight;

    /**
     * Set when the width is zero, the height mode is 2 and the text is vertical;
     * the width then wraps its content.
     */
    private boolean autoWidth;

    /**
     * Whether the text wraps.
     */
    private boolean textWrap;

    /**
     * Created in createView only when usesScrollContainer() is true, and it holds textView;
     * layoutView dereferences it whenever that check is still true.
     */
    private RoundedCornerLayout textContainer;

    /**
     * Static, so one params object is shared by every instance; measureContent creates it on first
     * use and overwrites its margins on each call.
     */
    static RelativeLayout.LayoutParams textLayoutParams;

    RotatableTextController(DocumentController document, ObjectNode model, DocumentContext context)
    {
        super(document, model, context);
    }

    /**
     * check to see if text is vertical or horizontal
     *
     * @return true if the text is vertical
     */
    private boolean isVerticalText()
    {
        PropertySet properties = getProperties();
        // -1 is left when the property is absent, and it matches none of the vertical values, so
        // such text counts as horizontal.
        long textDirection = -1L;

        // Text rotated by 90, 270 or -90 degrees is treated as vertical text.
        if (properties.has("TextDirection")) {
            textDirection = properties.getLong("TextDirection");
        }
        return textDirection == 90 || textDirection == 270 || textDirection == -90;
    }

    /**
     * Reached from onLongPress, and it clears the pressed state before it reports a non-tap action
     * (false) to onTouchAction.
     */
    private void releasePress(MotionEvent event)
    {
        ((View) getView()).setPressed(false);
        onTouchAction(event, false);
    }

    /**
     * This decides whether createView builds textContainer, so it must give the same answer later
     * in layoutView and getDisplayView.
     */
    private boolean usesScrollContainer()
    {
        return isScrollable();
    }

    /**
     * Reads measuredWidth and measuredHeight from the previous setMeasuredSize, so a zero here
     * means the last measurement was zero. autoHeight takes priority: when both are zero and the
     * text is vertical, only autoHeight is set.
     */
    private void updateSizeFlags()
    {
        autoHeight = false;
        autoWidth = false;

        int heightMode = (int) getProperties().getLong("HeightMode");
        if (measuredHeight == 0 && heightMode == 2)
        {
            autoHeight = true;
        }
        else if (measuredWidth == 0 && heightMode == 2 && isVerticalText())
        {
            autoWidth = true;
        }
    }

    /**
     * Both values are in model units: callers divide pixel sizes by the scale ratio before passing
     * them in.
     */
    private void setMeasuredSize(int width, int height)
    {
        measuredWidth = width;
        measuredHeight = height;
    }

    /**
     * Reached only from onSingleTapConfirmed, and it reports a tap (true) to onTouchAction.
     */
    private void handleTap(MotionEvent event)
    {
        ((View) getView()).setPressed(false);
        onTouchAction(event, true);
    }

    /**
     * Reached from onDown and onShowPress, and it sets the pressed state that the state-list
     * background in applyBackground shows as the highlight.
     */
    private void pressDown(MotionEvent event)
    {
        textView.setPressed(true);
    }

    /**
     * Clears the pressed state without calling onTouchAction; used for tap-up, scroll, fling and
     * double-tap events.
     */
    private void cancelPress(MotionEvent event)
    {
        ((View) getView()).setPressed(false);
    }

    /**
     * Static entry points through which GestureHandler reaches the private press handlers.
     */
    static void forwardRelease(RotatableTextController rotatableTextController, MotionEvent motionEvent)
    {
        rotatableTextController.releasePress(motionEvent);
    }

    static void forwardTap(RotatableTextController rotatableTextController, MotionEvent motionEvent)
    {
        rotatableTextController.handleTap(motionEvent);
    }

    static void forwardPress(RotatableTextController rotatableTextController, MotionEvent motionEvent)
    {
        rotatableTextController.pressDown(motionEvent);
    }

    static void forwardCancel(RotatableTextController rotatableTextController, MotionEvent motionEvent)
    {
        rotatableTextController.cancelPress(motionEvent);
    }

    /**
     * Horizontal mode 0 gives left, 1 gives right and 2 gives centre. Any other value also gives
     * left.
     */
    private void applyHorizontalGravity(PropertySet properties)
    {
        int gravity = (int) properties.getLong("Horizontal");
        switch (gravity)
        {
            case 0:
                textView.setGravity(Gravity.LEFT);
                break;
            case 1:
                textView.setGravity(Gravity.RIGHT);
                break;
            case 2:
                // Vertical text keeps its current gravity
                if (!isVerticalText())
                {
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                }
                break;
            default:
                textView.setGravity(Gravity.LEFT);
                break;
        }
    }

    /**
     * Returns true only when the text is selectable, has a view, and its model value is null or
     * empty; such a view is disabled and dimmed to 30% alpha. setEnabledState uses the return
     * value.
     */
    private boolean disableIfEmpty()
    {
        boolean result = false;
        if (isSelectable() && getView() != null)
        {
            ValueProperty valueProperty = (ValueProperty) this.model;
            String text = valueProperty == null ? null : valueProperty.getValue();
            if (text == null || text.length() == 0)
            {
                ((View) getView()).setEnabled(false);
                ((View) getView()).setAlpha(0.3F);
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns -1 when TextDirection is absent, the same default that isVerticalText uses.
     */
    public long getTextDirection()
    {
        PropertySet properties = getProperties();
        return getProperties().has("TextDirection") ? properties.getLong("TextDirection") : -1L;

    }

    /**
     * The background goes on the wrapper when there is one, and otherwise on the text view.
     */
    public void applyBackground()
    {
        Drawable background = ViewUtils.createBackground(getProperties(), commander.getDocumentViewerActivity());
        View controllerView = (View) getView();
        if (isSelectable())
        {
            controllerView.setClickable(true);
            controllerView.setFocusable(true);
            controllerView.setFocusableInTouchMode(true);

            // A StateListDrawable uses its first matching entry, so the pressed entry wins
            // whatever the focus or selection. The four unpressed entries cover every
            // focused/selected combination, and only selected-while-unfocused also shows the
            // highlight.
            ColorDrawable pressHighlight = new ColorDrawable(Color.rgb(106, 170, 234));

            StateListDrawable stateList = new StateListDrawable();
            stateList.addState(new int[]{android.R.attr.state_pressed}, pressHighlight);
            stateList.addState(new int[]{-android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed}, pressHighlight);
            stateList.addState(new int[]{-android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed}, background);
            stateList.addState(new int[]{android.R.attr.state_focused, -android.R.attr.state_selected, -android.R.attr.state_pressed}, background);
            stateList.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_selected, -android.R.attr.state_pressed}, background);
            View targetView = (View) (isWrapped() ? wrapper : getView());
            targetView.setBackgroundDrawable(stateList);
        }
        else
        {
            View targetView = (View) (isWrapped() ? wrapper : getView());
            targetView.setBackgroundDrawable(background);
        }
    }

    /**
     * The priority is wrapper, then scroll container, then text view, the same outermost view that
     * createView returns.
     */
    @Override
    public DisplayView getDisplayView()
    {
        if (isWrapped())
        {
            return wrapper;
        }
        else if (usesScrollContainer())
        {
            return textContainer;
        }

        return textView;
    }

    public void setText(String text)
    {
        textView.setText(text);
    }

    /**
     * Does nothing before createView has set textView; afterwards the text is reloaded from the
     * model and the view is laid out again.
     */
    @Override
    public void bindData(HashMap<String, Object> data)
    {
        if (textView != null)
        {
            resetViewState();
            ValueProperty valueProperty = (ValueProperty) this.model;
            textView.setText(valueProperty.getValue());
            disableIfEmpty();
            layoutView();
        }
    }

    /**
     * A selectable view with empty text stays disabled whatever state is requested, because the
     * superclass is skipped.
     */
    @Override
    public void setEnabledState(boolean enabled, boolean forced)
    {
        if (!disableIfEmpty())
        {
            super.setEnabledState(enabled, forced);
        }
    }

    /**
     * Runs only before createView; after that, layoutView does the measuring. A throwaway view is
     * formatted and measured so that the controller knows its size in model units.
     */
    @Override
    public void measureContent()
    {
        if (textView == null)
        {
            DocumentViewerActivity activity = commander.getDocumentViewerActivity();
            PropertySet properties = getProperties();
            ValueProperty valueProperty = (ValueProperty) this.model;
            ActualSizeTextView measuringView = new ActualSizeTextView(activity);
            measuringView.setText(valueProperty.getValue());

            ViewUtils.applyFormat(this.context, properties, measuringView, 0);

            if (null == textLayoutParams)
            {
                textLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            textLayoutParams.leftMargin = getScaledLeft();
            textLayoutParams.topMargin = getScaledTop();
            measuringView.setLayoutParams(textLayoutParams);

            // A zero scaled size gives UNSPECIFIED, so the text takes its natural size; any other
            // value forces that exact pixel size.
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    getScaledWidth(), getScaledWidth() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);


            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    getScaledHeight(), getScaledHeight() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);

            measuringView.measure(widthMeasureSpec, heightMeasureSpec);

            // Vertical text swaps the axes. At a scale ratio of 2, a measured 300x40 px becomes 20
            // wide and 150 tall in model units, while horizontal text becomes 150x20.
            if (isVerticalText())
            {
                setMeasuredSize(Math.round(measuringView.getMeasuredHeight() / context.getScaleRatio()), Math.round(measuringView.getMeasuredWidth() / context.getScaleRatio()));
            }
            else
            {
                setMeasuredSize(Math.round(measuringView.getMeasuredWidth() / context.getScaleRatio()), Math.round(measuringView.getMeasuredHeight() / context.getScaleRatio()));
            }
        }
    }

    @Override
    public void onLayoutChanged()
    {
        super.onLayoutChanged();
        // Relays out after the base class has handled the change.
        layoutView();
    }

    @Override
    public DisplayView createView()
    {
        DocumentViewerActivity documentViewer = commander.getDocumentViewerActivity();
        getProperties();
        ValueProperty valueProperty = (ValueProperty) this.model;

        // textView must be assigned before the call to layoutView below, because layoutView
        // returns early while it is null.
        textView = new ActualSizeTextView(documentViewer);
        textView.controller = this;
        textView.setText(valueProperty.getValue());
        textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        prepareView();

        // allow to fire press event
        if (isSelectable())
        {
            // The listener returns true for every event, so all events go to the detector and the
            // view handles none of them itself; ACTION_CANCEL clears the pressed state directly.
            gestureDetector = new GestureDetector(documentViewer, new GestureHandler());
            textView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent myEvent)
                {
                    gestureDetector.onTouchEvent(myEvent);
                    if (myEvent.getAction() == MotionEvent.ACTION_CANCEL)
                    {
                        ((View) getView()).setPressed(false);
                    }
                    return true;
                }
            });
        }

        DisplayView result = textView;
        // Nesting goes text view inside container, then that inside wrapper; the outermost view is
        // returned.
        if (usesScrollContainer())
        {
            textContainer = new RoundedCornerLayout(documentViewer);
            textContainer.addView(textView);
            result = textContainer;
        }

        if (isWrapped())
        {
            wrapper = createWrapper();
            wrapper.setContent(result);
        }

        // Lays the views out before handing them over, so layout params and styling are already
        // set.
        layoutView();
        return isWrapped() ? wrapper : result;
    }

    @Override
    public void layoutView()
    {
        if (textView == null)
        {
            return;
        }

        // isInDgc makes the view fill the parent width, wrap its height and drop its margins.
        boolean isInDgc = isInDgc();
        updateSizeFlags();

        // reset rotation to avoid misplacing
        textView.setRotation(0.0f);
        textView.setTranslationX(0.0f);
        textView.setTranslationY(0.0f);

        PropertySet properties = getProperties();
        // Formatting comes before measuring so that font settings affect the measured size.
        ViewUtils.applyFormat(this.context, properties, textView, 0);

        ViewGroup.MarginLayoutParams params;
        // Inside a scroll container the text gets fresh params with zero margins, and the
        // controller's own params go to the container further down.
        if(usesScrollContainer()) {
            params = new RelativeLayout.LayoutParams(0,0);
        }
        else params = (ViewGroup.MarginLayoutParams) getLayoutParams();


        // autoWidth lets vertical text wrap its width while keeping its fixed height; otherwise
        // the width is fixed and the height wraps when autoHeight is set.
        if (autoWidth)
        {
            params.width = isInDgc ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = isInDgc ? ViewGroup.LayoutParams.WRAP_CONTENT : getScaledHeight();
        }
        else
        {
            params.width = isInDgc ? ViewGroup.LayoutParams.FILL_PARENT : getScaledWidth();
            params.height = autoHeight || isInDgc ? ViewGroup.LayoutParams.WRAP_CONTENT : getScaledHeight();
        }

        params.leftMargin = isInDgc || usesScrollContainer()? 0 : getScaledLeft();
        params.topMargin = isInDgc || usesScrollContainer()? 0 : getScaledTop();

        textView.setLayoutParams(params);

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(getScaledWidth(), getScaledWidth() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(getScaledHeight(), getScaledHeight() == 0 ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY);

        textView.measure(widthMeasureSpec, heightMeasureSpec);

        if (isVerticalText())
        {
            setMeasuredSize(Math.round(textView.getMeasuredHeight() / context.getScaleRatio()),
                    Math.round(textView.getMeasuredWidth() / context.getScaleRatio()));
        }
        else
        {
            setMeasuredSize(Math.round(textView.getMeasuredWidth() / context.getScaleRatio()),
                    Math.round(textView.getMeasuredHeight() / context.getScaleRatio()));
        }

        // The padding and the offset both equal the corner radius in pixels; for example, a radius
        // of 4 at a ratio of 1.5 gives 6 px on the right and bottom.
        if(usesScrollContainer()) {
            // pad the container by the scaled corner radius
            textContainer.setPadding(0, 0, Math.round(cornerRadius * context.getScaleRatio()), Math.round(cornerRadius * context.getScaleRatio()));
            ViewGroup.MarginLayoutParams containerParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
            containerParams.width = isInDgc? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            containerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            containerParams.topMargin = isInDgc? 0 : getScaledTop();
            containerParams.leftMargin = isInDgc? 0 : getScaledLeft();
            textContainer.setLayoutParams(containerParams);
            textContainer.offset = Math.round(cornerRadius * context.getScaleRatio());
        }

        // The base layout runs before applyTextStyle, so the rotation and translation are applied
        // last.
        super.layoutView();
        applyTextStyle();
    }

    /**
     * Returns early when there is no overlay rectangle or view.
     */
    @Override
    public void layoutOverlay()
    {
        RectF selectionRect = getOverlayRect();
        View overlayView = getOverlayView();
        if (selectionRect == null || overlayView == null)
        {
            return;
        }

        RectF correctedRect = ViewUtils.scaleRect(selectionRect, context);

        ViewGroup.MarginLayoutParams params;
        // The params class must match the container type, FrameLayout or otherwise RelativeLayout,
        // because the parent expects its own kind of layout params.
        params = context.getContainerView() instanceof FrameLayout? new FrameLayout.LayoutParams(0,0): new RelativeLayout.LayoutParams(0, 0);

        // Vertical text swaps the overlay's sides: a rect 40 wide and 120 tall gives an overlay
        // 120 wide and 40 tall.
        params.width = Math.round(isVerticalText() ? correctedRect.height() : correctedRect.width());
        params.height = Math.round(isVerticalText() ? correctedRect.width() : correctedRect.height());
        params.leftMargin = Math.round(correctedRect.left);
        params.topMargin = Math.round(correctedRect.top);

        overlayView.setLayoutParams(params);
    }

    /**
     * Always the text view, even when getDisplayView returns a container or wrapper; the pressed
     * and enabled calls act on it.
     */
    @Override
    public DisplayView getView()
    {
        return textView;
    }

    public void applyTextStyle()
    {
        PropertySet properties = getProperties();
        DocumentViewerActivity activity = commander.getDocumentViewerActivity();
        Drawable background = ViewUtils.createBackground(properties, activity);

        ViewUtils.applyStyle(activity, textView, properties, background);

        applyHorizontalGravity(properties);

        long adjustedTextDirection = getTextDirection();

        // 90 is turned into a 270-degree rotation about the top-right corner, then shifted left by
        // the width. For a width of 200, the pivot is (200, 0) and the shift is -200. The value
        // becomes 270, so the branch below is an else and does not also run.
        if (adjustedTextDirection == 90)
        {
            adjustedTextDirection = 360 - properties.getLong("TextDirection");

            View view = (View) getDisplayView();
            view.setTranslationX(textView.getActualWidth() * -1);
            view.setPivotX(textView.getActualWidth());
            view.setPivotY(0);
            view.setRotation(adjustedTextDirection);
        }
        else if (adjustedTextDirection == -90 || adjustedTextDirection == 270)
        {
            // -90 becomes 450 and 270 becomes 90, both a 90-degree rotation. It pivots at the
            // bottom-left corner and is shifted up by the height.
            adjustedTextDirection = 360 - adjustedTextDirection;
            int currentHeight = textView.getActualHeight();

            // Inside a grid cell, the scaled cell width replaces the text height as pivot and
            // shift, because the rotated text runs along the cell width.
            if (isInDgc())
            {
                if (this.cellRect != null)
                {
                    currentHeight = ViewUtils.scaleSize(this.cellRect.width(), context);
                }
            }

            // Set the y position of the text to the bottom of it's parent
            // and rotate it so it will show up correctly.
            View uiElement = (View) getDisplayView();
            uiElement.setTranslationY(currentHeight * -1);
            uiElement.setPivotX(0);
            uiElement.setPivotY(currentHeight);
            uiElement.setRotation(adjustedTextDirection);
        }

        // With overflow enabled, the line limit is set very high and a scrolling movement method
        // lets the user scroll the excess text.
        if(properties.has("TextOverflow") && properties.getBoolean("TextOverflow")) {
            textView.setMaxLines(150000);
            textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        }

        textWrap = properties.getBoolean("TextWrap");
        // Single-line mode applies only when wrapping is off and there is no wrapper.
        if (!textWrap && !isWrapped())
        {
            textView.setSingleLine(true);
        }

        // GONE also removes the view from layout, unlike INVISIBLE.
        if(hidden) {
            textView.setVisibility(View.GONE);
        }
        else {
            textView.setVisibility(View.VISIBLE);
        }

        // Runs last, after the rest of the styling, so its plain or state-list background is set
        // on the view chosen in applyBackground.
        applyBackground();
    }

    /**
     * The detector is built with this handler, which is also a double-tap listener, so
     * onSingleTapConfirmed comes only after the double-tap timeout. Tap-up clears the press at
     * once, and the tap action follows later. A second tap instead goes to the double-tap
     * callbacks, which cancel.
     */
    class GestureHandler extends GestureDetector.SimpleOnGestureListener
    {

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            Log.d(getClass().getName(), "onSingleTapUP------"
                    + RotatableTextController.this.actionToString(e.getAction()));
            RotatableTextController.forwardCancel(RotatableTextController.this, e);
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            Log.d(getClass().getName(), "onLongPress------"
                    + RotatableTextController.this.actionToString(e.getAction()));
            RotatableTextController.forwardRelease(RotatableTextController.this, e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY)
        {
            Log.d(getClass().getName(), "onScroll------"
                    + RotatableTextController.this.actionToString(e2.getAction()));
            RotatableTextController.forwardCancel(RotatableTextController.this, e2);
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY)
        {
            Log.d(getClass().getName(), "onFling------"
                    + RotatableTextController.this.actionToString(e2.getAction()));
            RotatableTextController.forwardCancel(RotatableTextController.this, e2);
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {
            Log.d(getClass().getName(), "onShowPress------"
                    + RotatableTextController.this.actionToString(e.getAction()));
            RotatableTextController.forwardPress(RotatableTextController.this, e);
        }

        @Override
        public boolean onDown(MotionEvent e)
        {
            Log.d(getClass().getName(), "onDown------"
                    + RotatableTextController.this.actionToString(e.getAction()));
            RotatableTextController.forwardPress(RotatableTextController.this, e);
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            Log.d(getClass().getName(), "onDoubleTap------"
                    + RotatableTextController.this.actionToString(e.getAction()));
            RotatableTextController.forwardCancel(RotatableTextController.this, e);
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e)
        {
            Log.d(getClass().getName(), "onDoubleTapEvent------"
                    + RotatableTextController.this.actionToString(e.getAction()));
            RotatableTextController.forwardCancel(RotatableTextController.this, e);
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            Log.d(getClass().getName(), "onSingleTapConfirmed------"
                    + RotatableTextController.this.actionToString(e.getAction()));
            RotatableTextController.forwardTap(RotatableTextController.this, e);
            return false;
        }

    }
}
