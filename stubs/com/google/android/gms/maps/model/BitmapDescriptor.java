/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of play-services-maps (not served
 * here; the map renderer is not rebuilt). Stand-in code, not Google's: the colour of a default
 * marker, drawn as a dot by the stand-in map view.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;

public final class BitmapDescriptor {
    private final int mColor;

    BitmapDescriptor(float hue) {
        mColor = Color.HSVToColor(new float[]{hue, 1f, 1f});
    }

    public int getColor() {
        return mColor;
    }
}
