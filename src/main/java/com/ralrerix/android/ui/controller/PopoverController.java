/*
 * Positions, shows, animates and dismisses a PopoverView next to an anchor rectangle inside a
 * container view group. A show call stores the anchor, fills in the activity and container if they
 * are missing, and then calls resolveTip. resolveTip measures the popover, picks a tip direction
 * from the allowed mask bits and the preference masks, computes the popover rect and the anchor
 * point inside it, and hands these to the view. The shown flag becomes true only when the view's
 * completion runnable runs. Non-default modes skip tip selection; animateTransition, called with
 * show true, first places them on screen with layoutPopover and then runs a popup, flip or slide
 * animator set. The fields shown, presenting, the container size and the fitted size are state
 * shared by resize, dismiss and the listener callbacks, so resize relays out a non-embedded
 * popover only after a show has completed.
 */
package com.ralrerix.android.ui.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.res.ResourceIds;
import model.InfoWindowFormat.InfoWindowPosition;
import com.ralrerix.android.ui.view.PopoverView;
import util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one popover at a time. A new show on a shown controller first hides the old popover
 * without notifying the listener. Every hide drops the view reference, so the next show builds a
 * fresh PopoverView.
 */
public class PopoverController {

    /**
     * Duration in milliseconds of every animator built here; animationDuration starts at this
     * value and no method in this class changes it.
     */
    private static final long DEFAULT_ANIMATE_MILLIS = 300L;

    /**
     * Picks how the popover is placed and animated. Default uses tip-based placement next to the
     * anchor and gets no animator in animateTransition. Popup and FlipUp are centered on screen by
     * layoutPopover. Slide is pinned to the screen edge named by position.
     */
    public enum PopupMode {
        EnumPopupModeTypeDefault(1),
        EnumPopupModeTypeFlipUp(2),
        EnumPopupModeTypePopup(3),
        EnumPopupModeTypeSlide(4),
        ;

