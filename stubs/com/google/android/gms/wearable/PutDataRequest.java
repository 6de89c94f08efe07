/*
 * Stand-in for com.google.android.gms.wearable.PutDataRequest of play-services-wearable (not served
 * here): the path and bytes of a data item to store. Stand-in code, not Google's.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataRequest {
    public static final String WEAR_URI_SCHEME = "wear";

    private final Uri mUri;
    private final byte[] mData;

    PutDataRequest(String path, byte[] data) {
        mUri = new Uri.Builder().scheme(WEAR_URI_SCHEME).path(path).build();
        mData = data;
    }

    public Uri getUri() {
        return mUri;
    }

    public byte[] getData() {
        return mData;
    }
}
