package fr.beldelin.wear.watch.frameworkmobile.utils;

import android.content.Context;

import androidx.preference.PreferenceManager;

import fr.beldelin.wear.watch.frameworkmobile.service.WatchFaceDataService;

public class PreferenceHelper {

    private PreferenceHelper() {
    }

    /**
     * The settings screen stores the manual position switch in the default preferences as the int
     * 1 (on) or 0 (off).
     */
    public static boolean isWeatherManual(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(WatchFaceDataService.WEATHER_POSITION_MANUAL_KEY, 0) == 1;
    }
}
