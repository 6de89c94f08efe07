/*
 * Builds the units settings screen on each configuration fetch: a WEEK_ISO switch and spinners for
 * weather and distance units, each keyed into the fetched DataMap. None of them is premium-gated;
 * all receive true, and the spinners pass -1 in the drawable-array position.
 */
package fr.beldelin.wear.watch.racing.settings;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.frameworkwear.settings.AbstractSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData;
import fr.beldelin.wear.watch.racing.R;

import java.util.ArrayList;

/**
 * Activity for settings for units
 */
public class SettingsUnitsActivity extends AbstractSettingsActivity {

   @Override
    protected void onFetched(DataMap config) {
        ArrayList<ConfigData.ConfigItemType> items = new ArrayList<>();
        items.add(new ConfigData.SwitchConfigItem(true,
                "WEEK_ISO",
                config,
                0,
                R.string.weekIsoUnit));
        // Both unit spinners read their labels from resource arrays, not from lists built in code.
        items.add(new ConfigData.SpinnerConfigItem(true,
                "WEATHER_UNIT",
                config,
                0,
                R.string.weatherUnit,
                R.array.weatherUnit_arrays,
                -1));
        items.add(new ConfigData.SpinnerConfigItem(true,
                "DISTANCE_UNIT",
                config,
                0,
                R.string.distanceUnit,
                R.array.distanceUnit_arrays,
                -1));
        setData(items);
    }
}
