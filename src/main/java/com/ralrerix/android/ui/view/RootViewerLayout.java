/*
 * A white root container for a report viewer. It holds the controller's optional top view, a
 * scrolling content area, a 1 by 1 PerformanceEndingView and an AnimationView, and the controller
 * supplies layout params for added children. Touches go to a PinchZoomOperator only while the
 * report result supports zoom, and each down event is passed to the controller after normal
 * dispatch. Size callbacks and setOneTimeRunnableAfterLayout share sizeChangedBeforeRunnable, so a
 * deferred task runs once after a width change. onLayout compares each changed layout with the
 * previous one and the screen size to detect shifts and ask the controller to refresh.
 */
package com.ralrerix.android.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import logging.ErrorReporter;
import model.ReportResult;
import util.ViewUtils;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.RootViewerController;

public class RootViewerLayout extends SimplifiedRelativeLayout implements SubsectionHost, TouchScrollView.ScrollListener {

    
    RootViewerController rootViewerController;
    PerformanceEndingView performanceEndingView;
    
    
    PinchZoomOperator gestureHandler;
    
    /**
     * Set only to a TooltipView accepted by addGraphTooltipViewer, and cleared when that view is
     * removed.
     */
    private View graphTooltipViewerContainer;
    
    private boolean layoutEnabled = true;
    
    private AnimationView animationView;
    
    private boolean layoutPending;
    private int layoutRetryCount;
    
    
    /**
     * Scroll container for the report content. Children added through it take the controller's
     * scroll-child layout params instead of defaults.
     */
    public class RootScrollView extends TouchScrollView implements SubsectionHost {
        public RootScrollView(Context context) {
            super(context);
        }
        
        @Override
        public void addChildView(DisplayView childView) {
            ViewGroup.LayoutParams layout = rootViewerController.getScrollChildLayoutParams(childView);
            addView((View)childView, layout);
        }
        
        @Override
        public void onReset() {
            
        }
    }

    /*****************************************************************
     * Members
     *****************************************************************/
    private Runnable oneTimeRunnableAfterLayout;
    
    /**
     * Set true on any size change. When a runnable is registered afterwards, it is posted at once
     * instead of waiting for the next width change. It is cleared once a runnable is posted, and
     * by enableLayout while layout is already enabled.
     */
    private boolean sizeChangedBeforeRunnable = false;
   
    RootScrollView rootScrollView;
    

    private boolean disallowIntercept = false;
    
    /**
     * Bounds from the last changed layout pass, compared with the next one. It starts empty, so
     * the first layout never counts as a shift because its stored width is 0.
     */
    Rect contentRect = new Rect();
    
    /**
     * Screen size from construction or from the last changed layout, compared with the current
     * screen size in onLayout.
     */
    Point screenSize = new Point();
    
    /*****************************************************************
     * Constructors
     *****************************************************************/
    
    public RootViewerLayout(Context context, RootViewerController rootViewerController) {
        
        super(context);
        
        // A null controller returns before any child is created. The scroll view, the ending view
        // and the animation view stay null, and methods that check these fields then do nothing.
        if (rootViewerController == null) {
            return;
        } 
        
        this.rootViewerController = rootViewerController;
        
        // Initialize the RootViewerLayout object.
        
        setBackgroundColor(Color.WHITE);
        
        // addTopView returns early while the controller field is unset, so it must come after the
        // assignment above. The top view then becomes the earliest child.
        addTopView();
        
        
        rootScrollView = new RootScrollView(context);
        rootScrollView.setHorizontalScrollBarEnabled(true);
        rootScrollView.setVerticalScrollBarEnabled(true);
        rootScrollView.setOnScrollListener(this);
        rootScrollView.setFillViewport(true);
        rootViewerController.prepareRootScrollView();

       
        RelativeLayout.LayoutParams scrollLayout = rootViewerController.getRootScrollLayoutParams();
        
        addView(rootScrollView, scrollLayout);
        
        
        this.setContentDescription("RootViewerContainer");
        
        performanceEndingView = new PerformanceEndingView(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                1, 1);
        addView(performanceEndingView, layoutParams);
        //创建动画视图
        animationView = new AnimationView(context);
        // The animation view supplies its own width and height pair, and updateAnimationLayout
        // re-reads it the same way.
        int[] widthHeight = animationView.getAnotherSize();
        RelativeLayout.LayoutParams new_layout = new RelativeLayout.LayoutParams(widthHeight[0], widthHeight[1]);
        animationView.setLayoutParams(new_layout);
        addView(animationView);
        
        // The handler is created only if zoom is supported at construction. If support appears
        // later, the null checks on gestureHandler keep touch handling on the default path.
        if (shouldInterceptGestures()) {
            gestureHandler = new PinchZoomOperator(this);
        }
        
        FragmentActivity activity = rootViewerController.getActivity();
        // Without an activity the screen size stays 0 by 0 until the first changed layout that has
        // an activity records it.
        if (activity != null) {
            screenSize.x = ViewUtils.getScreenWidth(activity);
            screenSize.y = ViewUtils.getScreenHeight(activity);
        }
    }


