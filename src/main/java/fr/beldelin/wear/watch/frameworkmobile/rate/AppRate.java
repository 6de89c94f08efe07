package fr.beldelin.wear.watch.frameworkmobile.rate;

import android.app.Activity;
import android.content.Context;

/**
 * The settings screen's entry to the rating prompt of the android-rate library
 * (hotchemi.android.rate), which does the counting, the conditions and the dialog. The library has
 * its store type as a top-level enum; this class keeps it nested, as the callers name it.
 */
public final class AppRate {

    public enum StoreType {
        GOOGLEPLAY, AMAZON
    }

    private final hotchemi.android.rate.AppRate mAppRate;

    private AppRate(hotchemi.android.rate.AppRate appRate) {
        mAppRate = appRate;
    }

    public static AppRate with(Context context) {
        return new AppRate(hotchemi.android.rate.AppRate.with(context));
    }

    public static boolean showRateDialogIfMeetsConditions(Activity activity) {
        return hotchemi.android.rate.AppRate.showRateDialogIfMeetsConditions(activity);
    }

    public AppRate setStoreType(StoreType storeType) {
        mAppRate.setStoreType(hotchemi.android.rate.StoreType.valueOf(storeType.name()));
        return this;
    }

    public AppRate setInstallDays(int installDays) {
        mAppRate.setInstallDays(installDays);
        return this;
    }

    public AppRate setLaunchTimes(int launchTimes) {
        mAppRate.setLaunchTimes(launchTimes);
        return this;
    }

    public AppRate setRemindInterval(int remindInterval) {
        mAppRate.setRemindInterval(remindInterval);
        return this;
    }

    public AppRate setShowLaterButton(boolean showLaterButton) {
        mAppRate.setShowLaterButton(showLaterButton);
        return this;
    }

    public AppRate setCancelable(boolean cancelable) {
        mAppRate.setCancelable(cancelable);
        return this;
    }

    public void monitor() {
        mAppRate.monitor();
    }
}
