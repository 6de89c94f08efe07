/*
 * Base application class that records itself as a process-wide singleton when created and derives
 * a short package name from the last package segment. The log tag, feature data path and store
 * link all build on that short name. These three values are empty or incomplete until onCreate has
 * run. Subclasses supply the app names and the wear flag; the usage, ad, weather and premium flags
 * default to true and can be overridden.
 */
package fr.beldelin.wear.watch.framework;

import android.app.Application;

import java.util.Locale;

public abstract class AbstractApplication extends Application {
    private String mLogTag = "";
    private String mShortPackageName = "";

    /**
     * Stays null until onCreate runs, so getInstance returns null before then.
     */
    protected static AbstractApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this;
        String packageName = getBaseContext().getPackageName();
        // Takes the text after the last dot, so a package "x.y.foo" gives "foo". With no dot,
        // lastIndexOf returns -1 and the whole name is kept.
        mShortPackageName = packageName.substring(packageName.lastIndexOf(".") + 1);
        // Uses the default locale, so the tag for "foo" is "FOO".
        mLogTag = mShortPackageName.toUpperCase(Locale.getDefault());
    }

    public boolean canCollectUsage() {
        return true;
    }

    public abstract String getAppName();

    public abstract String getAppNameWF();

    public String getFeaturePath() {
        // Appends the short name straight onto the base path with no separator, so "foo" gives
        // "/watch_face_config/themafoo".
        return BaseConfig.BASE_PATH_WITH_FEATURE + mShortPackageName;
    }

    public static AbstractApplication getInstance() {
        return mInstance;
    }

    public String getLogTag() {
        return mLogTag;
    }

    public String getPlayStoreUri() {
        return BaseConfig.PLAY_STORE_APP_URI + mShortPackageName;
    }

    public String getShortPackageName() {
        return mShortPackageName;
    }

    public boolean isAdBased() {
        return true;
    }

    public abstract boolean isWear();

    public boolean isWeatherBased() {
        return true;
    }

    public boolean isPremiumBased() {
        return true;
    }
}