        private int value;
        private PopupMode(int value) {
            this.value = value;
        }
        /**
         * Linear search by numeric value; it returns null when no constant has that value, for
         * example fromValue(0) or fromValue(5).
         */
        public static PopupMode fromValue(int value) {
            PopupMode[] poppups = PopupMode.values();
            for (int i=0; poppups != null && i<poppups.length; i++) {
                if (poppups[i].getValue() == value) {
                    return poppups[i];
                }
            }
            return null;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Direction the pointer points from the popover toward the anchor. Up puts the popover below
     * the anchor, Down above it, Left to its right and Right to its left, as fitsWithTip and
     * computePopoverRect compute.
     */
    public enum AnchorTip {
        EnumAnchorTipPointingNone(0),
        EnumAnchorTipPointingUp(1),
        EnumAnchorTipPointingDown(2),
        EnumAnchorTipPointingLeft(3),
        EnumAnchorTipPointingRight(4),
        ;
        private int value;
        private AnchorTip(int value) {
            this.value = value;
        }
    }
    
    /**
     * onPopoverResized comes from fitInside whenever the popover overflows the container, and
     * carries the shrunk container rect. onPopoverDismissed comes from hideInternal only when it
     * is asked to notify, which dismiss and dismissIfCancelable do and hide and show do not.
     */
    public interface PopoverListener {
        void onPopoverResized(Rect rect, PopoverController pc);
        void onPopoverDismissed(PopoverController pc);
    }
    
    /**
     * Listener whose callbacks are empty, for callers that must supply a listener but need no
     * events.
     */
    public static class NoOpPopoverListener implements PopoverListener {

        @Override
        public void onPopoverResized(Rect rect, PopoverController pc) {}

        @Override
        public void onPopoverDismissed(PopoverController pc) {}
        
    }
    
    /**
     * Current view; it is null before the first show or initPopover, and again after every
     * hideInternal.
     */
    private PopoverView popover;
    private DocumentContext delegate;
    
    /**
     * Set only in the show completion runnable and cleared by hideInternal; dismiss,
     * dismissIfCancelable and a non-embedded resize act only while it is true.
     */
    private boolean shown;
    /**
     * Changed only through setVisible; nothing on the show or hide path touches it.
     */
    private boolean visible;
    private String tag;
    private PopoverListener listener;
    private boolean pending;
    /**
     * ViewGroup that the popover is shown in and measured against. If it is unset when show runs,
     * it is looked up as the main container under the activity's content view.
     */
    private ViewGroup container;
    private PopupMode mode = PopupMode.EnumPopupModeTypeDefault;
    /**
     * position matters only in Slide mode, where layoutPopover and createSlideAnimation use it to
     * choose the screen edge.
     */
    private InfoWindowPosition position = InfoWindowPosition.EnumRWInfoWindowPositionRight;
    private long animationDuration = DEFAULT_ANIMATE_MILLIS;
    
    /**
     * Size returned by getContainerRect. fitInside subtracts overflow from it for the resize
     * callback, and resize replaces it.
     */
    private int containerWidth;
    private int containerHeight;
    
    /**
     * Last fitted size. It is -1 until resolveTip copies the container size in, and fitInside
     * shrinks it when the popover overflows.
     */
    private int fittedWidth = -1;
    private int fittedHeight = -1;
    
    /**
     * Anchor rect in anchorView's own coordinates. getVisibleAnchorRect translates it into
     * container coordinates, and createPopupAnimation translates it into the animated view's
     * coordinates.
     */
    private Rect anchorRect;
    private View anchorView;
    private int anchorWidth;
    /**
     * Screen position used when tipMask is 0 in Default mode, and as the free coordinate in Slide
     * mode, so it must be set before either path runs.
     */
    private Rect anchorBounds;
    /**
     * Bit set of allowed tip directions, decoded by tipDirectionsFromMask; 0 means the popover is
     * placed without a tip.
     */
    private int tipMask;
    private boolean cancelable;
    private boolean embedded;
    /**
     * When set together with a positive contentWidth or contentHeight, the slide-in reveals only
     * that much of the popover plus the tip extent.
     */
    private boolean contentSized = false;
    private int contentWidth = 0;
    private int contentHeight = 0;
    /**
     * Ordered preference masks: each direction they name that tipMask also allows is tried first,
     * in list order.
     */
    private ArrayList<Integer> tipMasks;
    
    private List<View> extraViews;
    private View rootView;
    private Activity activity;
    /**
     * True from the start of showPopover until its completion runnable, so that layoutPopover can
     * place the view while it is still appearing.
     */
    private boolean presenting;
    
    /**
     * w and h seed the container size used by getContainerRect and resolveTip. activity may be
     * null here; show then takes it from the anchor's context.
     */
    public PopoverController(Activity activity, View rootView, int w, int h) {
        this.rootView = rootView;
        this.containerWidth = w;
        this.containerHeight = h;
        this.activity = activity;
    }
    
    /**
     * Tests whether a popover of the given size plus tip length fits on the side of anchor rectA
     * that tipDir implies, inside rectB, which is treated as starting at 0,0. The cross axis must
     * fit whole first, then the main axis must stay in bounds. Example with a tip length of 20:
     * anchor bottom 500, height 300, container height 900 and an Up tip give 500 + 320 - 900 < 0,
     * so it fits; with anchor bottom 600 the result is 20 and it does not.
     */
    private boolean fitsWithTip(
            AnchorTip tipDir,
            int width,
            int height,
            Rect rectA,
            Rect rectB) {
        int popWidth = width;
        int popHeight = height;
        boolean fit = false;
        // A sideways tip adds to the width, so only the height has to fit the container on the
        // cross axis; the vertical case mirrors this.
        if (tipDir == AnchorTip.EnumAnchorTipPointingLeft || tipDir == AnchorTip.EnumAnchorTipPointingRight) {
            popWidth += PopoverView.getTipLength(tipDir);
            // Can we fit on this side?
            if (popHeight <= rectB.height()) fit = true;
        } else {
            popHeight += PopoverView.getTipLength(tipDir);
            // Can we fit on this side?
            if (popWidth <= rectB.width()) fit = true;
        }
        
        // If we can potentially fit, check the position on this side
        if (fit) {
            int space;
            // Up and Left place the popover after the anchor and need its far edge inside the
            // container. Down and Right place it before the anchor and need its near edge at or
            // past 0. None keeps the cross-axis result.
            switch (tipDir) {
            case EnumAnchorTipPointingUp:
                space = rectA.bottom + popHeight - rectB.height();
                if (space > 0) fit = false;
                break;
            case EnumAnchorTipPointingDown:
                space = rectA.top - popHeight;
                if (space < 0) fit = false;
                break;
            case EnumAnchorTipPointingLeft:
                space = rectA.right + popWidth - rectB.width();
                if (space > 0) fit = false;
                break;
            case EnumAnchorTipPointingRight:
                space = rectA.left - popWidth;
                if (space < 0) fit = false;
                break;
                default:
            }
        }
        return fit;
        
    }
    
    /**
     * Sets the popover's RelativeLayout margins for the non-default modes and requests layout. It
     * does nothing when embedded, when there is no view or it has no layout params, or while the
     * popover is neither shown nor presenting.
     */
    private void layoutPopover() {
        if (isEmbedded()) return;
        
        if ((shown || presenting) && getPopover() != null && getPopover().getLayoutParams() != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getPopover().getLayoutParams();
            PopupMode pm = getMode();
            // The screen size, not the container size, is the frame for these margins.
            int cw = ViewUtils.getScreenWidth(getActivity());
            int ch = ViewUtils.getScreenHeight(getActivity(), true);
            if (pm != PopupMode.EnumPopupModeTypeDefault) {
                if (pm == PopupMode.EnumPopupModeTypePopup) {
                    // Centered: a 1080 wide screen and a 400 wide popover give a left margin of
                    // 340.
                    params.leftMargin = (cw - params.width)/2;
                    params.topMargin = (ch - params.height)/2;
                } else if (pm == PopupMode.EnumPopupModeTypeFlipUp) {
                    params.leftMargin = (cw - params.width)/2;
                    params.topMargin = (ch - params.height)/2;
                } else if (pm == PopupMode.EnumPopupModeTypeSlide) {
                    // These are the largest margins that keep the popover fully on screen. The
                    // edge named by position gets that margin or 0, and the other axis follows
                    // anchorBounds but is clamped: a 1080 screen, a 400 width and an
                    // anchorBounds.left of 900 give a leftMargin of 680 for Top or Bottom.
                    int maxWidth = cw - params.width;
                    int maxHeight = ch - params.height;
                    switch (getPosition()) {
                    case EnumRWInfoWindowPositionBottom:
                        params.leftMargin = Math.min(anchorBounds.left, maxWidth);
                        params.topMargin = maxHeight;
                        break;
                    case EnumRWInfoWindowPositionLeft:
                        params.leftMargin = 0;
                        params.topMargin = Math.min(anchorBounds.top, maxHeight);
                        break;
                    case EnumRWInfoWindowPositionRight:
                        params.leftMargin = maxWidth;
                        params.topMargin = Math.min(anchorBounds.top, maxHeight);
                        break;
                    case EnumRWInfoWindowPositionTop:
                        params.leftMargin = Math.min(anchorBounds.left, maxWidth);
                        params.topMargin = 0;
                        break;
                    }
                }
                
            }
            // Gravity TOP and the layout request apply in every mode, Default included, whose
            // margins are left unchanged.
            getPopover().getBackgroundContainerView().setGravity(Gravity.TOP);
            getPopover().requestLayout();
        }
        
    }

    /**
     * Places the popover rect around anchorPoint for the chosen tip. It shifts the rect along the
     * tip's cross axis to stay in the container, but never so far that the anchor leaves the tip
     * edge margin, and then clips the result with fitInside. Sizes without the tip center the
     * popover; sizes with the tip set the final rect.
     */
    private void computePopoverRect(
            Point anchorPoint,
            AnchorTip tipDirection,
            Rect container,
            Rect rect) {
        
        int popoverWidthWithTip = popover.getPopoverWidth();
        int popoverHeightWithTip = popover.getPopoverHeight();
        int popWidth = popover.getPopoverWidthExcludingTip();
        int popHeight = popover.getInfoWinHeightExcludingTip();
        
        if (tipDirection == AnchorTip.EnumAnchorTipPointingUp || tipDirection == AnchorTip.EnumAnchorTipPointingDown) {
            int x = anchorPoint.x;
            
            // Centers the popover horizontally on the anchor. Example: x 950, width 400 and
            // container right 1000 give left 750 and right 1150. The overflow of 150 is less than
            // 200 minus the edge margin for any margin up to 50, so left moves to 600.
            int left = x - popWidth / 2;
            int right = x + popWidth / 2;
            boolean constrain = false;
            
            if (right > container.right) {
                int widthRequired = right - container.right;
                int widthAvailable = right - x - PopoverView.getTipEdgeMargin(4);
                left -= Math.min(widthRequired, widthAvailable);
                constrain = true;
            }
            
            // The left overflow is corrected only when no right shift was made, so after a right
            // shift an overflowing left edge is clipped by fitInside instead.
            if (left < container.left && !constrain) {
                int widthRequired = container.left - left;
                int widthAvailable = x - left - PopoverView.getTipEdgeMargin(8);
                int diff = Math.min(widthRequired, widthAvailable);
                left += diff;
            }
            int top;
            // With an Up tip the popover sits below the anchor, overlapping it by the tip inset.
            // With a Down tip it sits above, its body plus tip ending at the anchor's top.
            if (tipDirection == AnchorTip.EnumAnchorTipPointingUp) {
                top = anchorPoint.y - PopoverView.getTipInset(tipDirection);
            } else {
                top = anchorPoint.y - popHeight - PopoverView.getTipLength(tipDirection);
            }
            rect.top = top;
            rect.bottom = top + popoverHeightWithTip;
            
            rect.left = left;
            rect.right = left + popoverWidthWithTip;
            
        } else if (tipDirection == AnchorTip.EnumAnchorTipPointingLeft || tipDirection == AnchorTip.EnumAnchorTipPointingRight) {
            int y = anchorPoint.y;
            int top = y - popHeight / 2;
            int bottom = y + popHeight / 2;
            
            // Vertical shifts move both ends together. The downward shift is capped so the anchor
            // stays at least the edge margin below the popover's top.
            if (top < container.top) {
                int heightRequired = container.top - top;
                int heightAvailable = y - top - PopoverView.getTipEdgeMargin(2);
                int diff = Math.min(heightRequired, heightAvailable);
                bottom += diff;
                top += diff;
            }
            // The upward shift is capped by the space still above the popover, and by keeping the
            // anchor at least the edge margin above the bottom.
            if (bottom > container.bottom) {
                int heightRequired = bottom - container.bottom;
                int heightAvailable = top - container.top;
                int heightAvailableY = bottom - anchorPoint.y - PopoverView.getTipEdgeMargin(1);
                int diff = Math.min(heightRequired, Math.min(heightAvailable, heightAvailableY));
                bottom -= diff;
                top -= diff;
            }
            
            // When PopoverView flags the distance from the popover top to the anchor, the top is
            // reset to a fixed distance above the anchor, overriding the shifts above.
            if (PopoverView.needsFallbackTipToTop(y - top)) {
                int topTipDist = PopoverView.getFallbackTipToTopDistance();
                top = y - topTipDist;
            }
            
            int left;
            // With a Left tip the popover sits to the anchor's right, starting at the tip inset.
            // With a Right tip it sits to the left, its body plus tip ending at the anchor.
            if (tipDirection == AnchorTip.EnumAnchorTipPointingLeft) {
                left = anchorPoint.x - PopoverView.getTipInset(tipDirection);
            } else {
                left = anchorPoint.x - popWidth - PopoverView.getTipLength(tipDirection);
            }
            rect.left = left;
            rect.right = left + popoverWidthWithTip;
            
            rect.top = top;
            rect.bottom = top + popoverHeightWithTip;
            
        }
        // This final clipping may shrink the rect and fire onPopoverResized.
        fitInside(container, rect, tipDirection);
    }
    
    /**
     * Computes the popover rect in container coordinates and the anchor point relative to that
     * rect, and returns the tip. The popover is measured first because every size read afterwards
     * comes from that measurement. The fitted size is reset to the full container size, so only
     * this pass's fitInside can shrink it.
     */
    private AnchorTip resolveTip(ViewGroup container, Rect rect, Point anchorPoint) {
        fittedWidth = containerWidth;
        fittedHeight = containerHeight;
        
        // Set initial rect in-container dimensions
        popover.measurePopover();
        rect.set(0, 0, popover.getPopoverWidth(), popover.getPopoverHeight());
        AnchorTip tip = AnchorTip.EnumAnchorTipPointingNone;
        Rect visibleAnchorRect = getVisibleAnchorRect(container);
        
        Rect containerRect = new Rect(0, 0, container.getWidth(), container.getHeight());
        if (mode == PopupMode.EnumPopupModeTypeDefault) {
            // With no tip bits, the popover is placed at the top-left of anchorBounds and slid
            // back onto the screen without resizing; anchorPoint stays 0,0 and the tip stays None.
            if (tipMask == 0) {
                rect.offsetTo(anchorBounds.left, anchorBounds.top);
                constrainToScreen(containerRect, rect);
            } else {
                int numTips = 4;
                // tipList gathers, in tipMasks order, each preferred direction that tipMask also
                // allows; duplicates across masks are kept. Example: tipMask 5 and tipMasks [8, 1]
                // give requested [Left, Up] and preferred [Up].
                ArrayList<AnchorTip> tipList = new ArrayList<AnchorTip>(numTips);
                
                ArrayList<AnchorTip> requestedTips = tipDirectionsFromMask(tipMask);
                if (tipMasks != null && tipMasks.size() >= 1) {
                    for (Integer mask : tipMasks) {
                        ArrayList<AnchorTip> extraTips = tipDirectionsFromMask(mask);
                        for (AnchorTip tipDir : extraTips) {
                            if (requestedTips.contains(tipDir)) {
                                tipList.add(tipDir);
                            }
                        }
                    }
                }
                
                // Preferred directions are tried first, and the full requested set is the
                // fallback.
                tip = chooseTipDirection(tipList, requestedTips, 
                        popover.getPopoverWidthExcludingTip(), popover.getInfoWinHeightExcludingTip(), visibleAnchorRect, containerRect);
                popover.setTipDirection(tip);
                
                // Get an anchor point.
                placeAnchorPoint(tip, rect, anchorPoint, visibleAnchorRect, containerRect);
                
            }
        } else {
            // Non-default modes get no tip and no anchor point: the measured rect at 0,0 is only
            // clipped, and layoutPopover decides the on-screen position.
            fitInside(containerRect, rect, tip);
        }
        
        return tip;
    }
    
    /**
     * Puts the anchor point at the center of the anchor edge that faces the popover, builds the
     * popover rect from it, then converts the point to coordinates relative to the rect's top-left
     * corner, which is what the view receives. For None no case applies, so the point keeps the
     * caller's values.
     */
    private void placeAnchorPoint(
            AnchorTip tip,
            Rect rect,
            Point anchorPoint,
            Rect anchorRect,
            Rect containerRect) {
        
        switch (tip) {
        case EnumAnchorTipPointingDown:
            anchorPoint.x = anchorRect.centerX();
            anchorPoint.y = anchorRect.top;
            break;
        case EnumAnchorTipPointingLeft:
            anchorPoint.x = anchorRect.right;
            anchorPoint.y = anchorRect.centerY();
            break;
        case EnumAnchorTipPointingRight:
            anchorPoint.x = anchorRect.left;
            anchorPoint.y = anchorRect.centerY();
            break;
        case EnumAnchorTipPointingUp:
            anchorPoint.x = anchorRect.centerX();
            anchorPoint.y = anchorRect.bottom;
            break;
        }
        
        computePopoverRect(anchorPoint, tip, containerRect, rect);
        
        // Example: with an Up tip, anchor point 500,300 and a rect starting at 300,290 give 200,10
        // relative to the popover.
        anchorPoint.x -= rect.left;
        anchorPoint.y -= rect.top;
        
    }

    /**
     * Picks a tip in three passes. First comes the first preferred direction that fits. Next comes
     * the first requested direction that fits, in a priority order led by the axis of the first
     * preferred tip. If none fits, it takes the requested direction with the most room beside the
     * anchor, and only this last pass can return a direction that does not fit.
     */
    private AnchorTip chooseTipDirection(
            ArrayList<AnchorTip> preservedTips,
            ArrayList<AnchorTip> tipList,
            int width,
            int height,
            Rect anchorR,
            Rect containerR) {

        AnchorTip tip = AnchorTip.EnumAnchorTipPointingNone;
        boolean success = false;
        for (AnchorTip tipDir : preservedTips) {
            if (tipDir == AnchorTip.EnumAnchorTipPointingNone) continue;
            success = fitsWithTip(tipDir,  width, height, anchorR, containerR);
            if (success) {
                tip = tipDir;
                break;
            }
        }

        if (!success) {
            // Up or Down as the first preferred entry puts the vertical directions first; a
            // horizontal first entry, or an empty preferred list, puts Left and Right first.
            AnchorTip[] priorities = null;
            int numTips = preservedTips.size();
            if (numTips >= 1) {
                if (preservedTips.get(0) == AnchorTip.EnumAnchorTipPointingDown || preservedTips.get(0) == AnchorTip.EnumAnchorTipPointingUp) {
                    priorities = new AnchorTip[] {
                            AnchorTip.EnumAnchorTipPointingDown,
                            AnchorTip.EnumAnchorTipPointingUp,
                            AnchorTip.EnumAnchorTipPointingLeft,
                            AnchorTip.EnumAnchorTipPointingRight,
                            };
                } else {
                    priorities = new AnchorTip[] {
                            AnchorTip.EnumAnchorTipPointingLeft,
                            AnchorTip.EnumAnchorTipPointingRight,
                            AnchorTip.EnumAnchorTipPointingDown,
                            AnchorTip.EnumAnchorTipPointingUp,
                            };
                }
            } else {
                priorities = new AnchorTip[] {
                        AnchorTip.EnumAnchorTipPointingLeft,
                        AnchorTip.EnumAnchorTipPointingRight,
                        AnchorTip.EnumAnchorTipPointingDown,
                        AnchorTip.EnumAnchorTipPointingUp,
                        };
            }

            tip = AnchorTip.EnumAnchorTipPointingNone;

            for (int i=0; i<priorities.length; i++) {
                if (tipList.contains(priorities[i])) {
                    success = fitsWithTip(priorities[i], width, height, anchorR, containerR);
                    if (success) {
                        tip = priorities[i];
                        break;
                    }
                }
            }
            if (tip != AnchorTip.EnumAnchorTipPointingNone) {
                return tip;
            }
            
            // Room on each side of the anchor. Each tip direction is scored by the side the
            // popover would occupy; for example, a Left tip is scored by the space to the anchor's
            // right.
            int xSpaceRight = containerR.right - anchorR.right;
            int xSpaceLeft = anchorR.left - containerR.left;
            int ySpaceUp = anchorR.top - containerR.top;
            int ySpaceDown = containerR.bottom - anchorR.bottom;

            // Nothing fits: pick the allowed direction with the most space beside the anchor
            int maxSpace = Integer.MIN_VALUE;
            tip = AnchorTip.EnumAnchorTipPointingLeft;
            if (tipList.contains(AnchorTip.EnumAnchorTipPointingLeft)) {
                maxSpace = Math.max(maxSpace, xSpaceRight);
            }
            if (tipList.contains(AnchorTip.EnumAnchorTipPointingRight))
                maxSpace = Math.max(maxSpace, xSpaceLeft);
            if (tipList.contains(AnchorTip.EnumAnchorTipPointingUp))
                maxSpace = Math.max(maxSpace, ySpaceDown);
            if (tipList.contains(AnchorTip.EnumAnchorTipPointingDown))
                maxSpace = Math.max(maxSpace, ySpaceUp);

            // Ties go to Left, then Right, then Down. Example: an anchor from x 100 to 200 in a
            // 1000 wide container, with Left and Right allowed, scores 800 against 100, so Left
            // wins. With no requested directions maxSpace stays Integer.MIN_VALUE, nothing matches
            // and Up is returned.
            if (tipList.contains(AnchorTip.EnumAnchorTipPointingLeft) && maxSpace == xSpaceRight) {
                return AnchorTip.EnumAnchorTipPointingLeft;
            }
            if (tipList.contains(AnchorTip.EnumAnchorTipPointingRight) && maxSpace == xSpaceLeft) {
                return AnchorTip.EnumAnchorTipPointingRight;
            }
            if (tipList.contains(AnchorTip.EnumAnchorTipPointingDown) && maxSpace == ySpaceUp) {
                return AnchorTip.EnumAnchorTipPointingDown;
            }

            return AnchorTip.EnumAnchorTipPointingUp;

        }
        return tip;
    }

    /**
     * A shown popover has shown cleared before the listener runs, so a listener that calls dismiss
     * does not enter this branch again. A view that exists but never finished showing is dismissed
     * at once, unanimated and without notice. Either way the reference is dropped.
     */
    private void hideInternal(boolean notify, boolean animated) {
        if (shown) {
            shown = false;
            if (notify && this.listener != null) {
                this.listener.onPopoverDismissed(this);
            }
            popover.dismiss(animated);
            popover = null;
        } else if (popover != null) {
            popover.dismiss(false);
            popover = null;
        }
    }
        
    /**
     * Slides rect back onto the screen without changing its size; the left and top edges are
     * checked first. Example on a 1080 wide screen: left 900 and right 1200 move to 780 and 1080.
     * A rect wider than the screen still overflows on one side. Returns whether it moved.
     */
    private boolean constrainToScreen(Rect container, Rect rect) {
        int cw = ViewUtils.getScreenWidth(getActivity());
        int ch = ViewUtils.getScreenHeight(getActivity(), true);
        boolean changed = false;
        if (rect.left < 0) {
            rect.right += -rect.left;
            rect.left = 0;
            changed = true;
        } else if (rect.right > cw) {
            rect.left -= (rect.right - cw);
            rect.right = cw;
            changed = true;
        }
        
        if (rect.top < 0) {
            rect.bottom += -rect.top;
            rect.top = 0;
            changed = true;
        } else if (rect.bottom > ch) {
            rect.top -= (rect.bottom - ch);
            rect.bottom = ch;
            changed = true;
        }
        return changed;
    }
    
    /**
     * Translates anchorRect from anchorView's coordinates into container coordinates, adds the
     * anchor view's scroll offsets, and clips the result to the container when they overlap.
     * Without an anchor rect, without an anchor view, or when ViewUtils does not report the anchor
     * under this container, it returns an empty rect at 0,0, which then drives tip choice and
     * placement.
     */
    private Rect getVisibleAnchorRect(ViewGroup container) {
        Rect anchor = new Rect();
        if (anchorRect != null && anchorView != null && ViewUtils.isDescendant(container, anchorView)) {
            anchor.set(anchorRect);
            container.offsetDescendantRectToMyCoords(anchorView, anchor);
            anchor.offset(anchorView.getScrollX(), anchorView.getScrollY());
            Rect c = new Rect(0, 0, container.getWidth(), container.getHeight());
            // An anchor wholly outside the container keeps its unclipped coordinates, because
            // intersect is applied only when the rects overlap.
            if (Rect.intersects(anchor, c)) {
                anchor.intersect(c);
            }
        }
        return anchor;
    }
    
    /**
     * Marks presenting, reuses or creates the view, computes the tip, rect and anchor point
     * against the current container, and lets the view show itself. container must already be set
     * by setContainer or by show's lookup. shown is set and presenting cleared only in the
     * completion runnable, after the caller's callback.
     */
    private void showPopover(boolean animated, final Runnable callback) {
        presenting = true;
        if (popover == null) {
            popover = new PopoverView(activity, this);
        }
        Point anchorPoint = new Point();
        Rect rect = new Rect();
        AnchorTip tip = resolveTip(container, rect, anchorPoint); 
        popover.show(container, rect, tip, anchorPoint, animated, new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.run();
                shown = true;
                presenting = false;
            }
        });
    }
    
