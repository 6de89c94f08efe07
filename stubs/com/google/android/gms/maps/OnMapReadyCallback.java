/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback of play-services-maps (not served
 * here; the map renderer is not rebuilt). Stand-in code, not Google's.
 */
package com.google.android.gms.maps;

import androidx.annotation.NonNull;

public interface OnMapReadyCallback {
    void onMapReady(@NonNull GoogleMap googleMap);
}
