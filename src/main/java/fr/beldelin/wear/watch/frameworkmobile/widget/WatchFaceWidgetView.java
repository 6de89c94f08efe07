/*
 * Renders a live watch face preview clipped to a circle inside an Android view. onLayout records
 * the size, widens the drawing rectangle and passes the size on to the preview renderer, while
 * onDraw does nothing until that rectangle is non-empty. Each draw paints a filled circle, renders
 * the preview into a fresh bitmap, and composites that bitmap with SRC_IN so only the circle's
 * pixels show. When ScreenOnOffService.isAwake is false, a dark band with a "CLICK TO START" label
 * is drawn across the bitmap's middle. refreshData and refreshConfig hand the feeder straight to
 * the preview.
 */
package fr.beldelin.wear.watch.frameworkmobile.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractWatchFaceView;

public class WatchFaceWidgetView extends View {

    private static final String TAG = "WatchFaceWidgetView";

    /**
     * mPaint draws the circular mask, and mPaintXFer draws the face bitmap with SRC_IN so it
     * survives only where that mask was painted.
     */
    private Paint mPaint;
    private Paint mPaintXFer;
    /**
     * Starts empty so onDraw skips drawing until onLayout has set a real width and height.
     */
    private Rect mPaintRect;

    protected int mWidth;
    protected int mHeight;
    protected AbstractWatchFaceView mPreview;


    public WatchFaceWidgetView(Context context) {
        super(context);
        init();
    }

    public WatchFaceWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WatchFaceWidgetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
        Logger.d(TAG,"init: ");
        mPaintRect = new Rect(0, 0, 0, 0);

        mPaint = new Paint();
        mPaint.setColor(0xff424242);

        mPaintXFer = new Paint();
        mPaintXFer.setColor(0xff424242);
        mPaintXFer.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // The single preview renderer for this view, which the layout and refresh methods all
        // forward to.
        mPreview = AbstractWatchFaceView.create(getContext(), true);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // initial onDraw called before width/height change :)
        if (mPaintRect.isEmpty()) return;

        canvas.drawARGB(0, 0, 0, 0);
        // The radius is half the width, so a 200x300 view gets a circle of radius 100 centred at
        // (100, 150).
        canvas.drawCircle(mWidth / 2.f, mHeight / 2.f, mWidth / 2.f, mPaint);
        Bitmap tBitmap = generateBitmap();
        // The same rectangle serves as source and destination, so the bitmap is not scaled, and
        // SRC_IN keeps it only inside the circle.
        canvas.drawBitmap(tBitmap, mPaintRect, mPaintRect, mPaintXFer);
    }

    private Bitmap generateBitmap() {
        // A new full-size bitmap is allocated on every draw.
        Bitmap tB = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas tC = new Canvas(tB);

        mPreview.drawStuff(tC);

        if (!ScreenOnOffService.isAwake) {
            Paint blackPaint = new Paint();
            blackPaint.setColor(Color.BLACK);
            // For a height of 200, this gives a 40px black band centred at y = 100.
            blackPaint.setStrokeWidth(mHeight / 5f);

            Paint whitePaint = new Paint();//init paint
            whitePaint.setStyle(Paint.Style.FILL);
            whitePaint.setAntiAlias(true);
            //use this to center align text (then you don't have to posit x)
            whitePaint.setTextAlign(Paint.Align.CENTER);
            whitePaint.setColor(Color.WHITE);
            whitePaint.setTextSize(mHeight / 10f);
            tC.drawLine(0, mHeight / 2f, mWidth, mHeight / 2f, blackPaint);
            // Moving the baseline down by height/20 centres text of size height/10 vertically on
            // the band, so a height of 200 puts it at y = 110.
            tC.drawText("CLICK TO START", mWidth / 2f, mHeight / 2f + (mHeight / 20f), whitePaint);
        }
        return tB;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mWidth = (right - left);
        mHeight = (bottom - top);
        Logger.d(TAG, "onLayout: mWidth = " + mWidth);
        Logger.d(TAG, "onLayout: mHeight = " + mHeight);
        // Setting right and bottom makes the rectangle non-empty, which lets onDraw proceed.
        mPaintRect.right = mWidth;
        mPaintRect.bottom = mHeight;
        mPreview.onSurfaceChanged(mWidth, mHeight);
    }

    public void refreshData(WatchFaceWidgetInstance.WidgetFeeder feeder) {
        mPreview.refreshData(feeder);
    }

    public void refreshConfig(WatchFaceWidgetInstance.WidgetFeeder feeder) {
        mPreview.refreshConfig(feeder);
    }
}
