/*
 * Stand-in for com.google.android.gms.maps.UiSettings of play-services-maps (not served here; the
 * map renderer is not rebuilt). Stand-in code, not Google's: keeps the switches; the stand-in world
 * view has no zoom and no toolbar, so it draws neither.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mZoomControlsEnabled;
    private boolean mMapToolbarEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return mZoomControlsEnabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mMapToolbarEnabled;
    }
}
