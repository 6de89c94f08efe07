package fr.beldelin.wear.watch.frameworkwear.service;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;

/**
 * Receives config messages on the feature path and merges them into the stored config.
 * No need for a conf activity to use this.
 */
public class WatchFaceConfigListenerService extends WearableListenerService {

    private static final String TAG = "WatchFaceConfigListener";

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        if (!messageEvent.getPath().equals(AbstractWearApplication.getInstance().getFeaturePath())) {
            return;
        }

        DataMap configData = DataMap.fromByteArray(messageEvent.getData());
        Logger.d(TAG, "onMessageReceived: Received watch face config message: " + configData);
        WatchFaceUtil.overwriteKeysInConfigDataMap(WatchFaceConfigListenerService.this, ((AbstractWearApplication) getApplication()).getFeaturePath(), configData, null);
    }

}
