/*
 * Stand-in for com.google.android.wearable.intent.RemoteIntent of the Wearable Support Library
 * (not served here). Stand-in code, not Google's: the intent (action, data, categories, package)
 * goes to the other node through the data layer folder of LocalDataLayer, whose poller on that
 * device starts it with startActivity.
 */
package com.google.android.wearable.intent;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.google.android.gms.wearable.internal.LocalDataLayer;

public final class RemoteIntent {
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;

    private RemoteIntent() {
    }

    /** Reports RESULT_OK to the receiver once the intent is on its way, RESULT_FAILED when no other node exists. */
    public static void startRemoteActivity(Context context, Intent intent, ResultReceiver resultReceiver) {
        boolean sent = LocalDataLayer.of(context).startRemoteActivity(intent);
        if (resultReceiver != null) {
            resultReceiver.send(sent ? RESULT_OK : RESULT_FAILED, null);
        }
    }
}
