/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of play-services-maps (not served here; the
 * map renderer is not rebuilt). Stand-in code, not Google's: the new centre of the map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng mTarget;

    CameraUpdate(LatLng target) {
        mTarget = target;
    }
}
