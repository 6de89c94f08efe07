/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of play-services-maps (not served here; the
 * map renderer is not rebuilt). Stand-in code, not Google's: the map is the whole world in an
 * equirectangular projection centred on the camera's longitude (WorldMapView draws it and turns
 * taps into LatLng); markers are coloured dots; a draggable marker follows a drag.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(@NonNull LatLng latLng);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(@NonNull Marker marker);

        void onMarkerDrag(@NonNull Marker marker);

        void onMarkerDragEnd(@NonNull Marker marker);
    }

    private final Context mContext;
    private final UiSettings mUiSettings = new UiSettings();
    final List<Marker> mMarkers = new ArrayList<>();
    final WorldMapView mView;
    LatLng mTarget = new LatLng(0, 0);
    OnMapClickListener mMapClickListener;
    OnMarkerDragListener mMarkerDragListener;
    private boolean mMyLocationEnabled;

    GoogleMap(Context context) {
        mContext = context;
        mView = new WorldMapView(context, this);
    }

    /** Like the real map: needs a location permission, else SecurityException. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMapClickListener(@Nullable OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnMarkerDragListener(@Nullable OnMarkerDragListener listener) {
        mMarkerDragListener = listener;
    }

    public Marker addMarker(@NonNull MarkerOptions options) {
        final Marker[] added = new Marker[1];
        added[0] = new Marker(options, () -> {
            mMarkers.remove(added[0]);
            mView.invalidate();
        }, mView::invalidate);
        mMarkers.add(added[0]);
        mView.invalidate();
        return added[0];
    }

    public void moveCamera(@NonNull CameraUpdate update) {
        mTarget = update.mTarget;
        mView.invalidate();
    }

    public void clear() {
        mMarkers.clear();
        mView.invalidate();
    }
}
