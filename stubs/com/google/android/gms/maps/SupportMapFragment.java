/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment of play-services-maps (not served
 * here; the map renderer is not rebuilt). Stand-in code, not Google's: an androidx Fragment whose
 * view is the stand-in GoogleMap's WorldMapView; getMapAsync hands the map over on the main looper
 * once the view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private GoogleMap mMap;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mMap = new GoogleMap(requireContext());
        for (OnMapReadyCallback callback : mPendingCallbacks)
            deliver(callback);
        mPendingCallbacks.clear();
        return mMap.mView;
    }

    @Override
    public void onDestroyView() {
        mHandler.removeCallbacksAndMessages(null);
        mMap = null;
        super.onDestroyView();
    }

    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        if (mMap == null)
            mPendingCallbacks.add(callback);
        else
            deliver(callback);
    }

    private void deliver(OnMapReadyCallback callback) {
        final GoogleMap map = mMap;
        mHandler.post(() -> callback.onMapReady(map));
    }
}
