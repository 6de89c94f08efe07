/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory of play-services-maps (not served
 * here; the map renderer is not rebuilt). Stand-in code, not Google's.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng);
    }
}
