/*
 * Builds the ambient-mode settings screen from the fetched config DataMap, one item per key
 * together with the value used when that key is absent. Each setting that has helper text is added
 * before it, and setData receives the finished list.
 */
package fr.beldelin.wear.watch.racing.settings;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.frameworkwear.settings.AbstractMainSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData;
import fr.beldelin.wear.watch.racing.R;

import java.util.ArrayList;

public class SettingsAmbientActivity extends AbstractSettingsActivity {

    @Override
    protected void onFetched(DataMap data) {

        ArrayList<ConfigData.ConfigItemType> configData = new ArrayList<>();

        // Only AMBIENT_FULL and AMBIENT_KEEP receive hasPremium as their first argument; every
        // other item gets true.
        boolean hasPremium = AbstractMainSettingsActivity.canAccessPremiumSettings();

        // AMBIENT_FULL defaults to 0 and passes -1 where SettingsBackgroundActivity passes a
        // second array resource.
        configData.add(new ConfigData.SpinnerConfigItem(hasPremium,
                "AMBIENT_FULL", data, 0, R.string.ambientFull, R.array.ambientFull_arrays,
                -1));

        configData.add(new ConfigData.InnerHelperConfigItem("", data, R.string.ambientFullDesc));

        configData.add(new ConfigData.ColorConfigItem(true,
                "AMBIENT_LUMINOSITY", data,
                -1, R.array.color_ambient_array, R.string.ambientColor));
        configData.add(new ConfigData.InnerHelperConfigItem("", data, R.string.ambientColorDesc));

        // AMBIENT_DECO and the four *AMB switches default to 1, while BURNPROTECT and AMBIENT_KEEP
        // default to 0. A config missing these keys therefore starts with the first five on and
        // the last two off.
        configData.add(new ConfigData.SwitchConfigItem(true,
                "AMBIENT_DECO", data, 1, R.string.ambientDeco));

        configData.add(new ConfigData.SwitchConfigItem(true,
                "NEEDLESAMB", data, 1, R.string.needlesamb));
        configData.add(new ConfigData.SwitchConfigItem(true,
                "DIGITALAMB", data, 1, R.string.digitalamb));
        configData.add(new ConfigData.SwitchConfigItem(true,
                "BATTERYAMB", data, 1, R.string.batteryamb));
        configData.add(new ConfigData.SwitchConfigItem(true,
                "DATEAMB", data, 1, R.string.dateamb));

        configData.add(new ConfigData.SwitchConfigItem(true,
                "BURNPROTECT", data, 0, R.string.ambientProtect));
        configData.add(new ConfigData.InnerHelperConfigItem("", data, R.string.ambientProtectDesc));

        configData.add(new ConfigData.SwitchConfigItem(hasPremium,
                "AMBIENT_KEEP", data, 0, R.string.ambientKeep));
        configData.add(new ConfigData.InnerHelperConfigItem("", data, R.string.ambientKeepDesc));

        setData(configData);
    }
}
