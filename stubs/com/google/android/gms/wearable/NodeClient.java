/*
 * Stand-in for com.google.android.gms.wearable.NodeClient of play-services-wearable (not served
 * here): the watch and phone nodes of internal.LocalDataLayer. Stand-in code, not Google's.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.internal.LocalDataLayer;

import java.io.IOException;
import java.util.List;

public class NodeClient {
    private final LocalDataLayer mLayer;

    NodeClient(LocalDataLayer layer) {
        mLayer = layer;
    }

    public Task<Node> getLocalNode() {
        return Tasks.forResult(mLayer.localNode());
    }

    /** The other device's node, when it was ever started with this data layer folder. */
    public Task<List<Node>> getConnectedNodes() {
        return Tasks.forResult(mLayer.connectedNodes());
    }

    public Task<String> getCompanionPackageForNode(String nodeId) {
        String companion = mLayer.companionPackage(nodeId);
        return companion != null ? Tasks.forResult(companion)
                : Tasks.forException(new IOException("No companion app known for node " + nodeId));
    }
}
