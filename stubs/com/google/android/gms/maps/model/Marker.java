/*
 * Stand-in for com.google.android.gms.maps.model.Marker of play-services-maps (not served here;
 * the map renderer is not rebuilt). Stand-in code, not Google's: a marker of the stand-in
 * GoogleMap, which gives it the Runnable that removes it from the map and the one that redraws.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions mOptions;
    private final Runnable mOnRemove;
    private final Runnable mOnChange;
    private LatLng mPosition;

    public Marker(MarkerOptions options, Runnable onRemove, Runnable onChange) {
        if (options.getPosition() == null)
            throw new IllegalArgumentException("no position in marker options");
        mOptions = options;
        mOnRemove = onRemove;
        mOnChange = onChange;
        mPosition = options.getPosition();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mOnChange.run();
    }

    public String getTitle() {
        return mOptions.getTitle();
    }

    public boolean isDraggable() {
        return mOptions.isDraggable();
    }

    /** The marker's colour: that of its icon, red (hue 0) without one. */
    public int getColor() {
        BitmapDescriptor icon = mOptions.getIcon();
        return icon != null ? icon.getColor() : BitmapDescriptorFactory.defaultMarker(0f).getColor();
    }

    public void remove() {
        mOnRemove.run();
    }
}
