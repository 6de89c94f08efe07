/*
 * Stand-in for com.google.android.gms.wearable.CapabilityClient of play-services-wearable (not
 * served here): each app advertises its android_wear_capabilities array resource on its node in
 * internal.LocalDataLayer. Stand-in code, not Google's.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.internal.LocalDataLayer;

public class CapabilityClient {
    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    private final LocalDataLayer mLayer;

    CapabilityClient(LocalDataLayer layer) {
        mLayer = layer;
    }

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    /** The other nodes advertising the capability; every known node is reachable here, so both filters agree. */
    public Task<CapabilityInfo> getCapability(String capability, int nodeFilter) {
        return Tasks.forResult(mLayer.capability(capability));
    }

    public Task<Void> addListener(OnCapabilityChangedListener listener, String capability) {
        mLayer.addCapabilityListener(listener, capability);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnCapabilityChangedListener listener, String capability) {
        return Tasks.forResult(mLayer.removeCapabilityListener(listener, capability));
    }
}
