/*
 * Stand-in for com.google.android.gms.wearable.WearableListenerService of play-services-wearable
 * (not served here). Stand-in code, not Google's: internal.LocalDataLayer runs each subclass that
 * the running app's manifest declares for action com.google.android.gms.wearable.MESSAGE_RECEIVED
 * (data filter wear://<host><path or pathPrefix>) for every message on a matching path:
 * onCreate, onMessageReceived, onDestroy.
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    /** The data layer starts this service itself; nothing binds to it. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for each message on a path of the service's filter; the default ignores it. */
    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
