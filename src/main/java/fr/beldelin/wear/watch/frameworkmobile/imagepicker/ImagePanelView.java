/*
 * Draws a single thumbnail inside a thin grey frame, taking the picture from a typed-array
 * resource by index. setThumbIds must be given an array id before setThumb, which otherwise
 * returns without loading anything. onSizeChanged builds the frame and image rectangles that
 * onDraw uses, and setToBlack swaps in a paint that turns the bitmap black outside night mode.
 */
package fr.beldelin.wear.watch.frameworkmobile.imagepicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import fr.beldelin.wear.watch.frameworkmobile.utils.Utils;

public class ImagePanelView extends View {
    private static final float BORDER_WIDTH_PX = 1;
    private static final int BORDER_COLOR = 0xff6e6e6e;
    private Bitmap mBitmap;
    private Paint mBorderPaint;
    private RectF mDrawingRect;
    private RectF mBitmapRect;
    public ImagePanelView(Context context) {
        this(context, null);
    }

    public ImagePanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImagePanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private int mThumbIds = -1;
    Paint mPicPaint = null;

    private void init() {
        mBorderPaint = new Paint();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the frame rectangle, so a 2 px width puts 1 px inside it, which
        // is the inset setUpBitmapRect uses.
        mBorderPaint.setStrokeWidth(2 * BORDER_WIDTH_PX);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mBorderPaint.setColor(BORDER_COLOR);
        canvas.drawRect(mDrawingRect,mBorderPaint);
        // With no bitmap loaded only the frame is drawn; a null mPicPaint draws the bitmap
        // unfiltered.
        if (mBitmap != null)
            canvas.drawBitmap(mBitmap,null,mBitmapRect,mPicPaint);
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        // Each dimension takes the size offered by its own spec whatever the mode, so the view
        // fills the space it is given.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The frame sits inside the padding: with w = 100 and no padding it spans 0..100, and the
        // bitmap rectangle then spans 1..99.
        mDrawingRect = new RectF();
        mDrawingRect.left = getPaddingLeft();
        mDrawingRect.right = w - getPaddingRight();
        mDrawingRect.top = getPaddingTop();
        mDrawingRect.bottom = h - getPaddingBottom();

        setUpBitmapRect();
    }

    private void setUpBitmapRect() {
        float left = mDrawingRect.left + BORDER_WIDTH_PX;
        float top = mDrawingRect.top + BORDER_WIDTH_PX;
        float bottom = mDrawingRect.bottom - BORDER_WIDTH_PX;
        float right = mDrawingRect.right - BORDER_WIDTH_PX;
        mBitmapRect = new RectF(left,top,right,bottom);
    }

    public void setThumb(int selected) {
        if (mThumbIds == -1)
            return;
        // selected is an index into that array, and the cast needs a BitmapDrawable there; a null
        // drawable keeps the previous bitmap.
        TypedArray thumbs = getResources().obtainTypedArray(mThumbIds);
        BitmapDrawable bd = (BitmapDrawable) thumbs.getDrawable(selected);
        thumbs.recycle();
        if (bd != null )
            mBitmap = bd.getBitmap();
        invalidate();
    }

    public void setToBlack() {
        if (!Utils.isNightMode()) {
            // Multiplying every colour channel by zero and adding nothing sets RGB to black while
            // alpha is kept, so the thumbnail becomes a black silhouette. The paint takes effect
            // on the next draw, since no redraw is requested here.
            ColorFilter filter = new LightingColorFilter(Color.BLACK, 0x00000000);
            mPicPaint = new Paint();
            mPicPaint.setFilterBitmap(true);
            mPicPaint.setColorFilter(filter);
        }
    }

    public void setThumbIds(int ids) {
        mThumbIds = ids;
    }
}
