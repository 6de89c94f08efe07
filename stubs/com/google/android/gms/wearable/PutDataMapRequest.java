/*
 * Stand-in for com.google.android.gms.wearable.PutDataMapRequest of play-services-wearable (not
 * served here): builds a PutDataRequest from a DataMap. Stand-in code, not Google's.
 */
package com.google.android.gms.wearable;

public class PutDataMapRequest {
    private final String mPath;
    private final DataMap mDataMap = new DataMap();

    private PutDataMapRequest(String path) {
        mPath = path;
    }

    public static PutDataMapRequest create(String path) {
        if (path == null || !path.startsWith("/") || path.startsWith("//")) {
            throw new IllegalArgumentException("A data item path must start with a single '/': " + path);
        }
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return mDataMap;
    }

    /**
     * Asks the real layer to send the item without delay; this layer stores every item and tells
     * the listeners at once, so urgent and normal items travel alike.
     */
    public PutDataMapRequest setUrgent() {
        return this;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(mPath, mDataMap.toByteArray());
    }
}
