/*
 * Shows a battery level and an estimated remaining time for the phone or the watch, using the
 * "screenType" and "screenDetail" intent extras. screenDetail is split on "__" into the current
 * percent, an earlier percent and an earlier time in milliseconds. The estimate extrapolates the
 * drain since that earlier point. The activity closes itself as soon as it stops.
 */
package fr.beldelin.wear.watch.frameworkwear.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewConfigurationCompat;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.R;

public class BatteryActivity extends Activity {

    private static final String TAG = "BatteryActivity";

    public static final int BATTERY_SCREEN_NONE = 0;
    public static final int BATTERY_SCREEN_MOBILE = 1;
    public static final int BATTERY_SCREEN_WATCH = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int screenType = getIntent().getIntExtra("screenType",0);
        String screenDetail =  getIntent().getStringExtra("screenDetail");

        Logger.d(TAG,"onCreate: screenType="+screenType+" screenDetail="+screenDetail);

        setContentView(R.layout.w_activity_battery);

        // Force focus to be on this view so that we can scroll
        View scrollView = findViewById(R.id.scrollView);
        scrollView.requestFocus();
        // Rotary input scrolls by the negated axis value times the platform's scaled vertical
        // scroll factor; other motion events are passed on.
        scrollView.setOnGenericMotionListener((v, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_SCROLL && ev.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
                // Scroll the scroll view
                v.scrollBy(0, Math.round(-ev.getAxisValue(MotionEvent.AXIS_SCROLL) * ViewConfigurationCompat.getScaledVerticalScrollFactor(ViewConfiguration.get(BatteryActivity.this), BatteryActivity.this)));
                return true;
            }
            return false;
        });

        ImageView icon = findViewById(R.id.icon);
        TextView batteryText = findViewById(R.id.batteryText);
        TextView batteryEstimated = findViewById(R.id.batteryEstimated);

        // With no screen type, or an empty or missing detail, there is nothing to show, so the
        // screen closes at once.
        if ((screenType == BATTERY_SCREEN_NONE) || ("".equals(screenDetail)) || (screenDetail==null)) {
            finishAfterTransition();
            return;
        }

        if (screenType == BATTERY_SCREEN_MOBILE) {
            icon.setImageResource(R.drawable.phone);
        } else if (screenType == BATTERY_SCREEN_WATCH) {
            icon.setImageResource(R.drawable.watch);
        }

        String[] tData = screenDetail.split("__");
        // -1 marks an unparsable level; it stays when parseInt throws and shows as "--%".
        int battery=-1;
        try {
            battery = Integer.parseInt(tData[0]);
        }catch (NumberFormatException e) {
            Logger.e(TAG, "onCreate: Not initialised", e);
        }
        if (battery==-1) {
            batteryText.setText("--%");
        } else {
            batteryText.setText(battery + "%");
        }

        // Estimate remaining battery time
        long now = System.currentTimeMillis();
        // The drop since the earlier reading; a drop of 2 points or less is too small to
        // extrapolate.
        int loss = Integer.parseInt(tData[1]) - battery;
        if (loss <= 2) {
            batteryEstimated.setText(getResources().getString(R.string.int_no_data_battery));
        } else {
            // Elapsed milliseconds per point lost, times the points left, converted to seconds.
            // Example: 3,600,000 ms elapsed, loss 10, battery 50 gives 18,000,000 ms, which is
            // 18000 s.
            int lossTimeSec = (int)((float)(now - Long.parseLong(tData[2])) / loss*battery)/1000;
            // Continuing the example: 18000 s gives 300 whole minutes, 0 minutes past the hour and
            // 5 hours, shown as "5h00".
            int lossTimeMin = (lossTimeSec - (lossTimeSec % 60))/60;
            int lossTimeCM = lossTimeMin % 60;
            int lossTimeHM = (lossTimeMin -lossTimeCM) / 60;
            batteryEstimated.setText(getResources().getString(R.string.int_data_battery)+lossTimeHM
                    +"h"
                    + String.format("%02d",lossTimeCM));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(TAG,"onStop: ");

        // Stopping finishes every activity in this task below and including this one, so the
        // screen never lingers in the background.
        finishAffinity();
    }
    
}