    /**
     * Clips rect so the tip-adjusted bounds lie inside container: overflow on the left or top
     * moves that edge inward, and overflow on the right or bottom pulls that edge in. The total
     * overflow per axis is also subtracted from the controller's container size, reported to the
     * listener and stored as the fitted size. Example with a controller width of 1000: bounds 30
     * past the left and 40 past the right move left in by 30 and right in by 40, and the reported
     * width is 930.
     */
    private boolean fitInside(Rect container, Rect rect, AnchorTip tip) {
        boolean fit = false;
        
        Rect containerBounds = container;
        Rect popoverBounds = rect;
        
        
        Rect r = PopoverView.getBoundsForTip(rect, tip);
        
        int xOffsetLeft = Math.max(0, containerBounds.left - r.left);
        int xOffsetRight = Math.max(0, r.right - containerBounds.right);
        int yOffsetUp = Math.max(0, containerBounds.top - r.top);
        int yOffsetDown = Math.max(0, r.bottom - containerBounds.bottom);
        
        int xOffset = xOffsetLeft + xOffsetRight;
        int yOffset = yOffsetDown + yOffsetUp;
        
        if (xOffset > 0 || yOffset > 0) {
            Rect r2 = getContainerRect();
            Rect oldRect = new Rect(
                    r2.left, 
                    r2.top, 
                    Math.max(r2.left, r2.right - xOffset), 
                    Math.max(r2.top, r2.bottom - yOffset));
            if (listener != null) {
                // The listener gets a copy, so changing it cannot alter the fitted size recorded
                // next.
                listener.onPopoverResized(new Rect(oldRect), this);
            }
            
            fittedWidth = oldRect.width();
            fittedHeight = oldRect.height();

            popoverBounds.offset(xOffsetLeft, yOffsetUp);
            popoverBounds.set(popoverBounds.left, popoverBounds.top, popoverBounds.right-xOffset, popoverBounds.bottom-yOffset);
            
            fit = true;
        }
        return fit;
    }
    
