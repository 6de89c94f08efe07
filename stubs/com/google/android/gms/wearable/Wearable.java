/*
 * Stand-in for com.google.android.gms.wearable.Wearable of play-services-wearable (the real client
 * fails here: no Wear OS data layer service). Stand-in code, not Google's: the clients work on the
 * folder data layer of internal.LocalDataLayer; the first use by an app starts its poller.
 */
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.wearable.internal.LocalDataLayer;

public class Wearable {
    private Wearable() {
    }

    public static DataClient getDataClient(Context context) {
        return new DataClient(LocalDataLayer.of(context));
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(LocalDataLayer.of(context));
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient(LocalDataLayer.of(context));
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient(LocalDataLayer.of(context));
    }
}
