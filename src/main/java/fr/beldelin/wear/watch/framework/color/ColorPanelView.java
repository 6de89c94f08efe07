/*
 * Paints a solid color inside a thin gray border that fills the view's padded area. onSizeChanged
 * computes the border and fill rectangles once per size change, and onDraw only paints them.
 * setColor changes just the fill paint and redraws.
 */
package fr.beldelin.wear.watch.framework.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorPanelView extends View {
    /**
     * The stroke is twice this width and centred on the border rectangle's edge, so one pixel lies
     * inside it; the fill is inset by that same pixel so it does not overlap the border.
     */
    private static final float BORDER_WIDTH_PX = 1;
    private static final int BORDER_COLOR = 0xff6e6e6e;

    private final Paint mBorderPaint = new Paint();
    private final Paint mColorPaint = new Paint();
    private final RectF mDrawingRect = new RectF();
    private final RectF mColorRect = new RectF();

    public ColorPanelView(Context context) {
        this(context, null);
    }

    public ColorPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * BORDER_WIDTH_PX);
        mBorderPaint.setColor(BORDER_COLOR);
        mColorPaint.setStyle(Paint.Style.FILL);
        // The swatch stays black until setColor is called.
        mColorPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(mDrawingRect, mBorderPaint);
        canvas.drawRect(mColorRect, mColorPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mDrawingRect.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        // For example, a 20 by 20 view with no padding gives a border rectangle from 0 to 20 and a
        // fill from 1 to 19.
        mColorRect.set(mDrawingRect.left + BORDER_WIDTH_PX, mDrawingRect.top + BORDER_WIDTH_PX,
                mDrawingRect.right - BORDER_WIDTH_PX, mDrawingRect.bottom - BORDER_WIDTH_PX);
    }

    public void setColor(int color) {
        mColorPaint.setColor(color);
        invalidate();
    }
}
