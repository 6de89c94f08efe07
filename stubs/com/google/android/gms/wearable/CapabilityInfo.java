/*
 * Stand-in for com.google.android.gms.wearable.CapabilityInfo of play-services-wearable (not served
 * here): the nodes advertising one capability. Stand-in code, not Google's.
 */
package com.google.android.gms.wearable;

import java.util.Set;

public interface CapabilityInfo {
    Set<Node> getNodes();
}
