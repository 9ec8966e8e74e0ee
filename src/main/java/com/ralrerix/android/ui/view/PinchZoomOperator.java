/*
 * Adds pinch and double-tap zooming to the document in a RootViewerLayout, and builds the gesture
 * detectors only if isZoomSupported returns true at construction. During a pinch, ScaleListener
 * scales and shifts the current rotation's content view as a live preview. When a pinch ends with
 * a changed factor, interaction is disabled and a captured bitmap is laid over the viewer. Once
 * that overlay is attached, AttachStateListener applies the real page scale, corrects the scroll
 * and fades the overlay out, and removing it re-enables interaction. The scaleFactor field carries
 * the pinch result between these steps. A double tap switches the page scale between the
 * rotation's maximum zoom and the minimum.
 */
package com.ralrerix.android.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import res.Ids;
import res.Layouts;
import res.Strings;
import loading.LoadingIndicator;
import report.ReportResult;
import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.DocumentController;
import com.ralrerix.android.ui.controller.DocumentRotation;
import com.ralrerix.android.ui.controller.DocumentViewController;
import com.ralrerix.android.ui.controller.RootViewerController;

public class PinchZoomOperator {
    private RootViewerLayout viewer;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private ScaleListener scaleListener;
    private DoubleTapListener gestureListener;
    /**
     * Pinch factor relative to the page scale at gesture start: onScaleBegin resets it to 1, each
     * onScale multiplies it, AttachStateListener reads it, and it is set back to 1 after the
     * corrected scroll.
     */
    private float scaleFactor = 1.0f;
    /**
     * Created on the first showLoading call and reused for later pinches.
     */
    private LoadingIndicator loadingIndicator;
    /**
     * Bitmap overlay that covers the viewer while the new scale is laid out; a new ImageView
     * replaces it on every capture.
     */
    private ImageView snapshotView;

    // when a page being zoomed, show the factor
    private LinearLayout zoomIndicator;

    public PinchZoomOperator(RootViewerLayout viewer) {
        this.viewer = viewer;
        // Without zoom support or a viewer the detectors stay null, and the touch handlers check
        // for that before using them.
        if (isZoomSupported() && viewer != null) {
            scaleListener = new ScaleListener();
            scaleDetector = new ScaleGestureDetector(viewer.getContext(), scaleListener);

            gestureListener = new DoubleTapListener();
            gestureDetector = new GestureDetector(viewer.getContext(), gestureListener);
        }
    }

    /**
     * Lets callers get the controller without their own null check on the viewer.
     */
    private RootViewerController getRootViewerController() {
        return viewer == null ? null : viewer.getRootViewerController();
    }

    /**
     * Calculate the translation for the target view
     * @param rotation
     * @param scaleFactor current scaling factor
     * @return point has x and y property which are translations
     */
    private PointF computeTranslation(DocumentRotation rotation, float scaleFactor) {
        // Returns a correction to add to the current translation, not an absolute translation; a
        // zero component means that axis needs no change.
        PointF point = new PointF(0, 0);
        View target = rotation.getContainerView();
        View scrollerView = viewer.getRootScrollView();

        if (viewer != null && target != null && target.getParent() == scrollerView) {
            Rect rect = new Rect();
            rect.top = target.getTop();
            rect.left = target.getLeft();
            rect.right = target.getRight();
            rect.bottom = target.getBottom();
            // Converts the target's frame into the viewer's coordinates so it can be compared with
            // the scroll view's edges.
            viewer.offsetDescendantRectToMyCoords(target, rect);

            int top = scrollerView.getTop();
            int left = scrollerView.getLeft();
            int right = scrollerView.getRight();
            int bottom = scrollerView.getBottom();

            // edges of the target after scaling around its pivot
            float targetLeft = target.getPivotX() * (1 - scaleFactor) + rect.left;
            // Example: rect.left 0, pivotX 100, scale 2 and no translation give targetLeft -100;
            // with width 500, targetRight is 900.
            targetLeft += target.getTranslationX();
            float targetRight = targetLeft + target.getWidth() * scaleFactor;

            float targetTop = target.getPivotY() * (1 - scaleFactor) + rect.top;
            targetTop += target.getTranslationY();
            float targetBottom = targetTop + target.getHeight() * scaleFactor;

            // A gap on the left is closed by moving the content left by the gap's size, e.g.
            // targetLeft 30 against left 0 gives x -30.
            if (targetLeft > left) {
                point.x = -(targetLeft - left);
            }
            else if (targetLeft < left && targetRight < right) {
                point.x = Math.min(left - targetLeft, right - targetRight);
            }

            // The vertical axis follows the same rules as the horizontal one.
            if (targetTop > top) {
                point.y = -(targetTop - top);
            }
            else if (targetTop < top && targetBottom < bottom) {
                point.y = Math.min(top - targetTop, bottom - targetBottom);
            }

        }
        return point;
    }

