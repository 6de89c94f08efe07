/*
 * Builds the refresh-rate settings screen on each configuration fetch from two spinners,
 * HEART_REFRESH and WEATHER_REFRESH, whose labels come from resource arrays. Both receive true
 * rather than the premium check. Both pass -1 where the shortcut and widget spinners pass a
 * drawable array.
 */
package fr.beldelin.wear.watch.racing.settings;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.frameworkwear.settings.AbstractSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData;
import fr.beldelin.wear.watch.racing.R;

import java.util.ArrayList;

/**
 * Activity for settings for refresh rate settings
 */
public class SettingsRefreshActivity extends AbstractSettingsActivity {

    @Override
    protected void onFetched(DataMap config) {
        ArrayList<ConfigData.ConfigItemType> items = new ArrayList<>();
        items.add(new ConfigData.SpinnerConfigItem(true,
                "HEART_REFRESH",
                config,
                2,
                R.string.heartRefresh,
                R.array.heartRefresh_arrays,
                -1));
        items.add(new ConfigData.SpinnerConfigItem(true,
                "WEATHER_REFRESH",
                config,
                1,
                R.string.weatherRefresh,
                R.array.weatherRefresh_arrays,
                -1));
        setData(items);
    }
}
