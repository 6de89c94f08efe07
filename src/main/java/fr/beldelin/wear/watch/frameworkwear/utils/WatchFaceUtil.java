/*
 * Reads and writes watch-face configuration as Wearable Data Layer items keyed by a path.
 * fetchConfigDataMap resolves the local node, reads the item at the wear-scheme URI built from
 * that node's id and the path, and hands its DataMap, or an empty one, to a callback.
 * putConfigDataItem writes a DataMap at a path, and overwriteKeysInConfigDataMap chains the two so
 * a partial map is merged over the stored one. Every step is asynchronous through Play services
 * Task listeners, so results only arrive in callbacks and nothing is returned directly.
 */
package fr.beldelin.wear.watch.frameworkwear.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import fr.beldelin.wear.watch.framework.utils.Logger;

import java.util.concurrent.Callable;

/**
 *  Utility methods to manage DataItem on Wear Layer.
 */
public final class WatchFaceUtil {
    private static final String TAG = "WatchFaceUtil";

    /**
     * Evaluated once when the class loads: true only when the device runs API 30 (R) or later and
     * its brand equals "samsung" ignoring case. For example, brand "Samsung" on API 30 gives true,
     * and the same brand on API 28 gives false.
     */
    public static final boolean isSamsungGalaxyWatch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            Build.BRAND.equalsIgnoreCase("samsung");

    /**
     * Fetches the config {@link DataMap} stored at the given path on the local node.
     * The {@code builder} is called asynchronously with the found data, or with an
     * empty {@link DataMap} if no {@link DataItem} exists.
     */
    public static void fetchConfigDataMap(
            Context context, final String path, final FetchConfigDataMapCallback builder) {
        // The local node id is needed first because it becomes the URI authority. The item lookup
        // is nested in this listener so that it runs only once the id is known.
        Wearable.getNodeClient(context).getLocalNode().addOnCompleteListener(
                new OnCompleteListener<Node>() {

                    @Override
                    public void onComplete(Task<Node> task) {
                        // If the node lookup fails, only a log line is written and the builder is
                        // never called, so a caller waiting on it gets no signal.
                        if (task.isSuccessful()) {
                            Node node = task.getResult();
                            Uri uri =
                                    new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME)
                                            .path(path)
                                            .authority(node.getId())
                                            .build();
                            Wearable.getDataClient(context).getDataItem(
                                    uri).addOnSuccessListener(
                                    new OnSuccessListener<DataItem>() {
                                        @Override
                                        public void onSuccess(DataItem dataItem) {
                                            // getDataItem succeeds with a null item when nothing
                                            // is stored at the URI. Substituting an empty DataMap
                                            // lets callers treat a first run like a config with
                                            // every key absent.
                                            DataMap config = (dataItem != null)
                                                    ? DataMapItem.fromDataItem(dataItem).getDataMap()
                                                    : new DataMap();
                                            builder.onConfigDataMapFetched(config);
                                        }
                                    }
                            ).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    // Read failures and cancellations are only logged; the builder
                                    // is not invoked on either path.
                                    Logger.d(TAG, "onFailure: Failed to fetch data");
                                }
                            })
                                    .addOnCanceledListener(new OnCanceledListener() {
                                                               @Override
                                                               public void onCanceled() {
                                                                   Logger.d(TAG, "onCanceled: Failed to fetch data");
                                                               }
                                                           }
                                    );
                        } else {
                            Logger.d(TAG, "onComplete: Failed to get local node");
                        }
                    }
                });
    }

    /**
     * Single-method callback that lets fetchConfigDataMap deliver its result asynchronously. It
     * runs from a Task success listener registered without an executor, which means on the main
     * thread and not on the caller's stack.
     */
    public interface FetchConfigDataMapCallback {
        /**
         * Callback invoked with the current config {@link DataMap} for
         * {@link WatchFaceUtil#fetchConfigDataMap}.
         */
        void onConfigDataMapFetched(DataMap currentConfig);
    }

    /**
     * Merges newDataItem over the stored config at watchFaceId and writes the result back to the
     * same path. Because newDataItem is applied second, its keys win: stored {A:1, B:2} merged
     * with new {B:5} becomes {A:1, B:5}. finishCallback runs only if both the fetch and the put
     * succeed.
     */
    public static void overwriteKeysInConfigDataMap(final Context context,
                                                    final String watchFaceId, final DataMap newDataItem, final Callable<Void> finishCallback) {
        WatchFaceUtil.fetchConfigDataMap(context,
                watchFaceId,
                new WatchFaceUtil.FetchConfigDataMapCallback() {
                    @Override
                    public void onConfigDataMapFetched(DataMap currentDataMap) {
                        // A fresh map is built instead of editing currentDataMap, and the order of
                        // the two putAll calls decides which side wins on duplicate keys.
                        DataMap overwrittenDataMap = new DataMap();
                        overwrittenDataMap.putAll(currentDataMap);
                        overwrittenDataMap.putAll(newDataItem);
                        WatchFaceUtil.putConfigDataItem(context, watchFaceId, overwrittenDataMap,
                                finishCallback);
                    }
                });
    }

    /**
     * Puts the given {@link DataMap} as the config {@link DataItem} at the given path.
     *
     * Will invoke finishCallback if not null when the put has succeeded.
     */
    public static void putConfigDataItem(Context context, String watchFaceId,
                                         DataMap config, final Callable<Void> finishCallback) {

        // Creating the request from the same path that fetchConfigDataMap reads keeps the read and
        // the write on one item. setUrgent asks the Data Layer to sync the change without its
        // usual batching delay.
        PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(watchFaceId);
        putDataMapRequest.setUrgent();
        // The request owns its own DataMap, so config's entries are copied into it rather than
        // replacing it.
        DataMap configToPut = putDataMapRequest.getDataMap();
        configToPut.putAll(config);

        Wearable.getDataClient(context)
                .putDataItem(putDataMapRequest.asPutDataRequest())
                .addOnCompleteListener(new OnCompleteListener<DataItem>() {
                    @Override
                    public void onComplete(Task<DataItem> task) {
                        Logger.d(TAG, "onComplete: putDataItem result " +
                                (task.isSuccessful() ? "success" : "failure"));

                        // A successful task with a null result also falls into the failure branch,
                        // where task.getException() is null.
                        if (task.isSuccessful() && task.getResult() != null) {
                            if (finishCallback != null) {
                                try {
                                    // Exceptions thrown by the callback are caught and logged so
                                    // they cannot escape the listener.
                                    finishCallback.call();
                                } catch (Exception e) {
                                    Logger.e(TAG, "Finish callback failed.", e);
                                }
                            }
                        }
                        else {
                            Logger.e(TAG, "Put failed.", task.getException());
                        }
                    }
                });
    }

    /* Can't instantiate. */
    private WatchFaceUtil() {
    }
}
