/*
 * Stand-in for com.google.android.gms.wearable.MessageEvent of play-services-wearable (not served
 * here): one message received from another node. Stand-in code, not Google's.
 */
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    /** The bytes sent; an empty array when the sender sent null. */
    byte[] getData();
}
