/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of play-services-maps (not
 * served here; the map renderer is not rebuilt). Stand-in code, not Google's.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_MAGENTA = 300.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0f || hue >= 360f)
            throw new IllegalArgumentException("Hue must be in [0, 360): " + hue);
        return new BitmapDescriptor(hue);
    }
}
