/*
 * Stand-in for com.google.android.gms.ads.AdView of play-services-ads (not served here; no ad
 * network on this machine). Stand-in code, not Google's: a plain view that takes the banner's size
 * and stays empty; every loadAd reports onAdFailedToLoad (network error) on the main looper.
 * pause() holds a pending report until resume(); destroy() drops it and the listener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Extends View here, while the library's AdView is a ViewGroup that holds the ad's own views, so
 * ViewGroup calls on it fail against this stub.
 */
public final class AdView extends View {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;
    private Runnable mPendingReport;
    private boolean mPaused;
    private boolean mDestroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        if (mAdSize != null)
            throw new IllegalStateException("The ad size can only be set once on AdView.");
        mAdSize = adSize;
        requestLayout();
    }

    public void setAdUnitId(String adUnitId) {
        if (mAdUnitId != null)
            throw new IllegalStateException("The ad unit ID can only be set once on AdView.");
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        if (mAdSize == null || mAdUnitId == null)
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        if (mDestroyed)
            return;
        mHandler.removeCallbacksAndMessages(null);
        mPendingReport = () -> {
            mPendingReport = null;
            if (mAdListener != null)
                mAdListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR,
                        "Network error.", MobileAds.ERROR_DOMAIN));
        };
        if (!mPaused)
            mHandler.post(mPendingReport);
    }

    public void pause() {
        mPaused = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    public void resume() {
        mPaused = false;
        if (mPendingReport != null && !mDestroyed)
            mHandler.post(mPendingReport);
    }

    public void destroy() {
        mDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
        mPendingReport = null;
        mAdListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAdSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(resolveSize(mAdSize.getWidthInPixels(getContext()), widthMeasureSpec),
                resolveSize(mAdSize.getHeightInPixels(getContext()), heightMeasureSpec));
    }
}
