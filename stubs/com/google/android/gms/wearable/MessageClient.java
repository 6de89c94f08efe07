/*
 * Stand-in for com.google.android.gms.wearable.MessageClient of play-services-wearable (not served
 * here): messages go through the node inboxes of internal.LocalDataLayer. Stand-in code, not Google's.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.internal.LocalDataLayer;

import java.io.IOException;

public class MessageClient {
    private final LocalDataLayer mLayer;

    MessageClient(LocalDataLayer layer) {
        mLayer = layer;
    }

    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    /** Completes with the request id; fails when the node is unknown. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        try {
            return Tasks.forResult(mLayer.sendMessage(nodeId, path, data));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        mLayer.addMessageListener(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        return Tasks.forResult(mLayer.removeMessageListener(listener));
    }
}
