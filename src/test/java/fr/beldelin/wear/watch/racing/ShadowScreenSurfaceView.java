package fr.beldelin.wear.watch.racing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The display system's part for a SurfaceView on the phone (Robolectric's own holder gives no canvas): PhoneHost
 * gives the laid-out view a bitmap surface of its size and calls the holder's callbacks as the window manager does;
 * what the app posts stays in the bitmap, which PhoneHost.save puts on the screenshot. Used with
 * {@code @Config(shadows = ShadowScreenSurfaceView.class)}.
 */
@Implements(SurfaceView.class)
public class ShadowScreenSurfaceView extends ShadowSurfaceView {
    private final Holder mHolder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return mHolder;
    }

    /** The surface's content, null before the view got its surface. */
    Bitmap surface() {
        return mHolder.mBitmap;
    }

    /** How many frames the app posted. */
    int posted() {
        return mHolder.mPosted;
    }

    /** Creates the surface at the view's size, or resizes it, and tells the app as the window manager does. */
    void show(int width, int height) {
        Bitmap bitmap = mHolder.mBitmap;
        if (bitmap != null && bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return;
        }
        mHolder.mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (SurfaceHolder.Callback callback : new LinkedHashSet<>(mHolder.mCallbacks)) {
            if (bitmap == null) {
                callback.surfaceCreated(mHolder);
            }
            callback.surfaceChanged(mHolder, PixelFormat.RGBA_8888, width, height);
        }
    }

    private static final class Holder implements SurfaceHolder {
        private final Set<Callback> mCallbacks = new LinkedHashSet<>();
        private Bitmap mBitmap;
        private int mPosted;

        @Override
        public void addCallback(Callback callback) {
            mCallbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            mCallbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return mBitmap == null ? null : new Canvas(mBitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            mPosted++;
        }

        @Override
        public Rect getSurfaceFrame() {
            return mBitmap == null ? new Rect() : new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}
