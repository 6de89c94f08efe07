/*
 * Builds the display settings screen each time the configuration DataMap is fetched. It turns one
 * color picker and five switches into config items bound to string keys of that map, then hands
 * the list to the base activity. Only the SMOOTH_ANIM switch receives the premium-access result;
 * every other item receives true.
 */
package fr.beldelin.wear.watch.racing.settings;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.frameworkwear.settings.AbstractMainSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData;
import fr.beldelin.wear.watch.racing.R;

import java.util.ArrayList;

/**
 * Activity for settings of colors, needles, battery and second dots display
 */
public class SettingsDisplayActivity extends AbstractSettingsActivity {

    @Override
    protected void onFetched(DataMap config) {
        ArrayList<ConfigData.ConfigItemType> items = new ArrayList<>();
        // Evaluated once per fetch, so every item built in this call sees the same premium answer.
        boolean isPurchased = AbstractMainSettingsActivity.canAccessPremiumSettings();
        items.add(new ConfigData.ColorConfigItem(true,
                "ELEMENTS_COLOR",
                config,
                getResources().getColor(R.color.red600_color_widgets_center),
                R.array.color_main_array,
                R.string.elementsColor));
        items.add(new ConfigData.SwitchConfigItem(true,
                "NEEDLES",
                config,
                1,
                R.string.needles));
        items.add(new ConfigData.SwitchConfigItem(true,
                "WIDGET_HIDE_BATTERY_M",
                config,
                0,
                R.string.hideBattM));
        items.add(new ConfigData.SwitchConfigItem(true,
                "WIDGET_HIDE_BATTERY_W",
                config,
                0,
                R.string.hideBattW));
        items.add(new ConfigData.SwitchConfigItem(true,
                "SECOND_DOTS",
                config,
                1,
                R.string.secondDots));
        // The one premium-gated row here; unlike the rows above, it gets isPurchased instead of
        // true.
        items.add(new ConfigData.SwitchConfigItem(isPurchased,
                "SMOOTH_ANIM",
                config,
                0,
                R.string.sweepingHand));
        // Handed over only after every item is built, in the order they were added.
        setData(items);
    }
}
