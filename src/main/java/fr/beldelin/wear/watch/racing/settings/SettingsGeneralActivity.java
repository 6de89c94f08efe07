/*
 * Builds the general settings screen in two steps: onCreate prepares the time-zone labels once,
 * and onFetched builds the rows on each configuration fetch and passes them to setData. The rows
 * are spinners, switches, a text field and helper text, plus a premium-sync action when the static
 * flags allow it. The time-zone spinner reads mTzArray, so onCreate must have filled it before
 * onFetched builds the list. Items gated on isPurchased and items passed true sit side by side,
 * with the premium result computed once per fetch.
 */
package fr.beldelin.wear.watch.racing.settings;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.framework.InAppPremiumManager;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.framework.utils.Utils;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractMainSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData;
import fr.beldelin.wear.watch.racing.R;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Activity for settings for time zone, date, screen and vibration
 */
public class SettingsGeneralActivity extends AbstractSettingsActivity {

    private static final String TAG = "SettingsGeneralActivity";
    /**
     * Spinner labels for TIMEZONE: index 0 holds the timezone1 string, and index i+1 holds the
     * formatted zone for the i-th ID of R.array.timezones.
     */
    private ArrayList<String> mTzArray;

    @Override
    protected void onCreate (final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] tzIds = getResources().getStringArray(R.array.timezones);
        mTzArray = new ArrayList<>();
        mTzArray.add(getResources().getString(R.string.timezone1));
        // TimeZone.getTimeZone returns GMT for an ID it does not recognize, so a bad entry in the
        // array still yields a label instead of failing, and the index alignment with the array is
        // kept.
        for (int i = 0; i < tzIds.length; i++) {
            TimeZone tz = TimeZone.getTimeZone(tzIds[i]);
            mTzArray.add(Utils.displayTimeZone(tz));
        }
    }

    @Override
    protected void onFetched(DataMap config) {
        ArrayList<ConfigData.ConfigItemType> items = new ArrayList<>();
        boolean isPurchased = AbstractMainSettingsActivity.canAccessPremiumSettings();
        // The sync action is only added when mIsIphone is false and mIsPremiumBased is true;
        // otherwise the list starts with the TIMEZONE spinner.
        if (!AbstractMainSettingsActivity.mIsIphone && AbstractMainSettingsActivity.mIsPremiumBased) {
            items.add(new ConfigData.ActionConfigItem(isPurchased,
                    R.string.syncPremiumW,
                    new Runnable() {
                        @Override
                        public void run() {
                            // isPurchased is captured when the list is built, so a tap uses the
                            // premium state from the last fetch rather than rechecking it.
                            if (!isPurchased) {
                                Toast.makeText(getBaseContext(), R.string.syncPremiumNotToast, Toast.LENGTH_SHORT).show();
                            } else {
                                Logger.d(TAG, "onClick: Launching an update of premium.");
                                // The sync runs on its own thread; the toast below is shown right
                                // away and does not wait for that thread to finish.
                                new InAppPremiumManager.SyncNowThread(SettingsGeneralActivity.this).start();
                                Toast.makeText(getBaseContext(), R.string.syncPremiumToastToCompanion, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
            ));
        }
        items.add(new ConfigData.SpinnerConfigItem(isPurchased,
                "TIMEZONE",
                config,
                0,
                R.string.timezone,
                mTzArray,
                -1));
        items.add(new ConfigData.EditConfigItem(isPurchased,
                "DRIVER_NAME",
                config,
                R.string.driverName,
                getResources().getString(R.string.app_name_wf)));
        items.add(new ConfigData.SwitchConfigItem(true,
                "BRAND_NAME",
                config,
                1,
                R.string.brandName));
        // SpinnerConfigItem accepts either a ready list of labels, as here and for TIMEZONE, or a
        // resource array ID, as for SCREEN_ON_DURATION below; this list is taken from
        // Utils.DateFormatter on every fetch.
        items.add(new ConfigData.SpinnerConfigItem(true,
                "DATE_FORMAT",
                config,
                0,
                R.string.dateFormat,
                Utils.DateFormatter.getSmall().getAsArray(),
                -1));
        items.add(new ConfigData.SwitchConfigItem(true,
                "FORCED_US_DATE",
                config,
                0,
                R.string.dateForcedUS));
        items.add(new ConfigData.SwitchConfigItem(true,
                "TWELVE_MODE",
                config,
                0,
                R.string.twelveMode));
        items.add(new ConfigData.SwitchConfigItem(true,
                "LEADING_ZERO",
                config,
                0,
                R.string.leadingZero));
        items.add(new ConfigData.SpinnerConfigItem(true,
                "SCREEN_ON_DURATION",
                config,
                0,
                R.string.screenOn,
                R.array.screenOn_arrays,
                -1));
        // Helper text with an empty key, placed directly after the screen-on spinner it goes with.
        items.add(new ConfigData.InnerHelperConfigItem("",
                config,
                R.string.screenOnDesc));
        items.add(new ConfigData.SwitchConfigItem(true,
                "VIBRATE_BLUETOOTH",
                config,
                0,
                R.string.vibrateBlueTooth));
        items.add(new ConfigData.SwitchConfigItem(true,
                "VIBRATE",
                config,
                0,
                R.string.vibrate));
        items.add(new ConfigData.SwitchConfigItem(true,
                "LEFTY",
                config,
                0,
                R.string.lefty));
        setData(items);
    }
}
