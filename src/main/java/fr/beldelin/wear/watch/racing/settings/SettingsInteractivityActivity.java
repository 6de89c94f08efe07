/*
 * Builds the interactivity settings screen on each configuration fetch. The rows are an
 * introductory helper, a premium-gated mode spinner, a premium-gated lock switch with its helper
 * text, and an action that sends the TOUCH_AREAS_CHANGE local broadcast. The action row receives
 * true, so it is not tied to the premium result used by the two settings above it.
 */
package fr.beldelin.wear.watch.racing.settings;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.wear.widget.ConfirmationOverlay;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractMainSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData;
import fr.beldelin.wear.watch.racing.R;

import java.util.ArrayList;

/**
 * Activity for settings all interactivity aspects
 */
public class SettingsInteractivityActivity extends AbstractSettingsActivity {

    private static final String TAG = "SettingsInteractivityAc";

    @Override
    protected void onFetched(DataMap config) {
        ArrayList<ConfigData.ConfigItemType> items = new ArrayList<>();
        items.add(new ConfigData.HelperConfigItem("",
                config,
                R.string.interactivDesc));
        // Computed after the first helper is added; the helper does not take the premium flag.
        boolean isPurchased = AbstractMainSettingsActivity.canAccessPremiumSettings();
        items.add(new ConfigData.SpinnerConfigItem(isPurchased,
                "INTERACTIV_MODE",
                config,
                2,
                R.string.interactivWidget,
                R.array.interactivity_arrays,
                -1));
        items.add(new ConfigData.SwitchConfigItem(isPurchased,
                "LOCKER",
                config,
                0,
                R.string.locker));
        items.add(new ConfigData.InnerHelperConfigItem("",
                config,
                R.string.lockerDesc));
        items.add(new ConfigData.ActionConfigItem(true,
                R.string.touchAreas,
                new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG, "onClick: Launching display interactive areas.");
                        // Receivers must register for this exact action string with
                        // LocalBroadcastManager; the broadcast stays inside the app process.
                        Intent intent = new Intent("TOUCH_AREAS_CHANGE");
                        LocalBroadcastManager
                                .getInstance(getApplicationContext())
                                .sendBroadcast(intent);
                        // sendBroadcast only queues the intent, so this confirmation appears
                        // regardless of whether any receiver has handled it yet.
                        new ConfirmationOverlay().showOn(SettingsInteractivityActivity.this);
                    }
                }
        ));
        setData(items);
    }
}
