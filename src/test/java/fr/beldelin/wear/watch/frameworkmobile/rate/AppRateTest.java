package fr.beldelin.wear.watch.frameworkmobile.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

/** The rating dialog shows once the install days and launch times are met, and not again after a choice. */
@RunWith(fr.beldelin.wear.watch.racing.PhoneTestRunner.class)
public class AppRateTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        System.setProperty("wear.datalayer.dir", mFolder.newFolder("datalayer").getPath());
        // the library keeps one instance per process: a new app (test) starts without it, as a new process would
        Field singleton = hotchemi.android.rate.AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A launch of the settings screen with a configuration shown (showEndInstall). */
    private boolean launch() {
        AppRate.with(mActivity)
                .setStoreType(AppRate.StoreType.GOOGLEPLAY)
                .setInstallDays(1)
                .setLaunchTimes(3)
                .setRemindInterval(1)
                .setShowLaterButton(true)
                .setCancelable(false)
                .monitor();
        boolean shown = AppRate.showRateDialogIfMeetsConditions(mActivity);
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    @Test
    public void rateDialogAfterThreeLaunchesAndADayOnly() {
        assertFalse(launch());
        assertFalse(launch());
        assertFalse("third launch, installed today", launch());
        // a day and more goes by
        mActivity.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();

        assertTrue(launch());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(mActivity).getNextStartedActivity();
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=" + mActivity.getPackageName()));

        assertFalse("after a choice", launch());
    }
}
