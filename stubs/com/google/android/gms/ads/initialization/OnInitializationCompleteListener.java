/*
 * Stand-in for com.google.android.gms.ads.initialization.OnInitializationCompleteListener of
 * play-services-ads (not served here; no ad network on this machine). Stand-in code, not Google's.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
