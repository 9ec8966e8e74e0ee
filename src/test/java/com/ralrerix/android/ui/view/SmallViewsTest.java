/*
 * Tests for several small views. They cover the drop-down header's attributes and its colour
 * changes on collapse and expand, the touch view that accepts only the down event, the
 * rounded-corner layout's two drawing modes, and the progress overlay's child placement. Native
 * graphics mode is used so that the rounded-corner tests read real drawn pixels.
 */
package com.ralrerix.android.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.res.ResourceIds;

import com.ralrerix.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmallViewsTest {

    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds the header's attributes in code: title "Region", 20 px text, blue as the normal
     * colour and green as the spin colour. showArrow decides whether the arrow and divider are
     * shown.
     */
    private static DropDownHeader header(Activity activity, boolean showArrow) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.headerTitle, "Region")
                .addAttribute(R.attr.headerTextSize, "20px")
                .addAttribute(R.attr.normalColor, "#ff0000ff")
                .addAttribute(R.attr.spinColor, "#ff00ff00")
                .addAttribute(R.attr.showArrow, String.valueOf(showArrow))
                .build();
        return new DropDownHeader(activity, attrs);
    }

    @Test
    public void dropDownHeaderTakesItsAttributesAndColoursOnCollapseAndExpand() {
        Activity activity = activity();
        DropDownHeader header = header(activity, true);
        TextView title = header.findViewById(ResourceIds.dropDownTitle);
        TextView arrow = header.findViewById(ResourceIds.dropDownArrow);
        View divider = header.findViewById(ResourceIds.dropDownDivider);
        assertEquals("Region", title.getText().toString());
        // "20px" is taken in raw pixels, so the text size is exactly 20.
        assertEquals(20f, title.getTextSize(), 0.01f);
        assertEquals(Color.BLUE, title.getCurrentTextColor());
        assertEquals(View.VISIBLE, divider.getVisibility());

        // Collapsing turns the title, the arrow and the divider background to the spin colour;
        // expanding returns them to the normal colour.
        header.collapse();
        assertEquals(Color.GREEN, title.getCurrentTextColor());
        assertEquals(Color.GREEN, arrow.getCurrentTextColor());
        assertEquals(Color.GREEN, ((ColorDrawable) divider.getBackground()).getColor());
        header.expand();
        assertEquals(Color.BLUE, arrow.getCurrentTextColor());
        // without its own value the second colour is the normal one
        header.setSecondTextColor(true);
        assertEquals(Color.BLUE, title.getCurrentTextColor());
    }

    @Test
    public void dropDownHeaderWithoutArrowHidesTheDivider() {
        DropDownHeader header = header(activity(), false);
        // With showArrow false, the divider is hidden along with the arrow.
        assertEquals(View.GONE, header.findViewById(ResourceIds.dropDownArrow).getVisibility());
        assertEquals(View.GONE, header.findViewById(ResourceIds.dropDownDivider).getVisibility());
    }

    @Test
    public void emptyTouchViewTakesTheDownOnly() {
        EmptyTouchView view = new EmptyTouchView(activity());
        // The down event is consumed. A following move returns false.
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, 2, 0)));
    }

    /**
     * Adds a 100×50 child and draws the layout into a 120×70 bitmap. This leaves 20 px to the
     * right of and below the child, so anything drawn past the child's edges can be seen.
     */
    private static Bitmap draw(RoundedCornerLayout layout) {
        View child = new View(layout.getContext());
        layout.addView(child);
        child.layout(0, 0, 100, 50);
        Bitmap bitmap = Bitmap.createBitmap(120, 70, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void roundedCornerLayoutDrawsItsBandOrItsRoundedShape() {
        Activity activity = activity();
        RoundedCornerLayout band = new RoundedCornerLayout(activity);
        // With an offset of 4, grey bands appear just beyond the child's right and bottom edges.
        // They are sampled at x = 102 and y = 52, 2 px past the edges, while the child's own area
        // stays transparent.
        band.offset = 4;
        Bitmap bandPixels = draw(band);
        assertEquals(Color.GRAY, bandPixels.getPixel(102, 30));  // right band
        assertEquals(Color.GRAY, bandPixels.getPixel(50, 52));   // bottom band
        assertEquals(0, bandPixels.getPixel(50, 25));            // inside stays clear

        RoundedCornerLayout rounded = new RoundedCornerLayout(activity);
        // A corner radius of 10 fills the child's area in grey but leaves its corner pixels (0, 0)
        // and (99, 49) transparent.
        rounded.cornerRadius = 10;
        Bitmap roundPixels = draw(rounded);
        assertEquals(Color.GRAY, roundPixels.getPixel(50, 25));
        assertEquals(0, roundPixels.getPixel(0, 0));             // the corner is cut
        assertEquals(0, roundPixels.getPixel(99, 49));
    }

    @Test
    public void progressOverlayHoldsItsIndicatorCentredAndItsLabelBeneath() {
        ProgressOverlayView overlay = new ProgressOverlayView(activity());
        // The constructor has already added the indicator and the label as direct children.
        assertSame(overlay, overlay.progressIndicator.getParent());
        assertSame(overlay, overlay.label.getParent());
        overlay.label.setText("Loading");
        overlay.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 400, 400);
        View indicator = overlay.progressIndicator;
        // In a 400×400 overlay the indicator's centre is at (200, 200). The label starts where the
        // indicator ends and is horizontally centred, within 1 px for rounding.
        assertEquals(200, (indicator.getLeft() + indicator.getRight()) / 2);
        assertEquals(200, (indicator.getTop() + indicator.getBottom()) / 2);
        assertEquals(indicator.getBottom(), overlay.label.getTop());
        assertEquals(200, (overlay.label.getLeft() + overlay.label.getRight()) / 2, 1);
    }
}
