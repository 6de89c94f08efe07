/*
 * Stand-in for com.google.android.gms.wearable.Node of play-services-wearable (not served here):
 * a device of the Wear network. Stand-in code, not Google's; nodes come from LocalDataLayer.
 */
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}
