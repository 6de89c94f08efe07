/*
 * Stand-in for com.google.android.gms.ads.AdRequest of play-services-ads (not served here; no ad
 * network on this machine). Stand-in code, not Google's: a request carries nothing to a server.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    /** The load failed for lack of a network connection (same value as the real SDK). */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
