/*
 * Stand-in for com.google.android.gms.ads.LoadAdError of play-services-ads (not served here; no
 * ad network on this machine). Stand-in code, not Google's: code, message and domain of a failed load.
 */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

public final class LoadAdError {
    private final int mCode;
    private final String mMessage;
    private final String mDomain;

    public LoadAdError(int code, @NonNull String message, @NonNull String domain) {
        mCode = code;
        mMessage = message;
        mDomain = domain;
    }

    public int getCode() {
        return mCode;
    }

    @NonNull
    @Override
    public String toString() {
        return "{\"Code\": " + mCode + ", \"Message\": \"" + mMessage + "\", \"Domain\": \"" + mDomain + "\"}";
    }
}
