/*
 * Stand-in for com.google.android.gms.ads.initialization.AdapterStatus of play-services-ads (not
 * served here; no ad network on this machine). Stand-in code, not Google's.
 */
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    String getDescription();

    int getLatency();
}
