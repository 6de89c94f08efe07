/*
 * Stand-in for android.support.wearable.watchface.CanvasWatchFaceService of the legacy Wearable
 * Support Library (not served here): a WatchFaceService whose engine draws on a Canvas of the
 * surface handed over by the system side (see WatchFaceService.Engine.dispatchCreate).
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WatchFaceService {
    /** One frame at 60 fps: how long a scheduled redraw waits. */
    private static final long FRAME_MS = 16;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    public class Engine extends WatchFaceService.Engine {
        private final Runnable mDrawRunnable = this::draw;

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        /** Asks for a frame: it is drawn on the main thread at the next frame, as the library does. */
        public void invalidate() {
            postInvalidate();
        }

        public void postInvalidate() {
            mMainHandler.removeCallbacks(mDrawRunnable);
            mMainHandler.postAtTime(mDrawRunnable, SystemClock.uptimeMillis() + FRAME_MS);
        }

        private void draw() {
            SurfaceHolder holder = mSurfaceHolder;
            if (holder == null || mDestroyed) {
                return;
            }
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) {
                return;
            }
            try {
                onDraw(canvas, holder.getSurfaceFrame());
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }

        /** System side: a new surface size, then a first frame on it. */
        @Override
        public void dispatchSurfaceChanged(int format, int width, int height) {
            super.dispatchSurfaceChanged(format, width, height);
            invalidate();
        }
    }
}