    /**
     * Reads the maximum from a string resource; values below 1 and a missing application context
     * both fall back to 2. A non-numeric resource makes Float.parseFloat throw, and that is not
     * caught here.
     */
    public static float getMaxScale() {
        MstrApplication app = MstrApplication.getInstance();
        Context context = app == null ? null : app.getAppContext();

        if (context != null) {
            String str = context.getString(Strings.pref_zoom_max);
            float max = Float.parseFloat(str);

            return max < 1 ? 2 : max;
        }
        return 2f;
    }

    public static float getMinScale() {
        return 1f;
    }

    /**
     * Drives the live preview: here the content view only gets a scale and a translation, and the
     * page scale itself changes only after the pinch ends.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        /**
         * Refreshed at each onScaleBegin; initialScale holds the rotation's maximum zoom scale, or
         * 2 when no content view is found.
         */
        private float maxScale;
        private float minScale;
        private float initialScale;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector reports a factor per event, so multiplying builds the total since
            // onScaleBegin, e.g. 1.1 then 1.2 gives 1.32.
            scaleFactor *= detector.getScaleFactor();

            RootViewerController rootViewerController = getRootViewerController();

            DocumentRotation rotation = rootViewerController != null? rootViewerController.getCurrentRotation() : null;

            View contentView = rotation != null ? (RotationContentView) rotation.getContentView() : null;

            boolean loading = false;

            float reportScale = 1;
            if (rotation != null) {
                reportScale = rotation.getPageScale();
                // This is the factor at which the page would reach the rotation's max zoom. With
                // max zoom 3 and page scale 1.5 it is 2, and the lower bound minScale /
                // reportScale is about 0.67. The loading flag is computed before clamping, so
                // pinching past the boundary shows the loading indicator while the preview stays
                // at the boundary.
                float boundaryScale = initialScale / reportScale;

                // calculate whether is loading
                loading = initialScale < maxScale && scaleFactor > boundaryScale;

                // report scale factor region [minPageScale, maxPageScale]
                scaleFactor = Math.min(scaleFactor, boundaryScale);
                // The lower clamp runs after the upper one, so the lower bound wins if the two
                // ever cross.
                scaleFactor = Math.max(scaleFactor, minScale / reportScale);
            }

            if (contentView != null) {
                // scale
                contentView.setScaleX(scaleFactor);
                contentView.setScaleY(scaleFactor);

                // move the focus point to target by adjusting translation
                PointF p = computeTranslation(rotation, scaleFactor);
                // The correction is added to the current translation, so each onScale call pulls
                // the scaled content back toward the scroll view's edges.
                contentView.setTranslationX(contentView.getTranslationX() + p.x);
                contentView.setTranslationY(contentView.getTranslationY() + p.y);

                Log.d("PinchZoom", "onScale, scaleFactor: " + scaleFactor + ", transX: " + contentView.getTranslationX()
                        + ", transY: " + contentView.getTranslationY());
            }

