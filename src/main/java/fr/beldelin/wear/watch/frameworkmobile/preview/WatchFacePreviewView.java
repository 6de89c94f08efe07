/*
 * Shows a watch face preview on the phone by drawing an AbstractWatchFaceView onto this view's
 * surface. Construction, which is skipped in the layout editor, creates the preview and registers
 * a surface callback. While the preview reports it is not initialized, a surface change hands it
 * the size and fires the ready listener. Every redraw then goes through tryDrawing, which merges
 * requests into one draw 100 ms later. Setting changes go through updateUiForKey and trigger a
 * redraw only when the preview accepts them.
 */
package fr.beldelin.wear.watch.frameworkmobile.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.AbstractWatchFaceView;

public class WatchFacePreviewView extends SurfaceView {

    private static final String TAG = "WatchFacePreviewView";
    protected AbstractWatchFaceView mPreview;
    private OnPreviewReadyListener mListener;
    private SurfaceHolder holder;
    /**
     * True while a delayed draw is pending; any tryDrawing call made meanwhile is dropped until
     * the posted runnable clears it.
     */
    private boolean mTryDrawing = false;

    public WatchFacePreviewView(Context context) {
        this(context, null);
    }

    public WatchFacePreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatchFacePreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // In the layout editor neither the preview nor the holder is created, so both stay null.
        if (isInEditMode()) {
            return;
        }

        init();

        Logger.d(TAG, "WatchFacePreviewView: " + holder);
    }

    protected void init() {
        mPreview = AbstractWatchFaceView.create(getContext(), false);

        holder = getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                Logger.d(TAG, "surfaceDestroyed: " + holder);
            }

            @Override public void surfaceCreated(SurfaceHolder holder) {
                Logger.d(TAG, "surfaceCreated: " + holder);
            }

            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Logger.d(TAG, "surfaceChanged: " + holder);
                Logger.d(TAG, "surfaceChanged: width=" + width + "height=" + height);

                // Sizing and the ready callback happen only while the preview says it is not
                // initialized; otherwise a surface change just schedules a redraw.
                if (! mPreview.isInitialized()) {
                    mPreview.onSurfaceChanged(width, height);

                    if (mListener != null) {
                        mListener.onPreviewReady();
                    }
                }

                tryDrawing();
            }
        });
    }

    protected void drawStuff(Canvas canvas) {
        Logger.d(TAG, "drawStuff: " + canvas);
        mPreview.drawStuff(canvas);
    }

    public void tryDrawing() {
        // To prevent too much update
        if (mTryDrawing) {
            return;
        }

        mTryDrawing = true;

        // The no-argument Handler uses the calling thread's Looper, so callers must be on a Looper
        // thread. For example, three calls within 100 ms give a single draw. If lockCanvas returns
        // null because the surface is not available, nothing is drawn but the flag is still reset.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                Canvas canvas = holder.lockCanvas(null);

                if (canvas != null) {
                    drawStuff(canvas);

                    holder.unlockCanvasAndPost(canvas);
                }

                mTryDrawing = false;
            }
        }, 100);
    }

    /**
     * Returns whether the preview accepted the key and value; only a true result schedules a
     * redraw.
     */
    public boolean updateUiForKey(String sharedPrefKey, String value) {
        if (mPreview.updateUiForKey(sharedPrefKey, value)) {
            tryDrawing();
            return true;
        }

        return false;
    }

    public boolean updateUiForKey(String sharedPrefKey, int value) {
        if (mPreview.updateUiForKey(sharedPrefKey, value)) {
            tryDrawing();
            return true;
        }

        return false;
    }

    public void setListener(OnPreviewReadyListener listener) {
        mListener = listener;
    }
}
