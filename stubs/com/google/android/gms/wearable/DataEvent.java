/*
 * Stand-in for com.google.android.gms.wearable.DataEvent of play-services-wearable (not served
 * here): one change of a data item. Stand-in code, not Google's.
 */
package com.google.android.gms.wearable;

public interface DataEvent {
    int TYPE_CHANGED = 1;

    int getType();

    DataItem getDataItem();
}
