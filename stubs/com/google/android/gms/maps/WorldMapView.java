/*
 * Part of the stand-in for play-services-maps (not served here; the map renderer is not rebuilt).
 * Stand-in code, not Google's: the view of the stand-in GoogleMap. x spans 360 degrees of longitude
 * centred on the camera target, y spans latitude 90 (top) to -90 (bottom). A tap gives the map
 * click listener the LatLng under it; a drag that starts on a draggable marker moves that marker.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

final class WorldMapView extends View {
    private final GoogleMap mMap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private Marker mTouchedMarker;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;

    WorldMapView(Context context, GoogleMap map) {
        super(context);
        mMap = map;
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setTextSize(14 * mDensity);
    }

    LatLng toLatLng(float x, float y) {
        return new LatLng(90.0 - 180.0 * y / getHeight(), mMap.mTarget.longitude + 360.0 * (x / getWidth() - 0.5));
    }

    float toX(LatLng latLng) {
        double dLon = new LatLng(0, latLng.longitude - mMap.mTarget.longitude).longitude;
        return (float) ((dLon / 360.0 + 0.5) * getWidth());
    }

    float toY(LatLng latLng) {
        return (float) ((90.0 - latLng.latitude) / 180.0 * getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(170, 218, 255));
        mPaint.setColor(Color.rgb(120, 160, 200));
        for (int deg = -60; deg <= 60; deg += 30) {
            float y = toY(new LatLng(deg, 0));
            canvas.drawLine(0, y, getWidth(), y, mPaint);
        }
        for (int deg = -180; deg < 180; deg += 30) {
            float x = toX(new LatLng(0, deg));
            canvas.drawLine(x, 0, x, getHeight(), mPaint);
        }
        for (Marker marker : mMap.mMarkers) {
            float x = toX(marker.getPosition());
            float y = toY(marker.getPosition());
            mPaint.setColor(marker.getColor());
            canvas.drawCircle(x, y, 8 * mDensity, mPaint);
            if (marker.getTitle() != null) {
                mPaint.setColor(Color.BLACK);
                canvas.drawText(marker.getTitle(), x + 10 * mDensity, y, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mDragging = false;
                mTouchedMarker = markerAt(mDownX, mDownY);
                return true;
            case MotionEvent.ACTION_MOVE:
                // A drag begins once the finger moves past the touch slop, whereas the real map
                // begins a marker drag on a long press.
                if (mTouchedMarker != null && mTouchedMarker.isDraggable() && !mDragging
                        && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mDragging = true;
                    if (mMap.mMarkerDragListener != null)
                        mMap.mMarkerDragListener.onMarkerDragStart(mTouchedMarker);
                }
                if (mDragging) {
                    mTouchedMarker.setPosition(toLatLng(event.getX(), event.getY()));
                    if (mMap.mMarkerDragListener != null)
                        mMap.mMarkerDragListener.onMarkerDrag(mTouchedMarker);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    if (mMap.mMarkerDragListener != null)
                        mMap.mMarkerDragListener.onMarkerDragEnd(mTouchedMarker);
                } else if (mTouchedMarker == null) {
                    // A tap that lands on a marker reports nothing here, while the real map would
                    // report a marker click.
                    performClick();
                    if (mMap.mMapClickListener != null)
                        mMap.mMapClickListener.onMapClick(toLatLng(event.getX(), event.getY()));
                }
                mTouchedMarker = null;
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging && mMap.mMarkerDragListener != null)
                    mMap.mMarkerDragListener.onMarkerDragEnd(mTouchedMarker);
                mTouchedMarker = null;
                mDragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** The last-drawn (topmost) marker within 16 dp of (x, y), or null. */
    private Marker markerAt(float x, float y) {
        for (int i = mMap.mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMap.mMarkers.get(i);
            if (Math.hypot(toX(marker.getPosition()) - x, toY(marker.getPosition()) - y) <= 16 * mDensity)
                return marker;
        }
        return null;
    }
}