            if (loading) {
                // loading can only be true when a rotation was found, and a rotation implies a
                // non-null controller.
                showLoading(rootViewerController.getActivity());
            }
            else {
                hideLoading();
            }

            // Shows the resulting page scale, e.g. factor 2 at page scale 1.5 shows 300%.
            showZoomIndicator(scaleFactor * reportScale);

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // This default applies when no content view is found; in that case the method returns
            // false and the detector does not continue the gesture.
            initialScale = 2;
            maxScale = getMaxScale();
            minScale = getMinScale();
            // Each pinch starts from the current page scale, so the factor restarts at 1.
            scaleFactor = 1;
            float pivotX;
            float pivotY;
            View contentView;

            RootViewerController rootViewerController = getRootViewerController();

            if (viewer != null) {

                DocumentRotation rotation = rootViewerController != null? rootViewerController.getCurrentRotation() : null;

                contentView = rotation != null ? (RotationContentView) rotation.getContentView() : null;
                if (contentView != null && rotation != null) {
                    initialScale = rotation.getMaxZoomScale();

                    // set focus x, y to contentView
                    pivotX = detector.getFocusX();
                    pivotY = detector.getFocusY();
                    Rect contentRect = new Rect(0, 0, contentView.getWidth(), contentView.getHeight());
                    viewer.offsetDescendantRectToMyCoords(contentView, contentRect);
                    // Subtracting the content view's offset inside the viewer turns the focus
                    // point into the content view's own coordinates, so the preview scales around
                    // the fingers.
                    contentView.setPivotX(pivotX - contentRect.left);
                    contentView.setPivotY(pivotY - contentRect.top);
                    Log.d("PinchZoom", "onScaleBegin, focusX: " + pivotX + ", focusY: " + pivotY
                            + ", rect: " + contentRect.toShortString());

                    return true;
                }
            }

            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            RootViewerController rootViewerController = getRootViewerController();
            RootViewerLayout.RootScrollView scrollView = viewer == null ? null : viewer.getRootScrollView();

            DocumentRotation rotation = rootViewerController != null? rootViewerController.getCurrentRotation() : null;

            // A pinch that ends at factor 1 changes nothing, so no snapshot is taken; the activity
            // is cast to DocumentViewerActivity for the interaction calls.
            if (scrollView != null && rotation != null && scaleFactor != 1 &&
                    rootViewerController.getActivity() != null) {
                // capture snapshot and wait for query the data
                DocumentController.disableInteraction((DocumentViewerActivity) rootViewerController.getActivity(),
                        DocumentController.DisableType.EnumDisableTypeNone);

                // Interaction stays disabled until the snapshot view detaches or the capture
                // returns no bitmap.
                captureSnapshot(scaleFactor, scaleFactor);
            }