    /**
     * The flip is the popup scale-and-move set plus a half turn around the Y axis, all started
     * together: 180 to 0 degrees when showing, 0 to 180 when hiding.
     */
    private AnimatorSet createFlipAnimation(final View view, boolean show) {
        ObjectAnimator yAxisAnim = null;
        if (show) {
            yAxisAnim = ObjectAnimator.ofFloat(view, "rotationY", 180f, 0f);
        } else {
            yAxisAnim = ObjectAnimator.ofFloat(view, "rotationY", 0f, 180f);
        }
        yAxisAnim.setDuration(animationDuration);
        
        AnimatorSet popupAnim = createPopupAnimation(view, show);
        List<Animator> animators = popupAnim.getChildAnimations();
        
        animators.add(yAxisAnim);
        AnimatorSet flipAnim = new AnimatorSet();
        flipAnim.playTogether(animators);
        
        
        return flipAnim;
    }
    
    /**
     * Center x of the popover, taken from its layout margins. Embedded popovers, missing params or
     * a non-positive result fall back to half the screen width, and with no popover it returns 0.
     * createPopupAnimation measures its x offset from this point.
     */
    private int getAnchorCenterX() {
        int x = 0;
        PopoverView anchor = getPopover();
        if (anchor != null) {
            if (!isEmbedded()) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getPopover().getLayoutParams();
                if (params != null) {
                    x = params.leftMargin + params.width/2;
                }
            }
            if (x <= 0) {
                x = ViewUtils.getScreenWidth(getActivity());
                x /= 2;
            }
        }
        return x;
    }
    
    /**
     * Same as getAnchorCenterX for the vertical axis, falling back to half the screen height.
     */
    private int getAnchorCenterY() {
        int y = 0;
        PopoverView anchor = getPopover();
        if (anchor != null) {
            if (!isEmbedded()) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getPopover().getLayoutParams();
                if (params != null) {
                    y = params.topMargin + params.height/2;
                }
            }
            if (y <= 0) {
                y = ViewUtils.getScreenHeight(getActivity(), true);
                y /= 2;
            }
        }
        return y;
    }
    
    /**
     * Builds a zoom between the anchor and the popover. Showing scales up from the anchor's size
     * relative to the popover to 1 and translates from the anchor's center back to 0; hiding runs
     * the reverse. It reads getPopover, so a view must exist, and mainContainer must be found
     * under the activity's content view.
     */
    private AnimatorSet createPopupAnimation(final View view, boolean show) {
        Animator scaleXAnim = null;
        Animator scaleYAnim = null;;
        Animator moveXAnim = null;
        Animator moveYAnim = null;
        
        // Adjust the anchor rect to the popover position
        ViewGroup vg = getActivity().findViewById(android.R.id.content).findViewById(ResourceIds.mainContainer);
        // r1 becomes the anchor view's origin in the main container and r2 the negated origin of
        // the animated view, so adding both moves anchorRect into the animated view's coordinates.
        // A view not under the main container contributes an offset of 0.
        Rect r1 = new Rect();
        Rect r2 = new Rect();
        if (ViewUtils.isDescendant(vg, anchorView)) {
            vg.offsetDescendantRectToMyCoords(anchorView, r1);
        }
        
        if (isEmbedded()) {
            if (ViewUtils.isDescendant(vg, view)) {
                vg.offsetRectIntoDescendantCoords(view, r2);
            }
        } else {
            if (ViewUtils.isDescendant(vg, getPopover().getBackgroundContainerView())) {
                vg.offsetRectIntoDescendantCoords(getPopover().getBackgroundContainerView(), r2);
            }
        }
        
        Rect adjustedRect = new Rect(anchorRect);
        adjustedRect.offset(r1.left + r2.left, r1.top + r2.top);
        
        int anchorCenterX = adjustedRect.left + adjustedRect.width()/2;
        int anchorCenterY = adjustedRect.top + adjustedRect.height()/2;
        
        // The start scale is anchor size over popover size; for example, a 100 by 50 anchor and a
        // 400 by 200 popover start at 0.25 on both axes.
        float fromScaleX = (float)adjustedRect.width()/getPopover().getPopoverWidth();
        float fromScaleY = (float)adjustedRect.height()/getPopover().getPopoverHeight();
        
        int animDur = (int)animationDuration;
        AnimatorSet animator = new AnimatorSet();
        List<Animator> anims = new ArrayList<Animator>();
        
        // Scale x
        if (show) {
            scaleXAnim = ObjectAnimator.ofFloat(view, "scaleX", fromScaleX, 1f);
        } else {
            scaleXAnim = ObjectAnimator.ofFloat(view, "scaleX", 1f, fromScaleX);
        }
        scaleXAnim.setDuration(animDur);
        anims.add(scaleXAnim);
        
        // Scale y
        if (show) {
            scaleYAnim = ObjectAnimator.ofFloat(view, "scaleY", fromScaleY, 1f);
        } else {
            scaleYAnim = ObjectAnimator.ofFloat(view, "scaleY", 1f, fromScaleY);
        }
        scaleYAnim.setDuration(animDur);
        anims.add(scaleYAnim);

        // Move x
        float delta = anchorCenterX - getAnchorCenterX();
        if (show) {
            moveXAnim = ObjectAnimator.ofFloat(view, "translationX", delta, 0f);
        } else {
            moveXAnim = ObjectAnimator.ofFloat(view, "translationX", 0f, delta);
        }
        moveXAnim.setDuration(animDur);
        anims.add(moveXAnim);

        // Move y
        delta = anchorCenterY - getAnchorCenterY();
        if (show) {
            moveYAnim = ObjectAnimator.ofFloat(view, "translationY", delta, 0f);
        } else {
            moveYAnim = ObjectAnimator.ofFloat(view, "translationY", 0f, delta);
        }
        moveYAnim.setDuration(animDur);
        anims.add(moveYAnim);
        
        animator.playTogether(anims);
        
        return animator;
    }
    
    /**
     * Slides the popover in from, or out to, the screen edge named by position. It uses the layout
     * size when positive and the measured size otherwise. Showing while the view is already offset
     * toward that edge returns to 0; otherwise it slides in from fully off-screen to a translation
     * that reveals the content size. Hiding always moves from the current translation to fully
     * off-screen.
     */
    private AnimatorSet createSlideAnimation(final View view, boolean show) {
        AnimatorSet animators = new AnimatorSet();
        ObjectAnimator slideAnim = null;
        int popWidth = getPopover().getPopoverWidth();
        int popHeight = getPopover().getPopoverHeight();
        ViewGroup.LayoutParams params = getPopover().getLayoutParams();
        if (params != null) {
            if (params.width > 0) {
                popWidth = params.width;
            }
            if (params.height > 0) {
                popHeight = params.height;
            }
        }
        
        InfoWindowPosition pos = getPosition();
        
        int contentWidth = isContentSized() ? getContentWidth() : 0;
        int contentHeight = isContentSized() ? getContentHeight() : 0;
        
        // Without a positive content size the whole popover is revealed; otherwise the tip extent
        // on the sliding side is added and the sum is capped at the full size. Position Left
        // passes mask bit 4, Right 8, Top 1 and Bottom 2, and any other position passes 0.
        if (contentWidth <= 0) {
            contentWidth = popWidth;
        } else {
            int tipDir = 0;
            if (pos == InfoWindowPosition.EnumRWInfoWindowPositionLeft) {
                tipDir = 4;
            } else if (pos == InfoWindowPosition.EnumRWInfoWindowPositionRight) {
                tipDir = 8;
            }
            contentWidth = Math.min(popWidth, contentWidth + PopoverView.getTipExtent(tipDir));
        }
        
        if (contentHeight <= 0) {
            contentHeight = popHeight;
        } else {
            int tipDir = 0;
            if (pos == InfoWindowPosition.EnumRWInfoWindowPositionTop) {
                tipDir = 1;
            } else if (pos == InfoWindowPosition.EnumRWInfoWindowPositionBottom) {
                tipDir = 2;
            }
            contentHeight = Math.min(popHeight, contentHeight + PopoverView.getTipExtent(tipDir));
        }
        
        int deltaX = Math.round(view.getTranslationX());
        int deltaY = Math.round(view.getTranslationY());
        switch (pos) {
        case EnumRWInfoWindowPositionBottom:
            if (show) {
                if (deltaY > 0) {
                    slideAnim = ObjectAnimator.ofFloat(view, "translationY", deltaY, 0f);
                } else {
                    // Example at Bottom: a popHeight of 600 and a revealed height of 200 slide
                    // from 600 to 400, leaving 200 pixels on screen.
                    slideAnim = ObjectAnimator.ofFloat(view, "translationY", popHeight, popHeight - contentHeight);
                }
            } else {
                slideAnim = ObjectAnimator.ofFloat(view, "translationY", deltaY, popHeight);
            }
            break;
        case EnumRWInfoWindowPositionLeft:
            if (show) {
                if (deltaX < 0) {
                    slideAnim = ObjectAnimator.ofFloat(view, "translationX", deltaX, 0f);
                } else {
                    // The Left edge mirrors Right with negative translations: popWidth 400 and a
                    // revealed width of 150 slide from -400 to -250.
                    slideAnim = ObjectAnimator.ofFloat(view, "translationX", -popWidth, contentWidth - popWidth);
                }
            } else {
                slideAnim = ObjectAnimator.ofFloat(view, "translationX", deltaX, -popWidth);
            }
            break;
        case EnumRWInfoWindowPositionRight:
            if (show) {
                if (deltaX > 0) {
                    slideAnim = ObjectAnimator.ofFloat(view, "translationX", deltaX, 0f);
                } else {
                    slideAnim = ObjectAnimator.ofFloat(view, "translationX", popWidth, popWidth - contentWidth);
                }
            } else {
                slideAnim = ObjectAnimator.ofFloat(view, "translationX", deltaX, popWidth);
            }
            break;
        case EnumRWInfoWindowPositionTop:
            if (show) {
                if (deltaY < 0) {
                    slideAnim = ObjectAnimator.ofFloat(view, "translationY", deltaY, 0f);
                } else {
                    slideAnim = ObjectAnimator.ofFloat(view, "translationY", -popHeight, contentHeight - popHeight);
                }
            } else {
                slideAnim = ObjectAnimator.ofFloat(view, "translationY", deltaY, -popHeight);
            }
            break;
        }
        
        if (slideAnim != null) {
            slideAnim.setDuration(animationDuration);
        }
        
        animators.play(slideAnim);
        return animators;
    }

    // Mask bits: 4 = left, 8 = right, 2 = down, 1 = up
    private ArrayList<AnchorTip> tipDirectionsFromMask(int mask) {
        // Directions come out in the fixed order Left, Right, Down, Up whatever the bit order, and
        // that order sets the try order for preferred tips in resolveTip. For example, mask 9
        // gives [Right, Up] and mask 0 gives an empty list.
        ArrayList<AnchorTip> tipArray = new ArrayList<AnchorTip>(1);
        if ((mask & 4) != 0) {
            tipArray.add(AnchorTip.EnumAnchorTipPointingLeft);
        }
        if ((mask & 8) != 0) {
            tipArray.add(AnchorTip.EnumAnchorTipPointingRight);
        }
        if ((mask & 2) != 0) {
            tipArray.add(AnchorTip.EnumAnchorTipPointingDown);
        }
        if ((mask & 1) != 0) {
            tipArray.add(AnchorTip.EnumAnchorTipPointingUp);
        }
        return tipArray;
    }

    public String getTag() {
        return tag;
    }



    /**
     * Reports the flag set through setVisible, not whether the view is on screen.
     */
    public boolean isPopoverVisible() {
        return isVisible();
    }

    public boolean isPending() {
        return pending;
    }


    public boolean isCancelable() {
        return cancelable;
    }

    public boolean isContentSized() {
        return contentSized;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Acts only on a fully shown, cancelable popover and notifies the listener; a popover still
     * presenting is left alone.
     */
    public void dismissIfCancelable() {
        if (shown && isCancelable()) {
            hideInternal(true, true);
        }
    }

    /**
     * Needs a current popover; between a hide and the next show the view reference is null.
     */
    public void refreshPopover() {
        popover.refresh();
    }
    
    /**
     * Public dismissal, animated and with listener notification; it does nothing until the show
     * completion has set shown.
     */
    public void dismiss() {
        if (shown) {
            hideInternal(true, true);
        }
    }

    /**
     * Runs the mode's animator set on view and calls callback from onAnimationEnd. In Default mode
     * there is no animator, so callback runs at once. Showing lays the popover out first, so the
     * animations read the final margins and layout size.
     */
    public void animateTransition(final View view, boolean show, final Runnable callback) {
        AnimatorSet aset = null;
        
        if (show) {
            layoutPopover();
        }
        
        
        PopupMode pm = getMode();
        if (pm == PopupMode.EnumPopupModeTypePopup) {
            aset = createPopupAnimation(view, show);
        } else if (pm == PopupMode.EnumPopupModeTypeFlipUp) {
            aset = createFlipAnimation(view, show);
        } else if (pm == PopupMode.EnumPopupModeTypeSlide) {
            aset = createSlideAnimation(view, show);
        } 
        
        if (aset != null) {
            aset.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (callback != null) callback.run();
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
                
            });
            aset.start();
        } else {
            if (callback != null) callback.run();
        }
    }
    
    public void setActivity(Activity act) {
        activity = act;
    }
    
    public void setAnchorRect(Rect rect) {
        anchorRect = rect;
    }
    
    public void setAnchorView(View anchor) {
        anchorView = anchor;
    }

    public void setAnchorWidth(int pixels) {
        anchorWidth = pixels;
    }

    public void setListener(PopoverListener listener) {
        this.listener = listener;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }

    public void setContentWidth(int contentWidth) {
        this.contentWidth = contentWidth;
    }

    /**
     * New bounds immediately reposition a shown or presenting popover in Slide mode.
     */
    public void setAnchorBounds(Rect anchorBounds) {
        this.anchorBounds = anchorBounds;
        layoutPopover();
    }

    public void setContentSized(boolean b) {
        this.contentSized = b;
    }

    public void setCancelable(boolean b) {
        this.cancelable = b;
    }

    /**
     * The list is kept by reference, so later changes to it affect the next tip choice.
     */
    public void setTipMasks(ArrayList<Integer> masksArray) {
        tipMasks = masksArray;
    }

    public void setExtraViews(List<View> extraViews) {
        this.extraViews = extraViews;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }
    
    /**
     * Stores the new container size. A shown, non-embedded popover has its tip, rect and anchor
     * point recomputed and is laid out again, and an embedded one is shown embedded again.
     * Otherwise the size takes effect only at the next show.
     */
    public void resize(int width, int height, boolean animated) {
        containerWidth = width;
        containerHeight = height;
        if (shown || embedded) {
            Point anchorPoint = new Point();
            Rect rect = new Rect();
            AnchorTip tip = AnchorTip.EnumAnchorTipPointingNone;
            if (!embedded) {
                tip = resolveTip(container, rect, anchorPoint); 
                popover.relayout(container, rect, tip, anchorPoint, animated);
            } else {
                popover.showEmbedded();
            }
        }
    }

    public void setMode(PopupMode mode) {
        this.mode = mode;
    }

    public void setPosition(InfoWindowPosition position) {
        this.position = position;
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Hides without notifying the listener; a popover that is still presenting is also dismissed,
     * unanimated.
     */
    void hide(boolean animated) {
        hideInternal(false, animated);
    }

    public void setDelegate(DocumentContext context) {
        this.delegate = context;
    }
    
    public Activity getActivity() {
        return activity;
    }
    
    /**
     * Replaces any shown popover without notice or animation, then records the anchor and tip
     * mask. It fills in the activity from the anchor's context and the container from the
     * activity's window when they are unset, then starts showing. Once found, the container is
     * reused by later shows.
     */
    void show(View anchor, Rect anchorRect, int tipMask, boolean animated, Runnable callback) {
        if (shown) {
            hideInternal(false, false);
        }
        
        anchorView = anchor;
        this.anchorRect = anchorRect;
        this.tipMask = tipMask;
        
        if (activity == null && anchor != null && anchor.getContext() instanceof Activity) {
            activity = (Activity) anchor.getContext();
        }
       
        if (container == null && activity != null) {
            container = activity.getWindow().findViewById(android.R.id.content).findViewById(ResourceIds.mainContainer);
        }
        
        showPopover(animated, callback);
    }

    /**
     * Returns a fresh rect built from the stored container size on each call, so callers may
     * modify it.
     */
    public Rect getContainerRect() {
        return new Rect(0, 0, containerWidth, containerHeight);
    }

    public int getAnchorWidth() {
        return anchorWidth;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Creates the view if needed without showing it; an embedded controller shows it embedded
     * right away.
     */
    public void initPopover() {
        if (popover == null) {
            popover = new PopoverView(activity, this);
        }
        if (embedded)
            popover.showEmbedded();
    }

    /**
     * Returns -1 by -1 until resolveTip first runs; after that it is the container size, shrunk by
     * the last fitInside overflow.
     */
    public Rect getFittedRect() {
        return new Rect(0, 0, fittedWidth, fittedHeight);
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public int getContentWidth() {
        return contentWidth;
    }

    public List<View> getExtraViews() {
        return extraViews;
    }

    public PopoverView getPopover() {
        return popover;
    }

    public PopupMode getMode() {
        return mode;
    }

    public InfoWindowPosition getPosition() {
        return position;
    }

}
