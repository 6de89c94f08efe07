/*
 * Stand-in for com.google.android.gms.maps.MapsInitializer of play-services-maps (not served here;
 * the map renderer is not rebuilt). Stand-in code, not Google's: the stand-in map view serves any
 * renderer asked for (LATEST when none is named) and reports it on the main looper, once per process.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    public enum Renderer { LEGACY, LATEST }

    private static Renderer sRenderer;

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context, Renderer preferredRenderer,
                                              OnMapsSdkInitializedCallback callback) {
        if (sRenderer == null)
            sRenderer = preferredRenderer != null ? preferredRenderer : Renderer.LATEST;
        final Renderer renderer = sRenderer;
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapsSdkInitialized(renderer));
        return ConnectionResult.SUCCESS;
    }
}