            // Both calls run at the end of every pinch, including those that took no snapshot.
            removeZoomIndicator();
            hideLoading();
        }
    }

    // handle double tap and position to center of screen

    private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            RootViewerController rootViewerController = getRootViewerController();
            DocumentRotation rotation = rootViewerController != null? rootViewerController.getCurrentRotation() : null;
            // The target scale is the rotation's max zoom, or 2 when there is no rotation.
            float expectedScale = rotation != null ? rotation.getMaxZoomScale() : 2;
            RootViewerLayout.RootScrollView scrollView = viewer == null ? null : viewer.getRootScrollView();

            float minScale = getMinScale();

            if (rootViewerController != null && scrollView != null && rotation != null) {

                // Comparing whole percentages as ints avoids exact float equality: a page scale of
                // 2.0 and a max zoom of 2.0 both give 200, so that tap zooms back out to the
                // minimum.
                int scale = (int)(rotation.getPageScale() * 100);

                if (scale >= (int)(expectedScale * 100)) {
                    expectedScale = minScale;
                }

                View contentView = rotation.getContainerView();

                Rect contentRect = new Rect(0, 0, contentView.getWidth(), contentView.getHeight());
                viewer.offsetDescendantRectToMyCoords(contentView, contentRect);

                // calculate the center point
                float scrollX = scrollView.getScrollX();
                // This scroll keeps the tapped point under the finger. A tap 300 px into the
                // content at scroll 0, going from 100% to 200%, gives 0 + 300 * (200 / 100 - 1) =
                // 300. expectedScale * 100 is a float, so the division is not integer division.
                float endX = scrollX + (e.getX() - contentRect.left) * (expectedScale * 100/ scale - 1);

                float scrollY = scrollView.getScrollY();
                float endY = scrollY + (e.getY() - contentRect.top) * (expectedScale * 100/ scale - 1);

                // The ratio from before the change is passed with the new ratio to
                // onScaleRatioChanged after relayout.
                float originalScale = rotation.getScaleRatio();

                rotation.setPageScale(expectedScale);

                rootViewerController.setAnimated(false);

                // The relayout comes before the scroll, and the scroll is posted to the viewer's
                // queue so it runs after this handler returns.
                rootViewerController.relayout();

                rootViewerController.onScaleRatioChanged(originalScale, rotation.getScaleRatio());

                Log.d("PinchZoom", "RootViewerContainer onDoubleTapped");

                viewer.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo((int) endX, (int) endY);
                    }
                });

                return true;


            }
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // Returning false leaves the down, move and up events within a double tap to other
            // handling.
            return false;
        }
    }

    // this method tell whether report supports zooming for the page
    public boolean isZoomSupported() {

        RootViewerController rootViewerController = getRootViewerController();

        ReportResult reportResult = rootViewerController != null ? rootViewerController.getReportResult() : null;

        if (reportResult != null) {
            reportResult.getPageInfo();
        }

        // zooming is currently always disabled
        return false;
    }

    public boolean handleInterceptTouchEvent(MotionEvent ev) {
        // Masks off the pointer index so multi-pointer actions are logged as plain action codes.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;

        int pointerCount = ev.getPointerCount();

        Log.d("ZoomTouch", "PinchZoomOperator onInterceptTouchEvent begin, pointer count: " + pointerCount
        + ", action: " + action);

        if (isZoomSupported()) {
             // consume others
            if (ev.getPointerCount() > 1) {
                Log.d("ZoomTouch", "PinchZoomOperator onInterceptTouchEvent, pointer count: " + pointerCount
                        + ", action: " + action + ", return true");
                return true;
            }

            // A single-pointer event is intercepted only when the gesture detector reports a
            // handled double tap; otherwise the children keep it.
            boolean isDoubleTap = gestureDetector != null ? gestureDetector.onTouchEvent(ev) : false;

            Log.d("ZoomTouch", "PinchZoomOperator onInterceptTouchEvent, test double tap pointer count: " + pointerCount
                    + ", action: " + action + ", return " + isDoubleTap);

            return isDoubleTap;
        }
        return false;
    }

    public boolean handleTouchEvent(MotionEvent ev) {

        if (isZoomSupported() && scaleDetector != null && gestureDetector != null) {
            // The double-tap detector sees each event first, and the scale detector gets the event
            // only when the double-tap detector did not consume it.
            boolean handle = gestureDetector.onTouchEvent(ev);

            if (!handle) {
                handle = scaleDetector.onTouchEvent(ev);
            }

            Log.d("ZoomTouch", "PinchZoomFactor onTouchEvent,  action: " + (ev.getAction() & MotionEvent.ACTION_MASK)
            + ", return " + true);
            return handle;
        }

        return false;
    }

    /**
     * Applies the pinch scale to the document once the snapshot image view is attached.
     */
    private class AttachStateListener implements View.OnAttachStateChangeListener {
        @Override
        public void onViewAttachedToWindow(View v) {

            RootViewerController rootViewerController = getRootViewerController();

            RootViewerLayout viewer = PinchZoomOperator.this.viewer;

            RootViewerLayout.RootScrollView scrollView = viewer == null ? null : PinchZoomOperator.this.viewer.getRootScrollView();

            DocumentRotation rotation = rootViewerController != null? rootViewerController.getCurrentRotation() : null;
            View view = rotation != null ? (RotationContentView) rotation.getContentView() : null;

            // Needs the content view, the scroll view and the controller together.
            if (view != null && scrollView != null && rootViewerController != null) {
                /* scroll position that keeps the zoomed area in place once the new scale is applied;
                 * the snapshot view is only faded out, its scale is left unchanged
                 */

                final int scrollerViewCorrectWidth =  scrollView.getScrollX() +
                        (int) (view.getPivotX() * (scaleFactor - 1) - view.getTranslationX());
                // Both offsets are read before the transforms are reset below. Scaling about the
                // pivot moves the content origin by -pivot * (factor - 1) plus the translation, so
                // scrolling by the opposite amount keeps the same content in view: pivotX 200,
                // factor 1.5 and translationX -20 give scrollX + 120.
                final int scrollerViewCorrectHeight = scrollView.getScrollY() +
                        (int) (view.getPivotY() * (scaleFactor - 1) - view.getTranslationY());

                // when start animation, we must set the scale to 1 and translat to zero
                view.setScaleX(1);
                // The transforms are cleared so the relayout at the new page scale is not scaled a
                // second time by the preview.
                view.setScaleY(1);
                view.setTranslationX(0);
                view.setTranslationY(0);

                float originalScale = rotation.getScaleRatio();

                // The preview factor becomes part of the page scale, e.g. page scale 1.5 and
                // factor 1.5 give 2.25.
                float newScale = rotation.getPageScale() * scaleFactor;

                rotation.setPageScale(newScale);

                rootViewerController.setAnimated(false);

                rootViewerController.relayout();

                rootViewerController.onScaleRatioChanged(originalScale, rotation.getScaleRatio());

                // scroll after a short delay, then fade out the snapshot
                PinchZoomOperator.this.viewer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The scroll and fade run 200 ms after relayout is requested; the offsets
                        // were stored in final locals beforehand, and scaleFactor is reset only
                        // here.
                        scrollView.scrollTo(scrollerViewCorrectWidth, scrollerViewCorrectHeight);
                        scaleFactor = 1;
                        // fade out the snapshot
                        AnimatorSet animatorSet = new AnimatorSet();
                        ObjectAnimator animFadeOut = ObjectAnimator.ofFloat(snapshotView, "alpha", 1f, 0f);

                        animatorSet.setDuration(250);

                        animatorSet.play(animFadeOut);
                        animatorSet.addListener(new PinchZoomOperator.NoOpAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Removing the snapshot detaches it, which calls
                                // onViewDetachedFromWindow and re-enables interaction.
                                removeSnapshot();
                                snapshotView.setAlpha(1);
                                Log.d("PinchZoom", "onScaleEnd, fade out animation end ");
                            }
                        });
                        animatorSet.start();

                        Log.d("PinchZoom", "onScaleEnd, fade out animation start ");

                    }
                }, 200);
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            DocumentViewController rootViewerController = getRootViewerController();

            // allow click on the last screen
            if (rootViewerController != null && rootViewerController.getActivity() != null) {
                DocumentController.enableInteraction((DocumentViewerActivity) rootViewerController.getActivity());
            }
        }
    }

    /**
     * Empty AnimatorListener, so callers override only the callbacks they need, as the fade-out
     * does with onAnimationEnd.
     */
    public static class NoOpAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    /**
     * Asks the activity for a bitmap and passes the pinch factor for both of its scale arguments.
     * The result arrives in the callback, which either lays the bitmap over the viewer or
     * re-enables interaction.
     */
    private void captureSnapshot(float scaleFactor, float scale) {

        if (viewer != null) {
            RootViewerController rootViewerController = getRootViewerController();

            if (rootViewerController != null) {

                if (rootViewerController.getActivity() != null) {
                    ((DocumentViewerActivity)rootViewerController.getActivity()).captureBitmaps(new DocumentViewerActivity.BitmapCallback() {
                        @Override
                        public void onBitmapCaptured(Bitmap bitmap) {
                            // With no bitmap there is no snapshot view to detach later, so
                            // interaction is re-enabled in the else branch instead.
                            if (bitmap != null) {
                                snapshotView = new ImageView(viewer.getContext());
                                snapshotView.setImageBitmap(bitmap);

                                // this listener let items translate to target place and then show new data
                                snapshotView.addOnAttachStateChangeListener(new PinchZoomOperator.AttachStateListener());

                                // Adding the view attaches it, and the attach listener then
                                // applies the new scale underneath it.
                                viewer.addView(snapshotView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            }
                            else {
                                // enable interaction
                                DocumentController.enableInteraction((DocumentViewerActivity) rootViewerController.getActivity());
                            }

                        }
                    }, scaleFactor, scale);

                }
            }

        }

    }

    private void showLoading(Context context) {
        if (loadingIndicator == null) {
            // Created with the context from the first call; later calls ignore their context and
            // reuse this indicator.
            loadingIndicator = LoadingIndicator.create(context, Strings.loadingString, 0);
        }

        loadingIndicator.show();
    }

    private void hideLoading() {
        // Does nothing if no indicator was ever created.
        if (loadingIndicator != null) {
            loadingIndicator.hide();
        }
    }

    private void showZoomIndicator(float scaleFactor) {
        DocumentViewController rootViewerController = getRootViewerController();

        FragmentActivity activity = rootViewerController == null? null : rootViewerController.getActivity();
        if (viewer == null || activity == null) {
            return;
        }

        if (zoomIndicator == null) {
            // Inflated once and kept, so repeated onScale calls only update its text.
            zoomIndicator = (LinearLayout)activity.getLayoutInflater().inflate(
                    Layouts.zoom_indicator, null);
        }

        // Rounds to the nearest percent: 1.496 gives 150.1, which truncates to 150.
        int scale = (int) (scaleFactor * 100 + 0.5);

        // 99 and 201 are shown as 100 and 200; e.g. a factor of 0.994 rounds to 99 and displays
        // 100%.
        if (scale == 99) {
            scale = 100;
        }

        else if (scale == 201) {
            scale = 200;
        }

        View indicator = zoomIndicator;

        TextView scaleLabel = indicator != null? (TextView) indicator.findViewById(Ids.zoomValue) : null;

        if (scaleLabel != null) {
            Object[] formatArg = { String.valueOf(scale) + "%" };
            scaleLabel.setText(String.format(activity.getString(Strings.imageScale), formatArg));
        }

        indicator = zoomIndicator;
        // The indicator is added to the viewer only when it has no parent, so onScale can call
        // this on every event.
        if (indicator != null && indicator.getParent() == null) {
            viewer.addView(zoomIndicator, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void removeZoomIndicator() {
        View indicator = zoomIndicator;
        // Removes the indicator from whatever parent holds it; a second call does nothing.
        if (indicator != null && indicator.getParent() != null) {
            ((ViewGroup)zoomIndicator.getParent()).removeView(zoomIndicator);
        }
    }

    private void removeSnapshot() {
        View snapshot = snapshotView;
        // Acts only while the snapshot is attached; removing it runs onViewDetachedFromWindow
        // through the attach listener.
        if (snapshot != null && snapshot.getParent() != null) {
            ((ViewGroup) snapshotView.getParent()).removeView(snapshotView);

            BitmapDrawable drawable = (BitmapDrawable) snapshotView.getDrawable();
            if (drawable != null && drawable.getBitmap() != null) {
                // The bitmap is recycled after the view is removed, and the image is then cleared
                // so the view keeps no reference to the recycled bitmap.
                drawable.getBitmap().recycle();
            }

            snapshotView.setImageBitmap(null);
        }
    }
}
