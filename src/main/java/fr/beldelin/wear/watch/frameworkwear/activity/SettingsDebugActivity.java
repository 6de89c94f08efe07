/*
 * Builds a debug settings screen once data arrives from the companion: a button that turns debug
 * off, followed by one item per stored log entry, handed to setData in that order.
 */
package fr.beldelin.wear.watch.frameworkwear.activity;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.R;
import fr.beldelin.wear.watch.frameworkwear.settings.AbstractSettingsActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigData;

import java.util.ArrayList;

public class SettingsDebugActivity extends AbstractSettingsActivity {

    @Override
    protected void onFetched(DataMap dataFromCompanion) {

        ArrayList<ConfigData.ConfigItemType> settingsData = new ArrayList<>();

        ConfigData.ButtonConfigItem buttonItem = new ConfigData.ButtonConfigItem(
                "", dataFromCompanion, R.string.deactivateDebug,
                v -> {
                    // The button writes DEBUG=false to the default shared preferences, applies it
                    // asynchronously, deactivates the logger's stack and closes the screen.
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext()).edit();
                    editor.putBoolean("DEBUG", false);
                    editor.apply();
                    Logger.deactivateStack();
                    finishAfterTransition();
                });
        settingsData.add(buttonItem);

        // Adds logs at the end
        if (Logger.logStack != null) {
            // The log stack can be null, and then the list holds only the button.
            for (int i = 0; i < Logger.logStack.size(); i++) {
                settingsData.add(new ConfigData.LogConfigItem(Logger.logStack.get(i)));
            }
        }

        setData(settingsData);
    }
}
