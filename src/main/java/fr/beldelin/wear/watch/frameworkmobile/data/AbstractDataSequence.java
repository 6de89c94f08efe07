/*
 * Base for one-shot jobs that gather a value on the phone and push it to the connected wearable
 * nodes. A subclass implements execute to collect its data, then calls send with a message path
 * and a payload. UpdateNowThread lets callers run execute off their own thread.
 */
package fr.beldelin.wear.watch.frameworkmobile.data;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import fr.beldelin.wear.watch.framework.utils.Logger;

import java.util.List;
import java.util.concurrent.ExecutionException;

public abstract class AbstractDataSequence {

    protected final Context mContext;
    protected final @NonNull String mLogName;

    public AbstractDataSequence(Context context, @NonNull String logName) {
        mContext = context;
        mLogName = logName;
    }

    /**
     * Runs the given sequence's execute on its own thread so the caller is not blocked.
     */
    protected static class UpdateNowThread extends Thread {
        private final AbstractDataSequence mSequence;

        protected UpdateNowThread(AbstractDataSequence sequence) {
            mSequence = sequence;
        }

        @Override
        public void run() {
            mSequence.execute();
        }
    }

    protected void send(String path, byte[] data) {
        // The work moves to a new thread because Tasks.await blocks until the connected-node list
        // is known. Each node then gets the same path and bytes without waiting for delivery, and
        // a failed lookup is only printed.
        new Thread(() -> {
            Logger.d(mLogName, "run: sending results...");
            try {
                List<Node> nodes = Tasks.await(Wearable.getNodeClient(mContext).getConnectedNodes());
                MessageClient messageClient = Wearable.getMessageClient(mContext);
                for(Node node : nodes) {
                    messageClient.sendMessage(node.getId(), path, data);
                }
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    public abstract void execute();
}
