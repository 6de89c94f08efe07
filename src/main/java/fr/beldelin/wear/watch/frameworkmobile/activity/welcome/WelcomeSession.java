/*
 * Keeps one boolean in a private preferences file; it reads true until setFirstTimeLaunch stores a
 * value. apply writes to disk in the background, but the new value can be read right away.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.welcome;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers whether the welcome slides still have to be shown.
 */
public class WelcomeSession {
    private static final String PREF_NAME = "WELCOME";
    private static final String FIRST_TIME_LAUNCH_KEY = "IS_FIRST_TIME_LAUNCH";

    private final SharedPreferences mPrefs;

    public WelcomeSession(Context context) {
        mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public boolean isFirstTimeLaunch() {
        return mPrefs.getBoolean(FIRST_TIME_LAUNCH_KEY, true);
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        mPrefs.edit().putBoolean(FIRST_TIME_LAUNCH_KEY, isFirstTime).apply();
    }
}
