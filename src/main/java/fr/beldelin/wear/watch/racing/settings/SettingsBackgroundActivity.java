/*
 * Builds the background settings screen, whose items depend on BACKGROUND_SW. A value of 0 or a
 * missing key shows an image spinner with a preview plus a blend color; any other value shows a
 * solid color picker. onSwitchChange rebuilds the list when that switch changes, so the shown
 * group follows the new value.
 */
package fr.beldelin.wear.watch.racing.settings;

import android.graphics.Color;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.frameworkwear.settings.AbstractMainSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData;
import fr.beldelin.wear.watch.racing.R;

import java.util.ArrayList;

public class SettingsBackgroundActivity extends AbstractSettingsActivity {

    @Override
    protected void onFetched(DataMap data) {

        ArrayList<ConfigData.ConfigItemType> configData = new ArrayList<>();

        boolean hasPremium = AbstractMainSettingsActivity.canAccessPremiumSettings();

        configData.add(new ConfigData.SwitchConfigItem(hasPremium,
                "BACKGROUND_SW", data, 0, R.string.backgroundSwitch));


        // A null map counts as 0. For example, a run with no stored data shows the image options,
        // with BACKGROUND_IDX defaulting to 1.
        if (data == null || data.getInt("BACKGROUND_SW", 0) == 0) {

            configData.add(new ConfigData.SpinnerConfigItem(hasPremium,
                    "BACKGROUND_IDX", data, 1, R.string.backgroundIdx, R.array.bg_str_arrays, R.array.bg_arrays)
                    .withPreview());

            configData.add(new ConfigData.ColorConfigItem(hasPremium,
                    "BG_BLEND_COLOR", data, Color.WHITE, R.array.color_background_blend, R.string.bgBlendColor));

            configData.add(new ConfigData.InnerHelperConfigItem("", data, R.string.blendDesc));
        } else {
            // The solid color picker reuses the backgroundIdx title and defaults to black.
            configData.add(new ConfigData.ColorConfigItem(hasPremium,
                    "BACKGROUND_COL", data, Color.BLACK, R.array.color_main_array, R.string.backgroundIdx));
        }

        setData(configData);
    }

    @Override
    protected void onSwitchChange(String key, DataMap data) {
        // Other switches are ignored. Re-running onFetched with the changed data swaps between the
        // two item groups.
        if (!key.equals("BACKGROUND_SW"))
            return;

        onFetched(data);
    }
}
