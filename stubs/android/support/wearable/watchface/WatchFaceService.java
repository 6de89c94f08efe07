/*
 * Stand-in for android.support.wearable.watchface.WatchFaceService of the legacy Wearable Support
 * Library (not served here). The real class is a WallpaperService whose engine is driven by the
 * Wear OS system through wallpaper commands; this stand-in is a plain Service whose engine is driven
 * by whoever plays the system (a start class or a test) through the public dispatchXxx methods.
 */
package android.support.wearable.watchface;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationSystem;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class WatchFaceService extends Service {
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";

    public static final int TAP_TYPE_TOUCH = 0;
    public static final int TAP_TYPE_TOUCH_CANCEL = 1;
    public static final int TAP_TYPE_TAP = 2;

    /** Live engines per watch face service class name (the system's view of running faces). */
    private static final Map<String, List<WeakReference<Engine>>> sEngines = new HashMap<>();

    public abstract Engine onCreateEngine();

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so binding gives no interface; the library's WallpaperService-based class
        // returns the wallpaper binder that the system drives it through.
        return null;
    }

    /**
     * System side: the provider of a complication slot of the given watch face changed; every live
     * engine of that face showing the slot gets fresh data.
     */
    public static void dispatchProviderChanged(ComponentName watchFace, int complicationId) {
        synchronized (sEngines) {
            List<WeakReference<Engine>> engines = sEngines.get(watchFace.getClassName());
            if (engines == null) {
                return;
            }
            for (WeakReference<Engine> ref : engines) {
                Engine engine = ref.get();
                if (engine != null && engine.isActiveComplication(complicationId)) {
                    engine.postComplicationData(complicationId);
                }
            }
        }
    }

    public abstract class Engine {
        final Handler mMainHandler = new Handler(Looper.getMainLooper());
        SurfaceHolder mSurfaceHolder;
        boolean mDestroyed;
        private WatchFaceStyle mWatchFaceStyle;
        private int[] mActiveComplicationIds = new int[0];
        private boolean mVisible;
        private boolean mInAmbientMode;

        private final BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                for (int id : mActiveComplicationIds) {
                    postComplicationData(id);
                }
                onTimeTick();
            }
        };

        // ---- Callbacks the watch face overrides (hooks; the base does nothing more) ----

        public void onCreate(SurfaceHolder holder) {
        }

        public void onDestroy() {
        }

        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        public void onVisibilityChanged(boolean visible) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onApplyWindowInsets(WindowInsets insets) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
        }

        public void onTapCommand(int tapType, int x, int y, long eventTime) {
        }

        public void onComplicationDataUpdate(int watchFaceComplicationId, ComplicationData data) {
        }

        // ---- Library methods the watch face calls ----

        public boolean isInAmbientMode() {
            return mInAmbientMode;
        }

        public boolean isVisible() {
            return mVisible;
        }

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
            mWatchFaceStyle = watchFaceStyle;
        }

        /**
         * Here each listed id gets its data right away, read from ComplicationSystem and posted to
         * the main thread; in the library the ids go to the system, which binds the providers and
         * sends the data later.
         */
        public void setActiveComplications(int... watchFaceComplicationIds) {
            mActiveComplicationIds = watchFaceComplicationIds.clone();
            for (int id : mActiveComplicationIds) {
                postComplicationData(id);
            }
        }

        public void setDefaultSystemComplicationProvider(
                int watchFaceComplicationId, int systemProvider, int type) {
            ComplicationSystem.setDefaultProvider(WatchFaceService.this, getComponent(),
                    watchFaceComplicationId, systemProvider, type);
        }

        // ---- What the Wear OS system does (called by the start class or a test) ----

        public WatchFaceStyle getWatchFaceStyle() {
            return mWatchFaceStyle;
        }

        public void dispatchCreate(SurfaceHolder holder) {
            mSurfaceHolder = holder;
            synchronized (sEngines) {
                sEngines.computeIfAbsent(WatchFaceService.this.getClass().getName(),
                        k -> new ArrayList<>()).add(new WeakReference<>(this));
            }
            onCreate(holder);
        }

        public void dispatchSurfaceChanged(int format, int width, int height) {
            onSurfaceChanged(mSurfaceHolder, format, width, height);
        }

        public void dispatchApplyWindowInsets(WindowInsets insets) {
            onApplyWindowInsets(insets);
        }

        public void dispatchVisibilityChanged(boolean visible) {
            if (visible == mVisible) {
                return;
            }
            mVisible = visible;
            if (visible) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
                filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    WatchFaceService.this.registerReceiver(mTimeReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    WatchFaceService.this.registerReceiver(mTimeReceiver, filter);
                }
            } else {
                WatchFaceService.this.unregisterReceiver(mTimeReceiver);
            }
            onVisibilityChanged(visible);
        }

        public void dispatchAmbientModeChanged(boolean inAmbientMode) {
            if (inAmbientMode == mInAmbientMode) {
                return;
            }
            mInAmbientMode = inAmbientMode;
            onAmbientModeChanged(inAmbientMode);
        }

        public void dispatchPropertiesChanged(Bundle properties) {
            onPropertiesChanged(properties);
        }

        /** Taps reach the face only when its style accepts them, as on a watch. */
        public boolean dispatchTap(int tapType, int x, int y, long eventTime) {
            if (mWatchFaceStyle == null || !mWatchFaceStyle.getAcceptsTapEvents()) {
                return false;
            }
            onTapCommand(tapType, x, y, eventTime);
            return true;
        }

        public void dispatchComplicationData(int watchFaceComplicationId, ComplicationData data) {
            onComplicationDataUpdate(watchFaceComplicationId, data);
        }

        public void dispatchDestroy() {
            if (mVisible) {
                dispatchVisibilityChanged(false);
            }
            mDestroyed = true;
            mMainHandler.removeCallbacksAndMessages(null);
            synchronized (sEngines) {
                List<WeakReference<Engine>> engines = sEngines.get(WatchFaceService.this.getClass().getName());
                if (engines != null) {
                    engines.removeIf(ref -> ref.get() == null || ref.get() == this);
                }
            }
            onDestroy();
        }

        private ComponentName getComponent() {
            return new ComponentName(WatchFaceService.this, WatchFaceService.this.getClass());
        }

        private boolean isActiveComplication(int id) {
            for (int active : mActiveComplicationIds) {
                if (active == id) {
                    return true;
                }
            }
            return false;
        }

        private void postComplicationData(int id) {
            mMainHandler.post(() -> {
                if (!mDestroyed) {
                    onComplicationDataUpdate(id,
                            ComplicationSystem.getData(WatchFaceService.this, getComponent(), id));
                }
            });
        }
    }
}