        /**
             * 检查是否在可运行项前调整了大小 如果旗帜被发现，那么一旦完成布局，则立即开始运行程序
             *
             */
            private boolean isSizeChangedBeforeRunnable() {
                return sizeChangedBeforeRunnable;
            }

    /**
     * Checks the layout shift. If you detect a shift of the layout, execute the delegated task with rootviewercontroller.
     * This checks the difference of the bottom and the right side of the rect corresponding to the current layout of the view.
     * The shift counts if the difference matches the screen size change, is greater than the system bar height
     * and not more than a quarter of the screen height.
     */
    private void handleLayoutShift(
            final Activity activity,
            int referenceCurrentLayoutWidth, int referenceCurrentLayoutHeight,
            int referencePreviousLayoutWidth, int referencePreviousLayoutHeight,
            Point referencePreviousScreenSize, Point referenceCurrentScreenSize) {

        if (referenceCurrentLayoutWidth > 0
                && referenceCurrentLayoutHeight > 0
                && referencePreviousLayoutWidth > 0
                && referencePreviousLayoutHeight > 0
                && referencePreviousScreenSize != null
                && referenceCurrentScreenSize != null) {

            int layoutWidthDiff = Math.abs(referenceCurrentLayoutWidth - referencePreviousLayoutWidth);
            int layoutHeightDiff = Math.abs(referenceCurrentLayoutHeight - referencePreviousLayoutHeight);

            int screenWidthDiff = Math.abs(referencePreviousScreenSize.x - referenceCurrentScreenSize.x);
            int screenHeightDiff = Math.abs(referencePreviousScreenSize.y - referenceCurrentScreenSize.y);

            int statusBarHeight = ViewUtils.getSystemBarHeight(activity);
            int quartScreenHeight = ViewUtils.getScreenHeight(activity) / 4;

            // A shift counts only when the layout changed by exactly the screen change, along one
            // axis alone. Example: screen height goes from 2000 to 1900 and layout height from
            // 1800 to 1700, with widths unchanged, giving a 100 difference. With a bar height of
            // 80 and a quarter screen of 1900 / 4 = 475, that qualifies.
            if (layoutWidthDiff == screenWidthDiff && layoutHeightDiff == screenHeightDiff) {
                if ((layoutWidthDiff == 0  && (layoutHeightDiff > statusBarHeight) && layoutHeightDiff <= quartScreenHeight)
                        || (layoutHeightDiff == 0  && (layoutWidthDiff > statusBarHeight) && layoutWidthDiff <= quartScreenHeight)) {
                    final RootViewerController controller = getRootViewerController();
                    final FragmentActivity activityObj = controller == null ? null : controller.getActivity();
                    if (activityObj != null) {
                        // Only a DocumentViewerActivity takes the refresh, so with any other
                        // activity the shift is ignored. The refresh is handed to runAfterLayout
                        // instead of being called inside this layout pass.
                        if (activityObj instanceof DocumentViewerActivity) {
                            ((DocumentViewerActivity) activityObj).runAfterLayout(new Runnable() {
                                @Override
                                public void run() {
                                    controller.refreshLayout(null);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    public void stopAnimation() {
        if (animationView != null)
            animationView.stop();
    }


    /**
     * Re-reads the scroll params from the controller and applies them. Does nothing when
     * construction returned before creating the scroll view.
     */
    public void updateRootScrollLayout() {
        if (rootScrollView != null) {
            RelativeLayout.LayoutParams rootScrollLayout = rootViewerController.getRootScrollLayoutParams();
            updateViewLayout(rootScrollView, rootScrollLayout);
        }
    }

    @Override
    public void addChildView(DisplayView childView) {
        
        // get the layout params from the controller
        ViewGroup.LayoutParams layout = getRootViewerController().getChildLayoutParams(childView);
        
        // The overlay view is inserted at the scroll view's index, which pushes the scroll view up
        // one, so the overlay draws beneath the scroll content. Other children are appended on
        // top.
        if(rootViewerController.overlayController != null && childView == rootViewerController.overlayController.getOverlayView() ) {
            addView((View)childView, indexOfChild(rootScrollView), layout);
        } else {
            addView((View)childView, layout);
        }
    }
    

    @Override
    public void onReset() {
       
    }

    /**
     * This listener is registered only after a non-null controller was stored, so the controller
     * is present unless it is later replaced with null.
     */
    @Override
    public void onScrollStarted(TouchScrollView scrollView) {
        RootViewerController controller = getRootViewerController();
        controller.notifyScrollStarted();
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        
        // Children see the event first. The controller hears of a down event only afterwards,
        // whatever the dispatch result.
        boolean result = super.dispatchTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN && rootViewerController != null) {
            
            rootViewerController.onTouchDown(); 
        }
        return result;
    }
    
    @Override
    public void draw(Canvas canvas) {
        try {
            // A stack overflow or out-of-memory error while drawing the tree is reported instead
            // of propagated, leaving the frame partly drawn.
            super.draw(canvas);
        } catch (StackOverflowError error) {
            // Drawing can overflow the stack; catch the error and report it.
            ErrorReporter.getInstance().report(error);
        } catch (OutOfMemoryError error) {
            ErrorReporter.getInstance().report(error);
        }
    }

    @Override
    public void onScrollFinished(TouchScrollView scrollView) {
        RootViewerController controller = getRootViewerController();
        controller.notifyScrollFinished();
    }

    /**
     * 
     * Returns the Tooltip Viewer that may have been added to this
     * Relative Layout. 
     */
    public View getGraphTooltipViewerContainer() {
        return graphTooltipViewerContainer;
    }

    /*****************************************************************
     * Accessors/Mutators
     *****************************************************************/

    public Runnable getOneTimeRunnableAfterLayout() {
        return oneTimeRunnableAfterLayout;
    }

    public PerformanceEndingView getPerformanceEndingView() {
        return performanceEndingView;
    }

    public RootScrollView getRootScrollView() {
        return rootScrollView;
    }

    public RootViewerController getRootViewerController() {
        return rootViewerController;
    }

    /**
     * 
     * Add a tooltip viewer to the layout.
     */
    public void addGraphTooltipViewer(View graphTooltipViewerContainer) {
        // Views that are not a TooltipView are ignored and not recorded. Accepted ones fill the
        // whole layout and are added last, above the other children.
        if (graphTooltipViewerContainer instanceof TooltipView) {

            addView(graphTooltipViewerContainer, new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            this.graphTooltipViewerContainer = graphTooltipViewerContainer;

        }
    }

    public void addTopView (){
        if (rootViewerController == null)
            return;

        View topView = rootViewerController.getTopView();
        if (topView != null) {
            addView(topView);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Both checks are needed. Zoom support is read again on each event, while the handler
        // exists only if zoom was supported at construction.
        if (shouldInterceptGestures() && gestureHandler != null) {
            return gestureHandler.handleInterceptTouchEvent(ev);
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        FragmentActivity activity;
        if (getRootViewerController() == null) {
            activity = null;
        } else {
            activity = getRootViewerController().getActivity();
        }

        // Only changed bounds with an activity are examined. Unchanged passes keep the stored rect
        // and screen size.
        if (changed && activity != null) {

            Point currentScreenSize = new Point(ViewUtils.getScreenWidth(activity), ViewUtils.getScreenHeight(activity));

            int currentLayoutWidth = (right - left);
            int currentLayoutHeight = (bottom - top);
            int previousLayoutWidth = this.contentRect.width();
            int previousLayoutHeight = this.contentRect.height();

            if (currentLayoutWidth > 0
                    && currentLayoutHeight > 0
                    && previousLayoutWidth > 0
                    && previousLayoutHeight > 0) {

                // A shift is considered only when the origin stayed put and at least one of the
                // right or bottom edges kept its place, so the size changed along one axis.
                if ((left == this.contentRect.left)
                        && (top == this.contentRect.top)
                        && ((right == this.contentRect.right) || (bottom == this.contentRect.bottom))) {

                    // The comparison uses the screen size from the previous changed layout. Both
                    // fields are updated afterwards, so each shift is judged against the last
                    // recorded state.
                    if (!screenSize.equals(currentScreenSize)) {
                        handleLayoutShift(
                                activity,
                                currentLayoutWidth, currentLayoutHeight,
                                previousLayoutWidth, previousLayoutHeight,
                                screenSize, currentScreenSize);
                    }
                }
            }

            this.contentRect.set(left, top, right, bottom);
            this.screenSize = currentScreenSize;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        // remember that the size changed before a runnable was set
        if (isSizeChangedBeforeRunnable() == false) {
            setSizeChangedBeforeRunnable(true);
        }

        // if the width has changed
        if (w != oldw) {

            // if there is a runnable waiting for layout
            if (getOneTimeRunnableAfterLayout() != null) {

                // run it
                postDelayed(getOneTimeRunnableAfterLayout(), 20);

                // clear it
                setOneTimeRunnableAfterLayout(null);

                // stop capturing size changed
                setSizeChangedBeforeRunnable(false);
            }

            // Every width change schedules a controller size validation 20 ms later, whether or
            // not a runnable was waiting. A change in height alone schedules neither.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // validate view size to re-position menu controller, once there is one
                    RootViewerController controller = getRootViewerController();
                    if (controller != null) {
                        controller.validateViewSize();
                    }
                }
            }, 20);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (shouldInterceptGestures() && gestureHandler != null) {
            return gestureHandler.handleTouchEvent(ev);
        } else {
            return super.onTouchEvent(ev);
        }
    }

    public void updateAnimationLayout() {
        if (animationView != null) {
            int[] widthHeight = animationView.getAnotherSize();
            RelativeLayout.LayoutParams new_layout = new RelativeLayout.LayoutParams(widthHeight[0], widthHeight[1]);
            animationView.setLayoutParams(new_layout);
            animationView.requestLayout();
        }
    }
    
    public void setLayoutEnabled(boolean enabled) {
        layoutEnabled = enabled;
    }
    
    /**
     * Returns new 1 by 1 FrameLayout params whatever the child is.
     */
    public ViewGroup.LayoutParams createChildLayoutParams(DisplayView child) {
        return new FrameLayout.LayoutParams(1, 1);
    }
    
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        
        this.disallowIntercept = disallowIntercept;
    }

    /**
     * Zoom support comes from the controller's current report result. No controller or no result
     * means no gesture interception.
     */
    public boolean shouldInterceptGestures() {
        ReportResult report = rootViewerController == null ? null : rootViewerController.getReportResult();
        if (report != null) {
            return report.supportsZoom();
        }
        return false;
    }

    /**
     * Hands the runnable to the animation view's setOneTimeRunnableAfterSizeChanged. It is dropped
     * when construction stopped before creating the animation view.
     */
    public void setAnimationRunnable(Runnable runnable) {

        if (animationView != null) {
            animationView.setOneTimeRunnableAfterSizeChanged(runnable);
        }
    }

    // runnable that will run on the next layout change
    public void setOneTimeRunnableAfterLayout(Runnable runnable) {

        // Registering resets the pending flag and the retry count. Example order: a size change
        // arrives first and sets sizeChangedBeforeRunnable, then this call posts the runnable 20
        // ms later and clears the slot. If no size change came first, the runnable waits for
        // onSizeChanged with a new width.
        this.layoutPending = false;
        this.layoutRetryCount = 0;

        oneTimeRunnableAfterLayout = runnable;

        // if already received a layout change while layout disabled
        if (isSizeChangedBeforeRunnable()) {
            if (runnable != null) {
                postDelayed(runnable, 20);
                oneTimeRunnableAfterLayout = null;
            }

            // The flag is cleared even for a null runnable, so a null registration uses up an
            // earlier size change.
            setSizeChangedBeforeRunnable(false);
        }
    }

    public void setRootScrollView(RootScrollView rootScrollView) {
        this.rootScrollView = rootScrollView;
    }

    public void setRootViewerController(RootViewerController controller) {
        rootViewerController = controller;
    }

    public void setSizeChangedBeforeRunnable(boolean beforeRunnable) {
        sizeChangedBeforeRunnable = beforeRunnable;
    }

    public boolean isLayoutEnabled() {
        return layoutEnabled;
    }

    public void removeGraphTooltipViewer(View graphTooltipViewerContainer) {
        if (graphTooltipViewerContainer instanceof TooltipView) {
            removeView(graphTooltipViewerContainer);
            this.graphTooltipViewerContainer = null;
        }
    }

    public boolean isAnimationRunning() {
        return animationView == null ? false : animationView.isRunning();
    }

    /**
     * When layout is already enabled, this drops any size change remembered so far, so a runnable
     * registered afterwards waits for the next width change. When layout is disabled, it only
     * re-enables it and keeps the flag.
     */
    public void enableLayout() {

        // if already enabled
        if (isLayoutEnabled()) {
            // stop capturing size changes
            setSizeChangedBeforeRunnable(false);
        }
        // if disabled
        else {
            // ENABLE the layout
            setLayoutEnabled(true);
        }
    }

    /**
     * Needs the scroll view, which exists only when the constructor received a controller.
     */
    public void scrollToTop() {
        rootScrollView.scrollTo(0, 0);
    }

}
