/*
 * Builds the shortcut settings screen on each configuration fetch. The rows are a helper line,
 * four spinners for the screen corners, and a hide switch followed by its helper text. Every
 * setting row receives the premium-access result, computed once per fetch, and the list goes to
 * setData in that order.
 */
package fr.beldelin.wear.watch.racing.settings;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.frameworkwear.settings.AbstractMainSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData;
import fr.beldelin.wear.watch.racing.R;

import java.util.ArrayList;

/**
 * Activity for settings for shortcut
 */
public class SettingsShortcutActivity extends AbstractSettingsActivity {

    @Override
    protected void onFetched(DataMap config) {
        ArrayList<ConfigData.ConfigItemType> items = new ArrayList<>();
        items.add(new ConfigData.HelperConfigItem("",
                config,
                R.string.shortcutsDesc));
        boolean isPurchased = AbstractMainSettingsActivity.canAccessPremiumSettings();
        // The four corner spinners share shortcut_arrays and shortcut_drawable_arrays, so editing
        // either array affects all four; they differ only in key, title and the number passed
        // third.
        items.add(new ConfigData.SpinnerConfigItem(isPurchased,
                "SHORTCUT_TLEFT",
                config,
                0,
                R.string.shortcutTLeft,
                R.array.shortcut_arrays,
                R.array.shortcut_drawable_arrays));
        items.add(new ConfigData.SpinnerConfigItem(isPurchased,
                "SHORTCUT_TRIGHT",
                config,
                4,
                R.string.shortcutTRight,
                R.array.shortcut_arrays,
                R.array.shortcut_drawable_arrays));
        items.add(new ConfigData.SpinnerConfigItem(isPurchased,
                "SHORTCUT_BLEFT",
                config,
                3,
                R.string.shortcutBLeft,
                R.array.shortcut_arrays,
                R.array.shortcut_drawable_arrays));
        items.add(new ConfigData.SpinnerConfigItem(isPurchased,
                "SHORTCUT_BRIGHT",
                config,
                8,
                R.string.shortcutBRight,
                R.array.shortcut_arrays,
                R.array.shortcut_drawable_arrays));
        items.add(new ConfigData.SwitchConfigItem(isPurchased,
                "SHORTCUT_HIDE",
                config,
                0,
                R.string.hideShortcut));
        // Helper text with an empty key, following the SHORTCUT_HIDE switch it goes with.
        items.add(new ConfigData.InnerHelperConfigItem("",
                config,
                R.string.hideShortcutDesc));
        setData(items);
    }
}
