/*
 * Reads the phone's battery charge and sends it to the watch as a four-byte float fraction under
 * the feature path plus /phonebattery. updateNow builds a sequence on the application context and
 * runs it on an UpdateNowThread.
 */
package fr.beldelin.wear.watch.frameworkmobile.data;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.utils.Logger;

import java.nio.ByteBuffer;

public class BatterySequence extends AbstractDataSequence {

    private static final String TAG = "BatterySequence";

    public static void updateNow() {
        AbstractApplication app = AbstractApplication.getInstance();
        BatterySequence sequence = new BatterySequence(app.getApplicationContext());
        new UpdateNowThread(sequence).start();
    }

    public BatterySequence(Context context) {
        super(context, TAG);
    }

    @Override
    public void execute() {
        Logger.d(TAG, "retrieve: ");
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent,
        // so nothing stays registered.
        Intent batteryStatus = mContext.registerReceiver(null, ifilter);
        int level = -1;
        int scale = -1;
        if(batteryStatus != null) {
            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        }
        // With level 45 and scale 100 this gives 0.45; if no intent came back, both values stay -1
        // and the ratio is 1.0.
        float batteryPct = level / (float)scale;
        Logger.d(TAG, "retrieve: batteryPct = " + batteryPct);

        send(AbstractApplication.getInstance().getFeaturePath() + "/phonebattery", ByteBuffer.allocate(4).putFloat(batteryPct).array());
    }
}
