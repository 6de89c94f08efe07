/*
 * Stand-in for com.google.android.gms.ads.initialization.InitializationStatus of play-services-ads
 * (not served here; no ad network on this machine). Stand-in code, not Google's.
 */
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    /** Adapter class name -> its status. */
    Map<String, AdapterStatus> getAdapterStatusMap();
}
