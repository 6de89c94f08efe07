/*
 * Stand-in for com.google.android.gms.ads.AdListener of play-services-ads (not served here; no ad
 * network on this machine). Stand-in code, not Google's: like the real class, an adapter whose
 * callbacks do nothing unless overridden; AdView calls them.
 */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public abstract class AdListener {
    public void onAdLoaded() {
        // Adapter default: nothing to do.
    }

    public void onAdFailedToLoad(@NonNull LoadAdError error) {
        // Adapter default: nothing to do.
    }

    public void onAdOpened() {
        // Adapter default: nothing to do.
    }

    public void onAdClosed() {
        // Adapter default: nothing to do.
    }
}
