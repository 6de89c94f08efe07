/*
 * Base painter for a watch face that keeps the current time, surface size and display flags, then
 * delegates the actual drawing to a subclass. Callers first set the ambient and data-ready
 * bridges, then report the surface size, which fixes mScale through getScale and triggers
 * changeSurface. They then call draw with either a Time, which fills every time field, or with
 * nothing, which reads a Calendar. Only the no-argument draw adds the preview overlay on top.
 * Luminosity updates arrive through updateUiForKey, which stores the ambient colour and may redraw
 * for ambient mode.
 */
package fr.beldelin.wear.watch.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.Time;

import androidx.annotation.NonNull;

import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;
import fr.beldelin.wear.watch.framework.bridge.BridgeValue;
import fr.beldelin.wear.watch.framework.interactivearea.IInteractiveAreaUser;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.Utils;
import fr.beldelin.wear.watch.framework.utils.WidgetFormatter;

import java.util.Calendar;

public abstract class AbstractWatchFacePainter {
    /**
     * The initial field values act as the displayed time until the first set call replaces them.
     */
    public static class PainterTime {
        int weekDay = 2;
        int hours = 22;
        int minutes = 9;
        int seconds = 38;
        int milliseconds = 0;

        private PainterTime() {
        }

        public void set(Time time) {
            weekDay = time.weekDay;
            hours = time.hour;
            minutes = time.minute;
            seconds = time.second;
            // The milliseconds come from the system clock rather than from the Time argument, so
            // they can belong to a different second than the other fields.
            milliseconds = (int)(System.currentTimeMillis() % 1000);
        }

        public void set(Calendar c, boolean widget) {
            // Calendar counts Sunday as 1, so subtracting 1 gives Sunday=0 through Saturday=6, the
            // same range as Time.weekDay.
            weekDay = c.get(Calendar.DAY_OF_WEEK) - 1;
            // On widget, we don't refresh the all watch elements each "tick", but must default seconds, etc.
            if (widget) {
                hours = c.get(Calendar.HOUR_OF_DAY);
                minutes = c.get(Calendar.MINUTE);
                seconds = 0;
                milliseconds = 0;
            }
        }

        public int getHours() {
            return hours;
        }

        public int getMilliSeconds() {
            return milliseconds;
        }

        public int getMinutes() {
            return minutes;
        }

        public int getSeconds() {
            return seconds;
        }

        public int getWeekDay() {
            return weekDay;
        }
    }

    private static final String TAG = "AbstractWatchFacePainter";

    protected boolean mNeedPreviewOverlay = false;
    private Bitmap mPreviewOverlay;

    protected BridgeValue<Boolean> mIsAmbientMode;
    protected BridgeValue<Boolean> mDataReady;

    protected final Context mContext;
    protected final BridgeConfig mConfig;
    protected int mWidth;
    protected int mHeight;

    protected boolean mLowBitAmbient = false;
    protected boolean mBurnIn = false;
    /**
     * Zero means no size has been applied yet; onSurfaceChanged tests for it.
     */
    protected float mScale = 0f;
    protected boolean mIsRound = true;
    protected boolean mIsChin = false;
    protected int mAmbientColor;
    protected final PainterTime mTime;
    protected final WidgetFormatter mWidgetFormatter;
    protected final boolean mIsWidget;

    public AbstractWatchFacePainter(@NonNull Context aContext, @NonNull BridgeConfig aConfig, boolean isWidget) {
        mContext = aContext;
        mConfig = aConfig;
        mIsWidget = isWidget;
        mTime = new PainterTime();
        mWidgetFormatter = new WidgetFormatter();
    }

    /**
     * Always re-applies the size, unlike onSurfaceChanged. Width and height are stored before
     * getScale so the subclass can compute the scale from them.
     */
    public float onForcedSurfaceChanged(int width, int height) {
        mWidth = width;
        mHeight = height;
        mScale = getScale();
        changeSurface();

        // The overlay is only built for painters that ask for it on a non-wear app. It is scaled
        // to a mWidth by mWidth square, so the height is ignored.
        if (mNeedPreviewOverlay && !AbstractApplication.getInstance().isWear()) {
            Bitmap previewOverlay = ((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.previewoverlay)).getBitmap();
            mPreviewOverlay = Utils.createScaledBitmap(previewOverlay, mWidth, mWidth);
        }

        return mScale;
    }

    public float onSurfaceChanged(int width, int height) {
        // Only the first call with a non-zero scale takes effect; later size changes are ignored
        // until onForcedSurfaceChanged is used.
        if (mScale == 0f) {
            mWidth = width;
            mHeight = height;
            mScale = getScale();
            changeSurface();
        }

        return mScale;
    }

    /**
     * This path draws no preview overlay.
     */
    public void draw(@NonNull Canvas aCanvas, Time time) {
        mTime.set(time);
        drawNow(aCanvas);
    }

    protected abstract void drawNow(@NonNull Canvas aCanvas);

    public void draw(@NonNull Canvas aCanvas) {
        mTime.set(Calendar.getInstance(), mIsWidget);
        drawNow(aCanvas);

        // The overlay is drawn only on round screens and only after the subclass has painted.
        if (mPreviewOverlay != null && mIsRound) {
            aCanvas.drawBitmap(mPreviewOverlay, 0, 0, null);
        }
    }

    public abstract void changeSurface();

    protected abstract float getScale();

    public abstract void needGenerateBackgroundAmbient();

    public abstract void needGenerateBackgroundInteractive();

    protected boolean isInAmbientMode() {
        // setBridgeAmbientMode must have been called first, since the bridge is read with no null
        // check.
        return mIsAmbientMode.get();
    }

    /**
     * Always stores the colour. The subclass is only asked to refresh while in ambient mode and
     * when getAmbientFull is not 2, so the argument it receives is true whenever it is called.
     */
    private void setAmbientColor(int color) {
        Logger.d(TAG, "setAmbientColor: color value=" + color);

        mAmbientColor = color;
        if (isInAmbientMode() && mConfig.getAmbientFull() != 2) {
            if (isInAmbientMode()) {
                updateForAmbientMode(mConfig.getAmbientFull() != 2);
            }
        }
    }

    public void setBridgeAmbientMode(BridgeValue<Boolean> aIsAmbientMode) {
        mIsAmbientMode = aIsAmbientMode;
    }

    public void setBridgeDataReady(BridgeValue<Boolean> aDataReady) {
        mDataReady = aDataReady;
    }

    public void setBurnIn(boolean burnIn) {
        mBurnIn = burnIn;
    }

    public void setChin(boolean chin) {
        mIsChin = chin;
    }

    public void setLowBitAmbient(boolean lowBit) {
        mLowBitAmbient = lowBit;
    }

    public void setRound(boolean isRound) {
        mIsRound = isRound;
    }

    public abstract void updateForAmbientMode(boolean aForceTextColor);

    public boolean updateUiForKey(@NonNull IInteractiveAreaUser aUser, @NonNull String aKey, String aValue) {
        return false;
    }

    /**
     * Returns true only for the ambient luminosity key, reporting that the value was handled;
     * every other key returns false.
     */
    public boolean updateUiForKey(@NonNull IInteractiveAreaUser aUser, @NonNull String aKey, int aValue) {
        if (aKey.equals(BaseConfig.KEY_AMBIENT_LUMINOSITY)) {
            setAmbientColor(aValue);
            return true;
        }

        return false;
    }
}
