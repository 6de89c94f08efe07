/*
 * Stand-in for android.support.wearable.complications.ProviderInfoRetriever of the legacy Wearable
 * Support Library (not served here): tells which provider fills each complication slot of a watch
 * face, read from the stand-in system's record (ComplicationSystem).
 */
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.concurrent.Executor;

public class ProviderInfoRetriever {
    private static final String TAG = "ProviderInfoRetriever";

    private final Context mContext;
    private final Executor mExecutor;
    private volatile boolean mInitialized;

    public ProviderInfoRetriever(Context context, Executor executor) {
        mContext = context;
        mExecutor = executor;
    }

    /** Connects to the system's provider record (the real class binds a system service here). */
    public void init() {
        mInitialized = true;
    }

    /** Disconnects; requests not yet answered get no callback. */
    public void release() {
        mInitialized = false;
    }

    /** Calls back on the executor once per id with its provider, or null when the slot has none. */
    public void retrieveProviderInfo(final OnProviderInfoReceivedCallback callback,
                                     final ComponentName watchFaceComponent, final int... watchFaceComplicationIds) {
        if (!mInitialized) {
            Log.w(TAG, "retrieveProviderInfo: not connected (init() not called, or released)");
            return;
        }
        final int[] ids = watchFaceComplicationIds.clone();
        mExecutor.execute(() -> {
            for (int id : ids) {
                if (!mInitialized) {
                    return;
                }
                callback.onProviderInfoReceived(id,
                        ComplicationSystem.getProviderInfo(mContext, watchFaceComponent, id));
            }
        });
    }

    public abstract static class OnProviderInfoReceivedCallback {
        public abstract void onProviderInfoReceived(int watchFaceComplicationId, ComplicationProviderInfo info);
    }
}
