/*
 * Draws up to four coloured rectangles that frame its bounds, one per edge, each with its own
 * width and colour, and leaves the middle unpainted. The top and bottom bands span the full width,
 * and the left and right bands fit between them, so the corners take the top or bottom colour. A
 * single Paint is reused for every band, and it also carries the alpha and colour filter set on
 * the drawable.
 */
package app.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Paints the inset bands along the edges of its bounds, each band in its own colour; the area
 * inside the insets stays clear.
 */
public class InsetColorDrawable extends Drawable {

    private final int left;
    private final int top;
    private final int right;
    private final int bottom;
    private final int leftColor;
    private final int topColor;
    private final int rightColor;
    private final int bottomColor;
    private final Paint paint = new Paint();

    public InsetColorDrawable(int left, int top, int right, int bottom,
                              int leftColor, int topColor, int rightColor, int bottomColor) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.leftColor = leftColor;
        this.topColor = topColor;
        this.rightColor = rightColor;
        this.bottomColor = bottomColor;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        band(canvas, topColor, b.left, b.top, b.right, b.top + top);
        band(canvas, bottomColor, b.left, b.bottom - bottom, b.right, b.bottom);
        band(canvas, leftColor, b.left, b.top + top, b.left + left, b.bottom - bottom);
        band(canvas, rightColor, b.right - right, b.top + top, b.right, b.bottom - bottom);
    }

    /**
     * Skips empty or inverted rectangles, so a zero inset draws nothing; for example, with bounds
     * 100 tall and top and bottom insets of 60, the left band would run from 60 down to 40, so it
     * is skipped.
     */
    private void band(Canvas canvas, int color, int l, int t, int r, int b) {
        if (r > l && b > t) {
            paint.setColor(color);
            canvas.drawRect(l, t, r, b, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
