package fr.beldelin.wear.watch.frameworkwear.utils;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.R;

/**
 * Keeps the screen on for a configurable duration using a wake lock.
 */
public class ScreenLocker {

    private static final String TAG = "ScreenLocker";

    private final Context mContext;

    public ScreenLocker(Context context) {
        mContext = context;
    }

    /**
     * Wake lock keeping the screen on.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Screen-on duration in milliseconds, 0 means no override.
     */
    private int mScreenOnOverride = 0;

    /**
     * {@code true} if the override value changed since the last wake up
     */
    private boolean mScreenOnOverrideNeeded = false;

    /**
     * Handler used to schedule the lock release
     */
    private final Handler mHandlerScreenOn = new Handler();

    /**
     * Task to release the screen on lock.
     */
    private final Runnable mRunReleaseLock = new Runnable() {
        @Override
        public void run() {
            Logger.d(TAG, "run: WAKE DOWN!!!");
            mWakeLock.release();
        }
    };

    public void dispose() {
        mHandlerScreenOn.removeCallbacks(mRunReleaseLock);
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    public void wakeUpScreen() {

        Logger.d(TAG, "wakeUpScreen: ");

        // No override: only release a lock left over from a previous override
        if (mScreenOnOverride == 0) {
            if (!mScreenOnOverrideNeeded) {
                Logger.d(TAG, "wakeUpScreen: No override for 0");
                return;
            }
            else {
                mScreenOnOverrideNeeded = false;
                Logger.d(TAG, "wakeUpScreen: Override for 0");
                mHandlerScreenOn.removeCallbacks(mRunReleaseLock);
                if (mWakeLock != null && mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
                return;
            }
        }

        mScreenOnOverrideNeeded = false;

        Logger.d(TAG, "wakeUpScreen: WAKE UP!!!");
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        if (mWakeLock == null) {
            mWakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "thema:wf");
        }

        if (!mWakeLock.isHeld()) {
            Logger.d(TAG, "wakeUpScreen: acquired");
            // Safety timeout of 10 minutes
            mWakeLock.acquire(10 * 60 * 1000L);
            mHandlerScreenOn.removeCallbacks(mRunReleaseLock);
            mHandlerScreenOn.postDelayed(mRunReleaseLock, mScreenOnOverride);
        }
        else {
            Logger.d(TAG, "wakeUpScreen: already acquired");
        }
    }

    /**
     * Compute screen override delays
     * @param pos: position of the strategy in the screen on array
     */
    public void setOverride(int pos) {
        int override = mContext.getResources().getIntArray(R.array.screen_on_array)[pos];
        if (override != mScreenOnOverride) {
            mScreenOnOverrideNeeded = true;
        }
        mScreenOnOverride = override;
    }

}
