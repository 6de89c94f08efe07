/*
 * Stand-in for com.google.android.gms.ads.MobileAds of play-services-ads (not served here; no ad
 * network on this machine). Stand-in code, not Google's: checks the app id meta-data like the real
 * SDK, then reports one adapter (the SDK itself) on the main looper; no mediation adapters.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public final class MobileAds {
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";
    private static final String APPLICATION_ID = "com.google.android.gms.ads.APPLICATION_ID";

    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        String appId = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null)
                appId = info.metaData.getString(APPLICATION_ID);
        } catch (PackageManager.NameNotFoundException e) {
            // appId stays null: reported below.
        }
        if (appId == null || appId.isEmpty())
            throw new IllegalStateException("Missing application ID: add the meta-data " + APPLICATION_ID + " to the manifest.");

        final long start = SystemClock.elapsedRealtime();
        new Handler(Looper.getMainLooper()).post(() -> {
            final int latency = (int) (SystemClock.elapsedRealtime() - start);
            AdapterStatus sdk = new AdapterStatus() {
                @Override
                public String getDescription() {
                    return "Stand-in SDK ready; no ad network on this machine.";
                }

                @Override
                public int getLatency() {
                    return latency;
                }
            };
            listener.onInitializationComplete(() -> Collections.singletonMap(MobileAds.class.getName(), sdk));
        });
    }
}
