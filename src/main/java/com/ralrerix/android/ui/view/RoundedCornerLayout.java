/*
 * Draws a gray filled shape behind its children, sized from the first child and shifted right and
 * down by the offset. A zero corner radius gives a plain rectangle, or just the strip the shift
 * exposes when the offset fits inside the child. A positive radius rounds either the top corners
 * only, when flipCorners is set, or all four corners.
 */
package com.ralrerix.android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.RelativeLayout;

/**
 * A customized RelativeLayout to draw rounded background
 *
 */

public class RoundedCornerLayout extends RelativeLayout implements DisplayView{

// members
    public int offset;
    public int cornerRadius = 0;
    /**
     * When set and the radius is positive, only the top two corners are rounded and the bottom
     * corners stay square.
     */
    public boolean flipCorners = false;

/**
 * Constructor of RoundedCornerLayout
 * @param context Context
 */
    public RoundedCornerLayout(Context context) {
        super(context);

        // A transparent background leaves the drawn shape as the only visible fill.
        setBackgroundColor(Color.TRANSPARENT);
    }

/**
 * Override onDraw() to draw rounded background
 * @param canvas Canvas
 */
    @Override
    protected void onDraw(Canvas canvas) {
        // draw rounded layout
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0f);
        paint.setColor(Color.GRAY);
        Path path = new Path();
        // Requires at least one child, because the size comes from child zero and not from this
        // layout.
        int width = this.getChildAt(0).getWidth();
        int height  = this.getChildAt(0).getHeight();
        int minSize = width < height ? width : height;
        int r = cornerRadius;
        // With a small offset only the exposed L-shaped strip is traced: width 100, height 50 and
        // offset 5 give the points (100,5), (105,5), (105,55), (5,55), (5,50) and (100,50).
        if (r == 0 && offset <= minSize) {
            path.moveTo(width, offset);
            path.lineTo(offset + width, offset);
            path.lineTo(width + offset, offset + height);
            path.lineTo(offset, height + offset);
            path.lineTo(offset, height);
            path.lineTo(width, height);
        }
        else if (r == 0) {
            // When the offset exceeds the smaller side, the full shifted rectangle is drawn.
            path.moveTo(offset, offset);
            path.lineTo(offset + width, offset);
            path.lineTo(width + offset, offset + height);
            path.lineTo(offset, height + offset);

        }
        else if (flipCorners) {
            // Starts just above the top-left arc, then follows the top edge and the top-right arc,
            // then drops straight down to square bottom corners.
            path.moveTo(offset, offset + r - 1);
            path.arcTo(new RectF(offset, offset, offset + 2 * r, r * 2 + offset), 180, 90);
            path.lineTo(offset + width - r, offset);
            path.arcTo(new RectF(offset + width - 2 * r, offset, offset + width, r * 2 + offset), 270, 90);
            path.lineTo(offset + width, offset + height);
            path.lineTo(offset, offset + height);
            path.lineTo(offset, offset + r);
        }
        else {
            // Each arc uses a box of two radii per side, placed at one corner of the shifted
            // rectangle.
            path.moveTo(offset, offset + r - 1);
            // Top left

            path.arcTo(new RectF(offset, offset, offset + 2 * r, r * 2 + offset), 180, 90);
            path.lineTo(offset + width - r, offset);
            // Top right
            path.arcTo(new RectF(offset + width - 2 * r, offset, offset + width, r * 2 + offset), 270, 90);
            path.lineTo(offset + width, offset + height - r);

            // Bottom right
            path.arcTo(new RectF(offset + width - 2 * r, offset + height - 2 * r, offset + width, offset + height), 0, 90);

            path.lineTo(offset + r, offset + height);

            // Bottom left
            path.arcTo(new RectF(offset, offset + height - 2 * r, offset + 2 * r, offset + height), 90, 90);

            path.lineTo(offset, offset + r);
        }
        // Only the zero-radius paths are closed explicitly.
        if (r == 0) {
            path.close();
        }

        canvas.drawPath(path, paint);
    }
    @Override
    public void refresh() {

    }
}
