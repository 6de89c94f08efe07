/*
 * Stand-in for com.google.android.gms.wearable.DataClient of play-services-wearable (not served
 * here): data items kept by internal.LocalDataLayer. Stand-in code, not Google's. Tasks are the
 * real play-services-tasks ones, completed before they are returned.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.internal.LocalDataLayer;

import java.io.IOException;

public class DataClient {
    private final LocalDataLayer mLayer;

    DataClient(LocalDataLayer layer) {
        mLayer = layer;
    }

    public interface OnDataChangedListener {
        void onDataChanged(DataEventBuffer dataEvents);
    }

    /** The item at wear://nodeId/path of any node; the result is null when there is none. */
    public Task<DataItem> getDataItem(Uri uri) {
        return Tasks.forResult(mLayer.getDataItem(uri));
    }

    public Task<DataItem> putDataItem(PutDataRequest request) {
        try {
            return Tasks.forResult(mLayer.putDataItem(request.getUri().getPath(), request.getData()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> addListener(OnDataChangedListener listener) {
        mLayer.addDataListener(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnDataChangedListener listener) {
        return Tasks.forResult(mLayer.removeDataListener(listener));
    }
}
