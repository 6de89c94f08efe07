/*
 * Stand-in for com.google.android.gms.wearable.DataItem of play-services-wearable (not served
 * here): one stored item, wear://<nodeId><path> and its bytes. Stand-in code, not Google's.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();

    byte[] getData();
}
