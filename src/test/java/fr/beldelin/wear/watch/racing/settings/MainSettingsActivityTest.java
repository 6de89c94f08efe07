/*
 * Opens MainSettingsActivity through the watch face's configuration intent on a device set up as a
 * watch, then walks the screens by tapping rows and building whatever activity each tap started.
 * The helpers find the first RecyclerView under the content view and force a 400×400 layout so
 * that a row's view holder exists before its texts are read or it is clicked. config() reads the
 * face's config DataMap back through WatchFaceUtil to check which keys the taps wrote. idle()
 * drains the main looper after each step, so posted and briefly delayed work runs before any
 * assertion.
 */
package fr.beldelin.wear.watch.racing.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.activity.SettingsDebugActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.ConfigSpinnerActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.SettingsRecyclerViewAdapter;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;
import fr.beldelin.wear.watch.racing.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The watch face's settings list and its sub-screens, opened as the watch opens them. */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsActivityTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Application mApp;

    @Before
    public void watchDevice() throws Exception {
        // Each test gets its own datalayer folder under the rule's root, so no test shares this
        // directory with another.
        System.setProperty("wear.datalayer.dir", mFolder.newFolder("datalayer").getPath());
        // The device is set up as a watch: watch resource qualifier here, FEATURE_WATCH just
        // below.
        RuntimeEnvironment.setQualifiers("+watch");
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        // A package under the Wear OS companion app's name is installed with this versionCode, so
        // lookups of that package on this device find it.
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.google.android.wearable.app";
        companion.versionCode = 720000001;
        shadowOf(mApp.getPackageManager()).installPackage(companion);
    }

    @Test
    public void subScreenChangesLandInTheConfigDataItem() {
        Activity main = openSettings();
        List<String> rows = rows(main);
        // Fourteen rows in this order, with no debug row because the DEBUG preference is not set
        // in this test.
        assertEquals(List.of(text(R.string.premium), text(R.string.config_colors), text(R.string.config_background),
                text(R.string.config_widgets), text(R.string.config_shortcuts), text(R.string.config_refresh),
                text(R.string.config_units), text(R.string.config_ambient), text(R.string.config_general),
                text(R.string.config_interactivity), text(R.string.config_settings), text(R.string.config_wf),
                text(R.string.config_rate), text(R.string.config_version)), rows);

        // General: a switch row writes its key
        Activity general = open(main, rows.indexOf(text(R.string.config_general)));
        // position matches the string against every TextView in each row, not only R.id.label.
        int twelve = position(general, R.string.twelveMode);
        click(general, twelve);
        assertTrue(((Switch) row(general, twelve).findViewById(R.id.switch_switch)).isChecked());
        // The single tap turned the switch on and wrote TWELVE_MODE as 1 into the config DataItem.
        assertEquals(1, config().getInt("TWELVE_MODE"));

        // A spinner row opens its choices; the choice is written and comes back to the list
        int dateFormat = position(general, R.string.dateFormat);
        click(general, dateFormat);
        // The spinner row starts its screen for a result; nothing launches it by itself here, so
        // it is built from that intent.
        Intent spinnerIntent = shadowOf(general).getNextStartedActivityForResult().intent;
        Activity spinner = Robolectric.buildActivity(ConfigSpinnerActivity.class, spinnerIntent).setup().get();
        idle();
        // The third choice's text is kept so the list row can be compared with it once the result
        // comes back.
        String choice = texts(row(spinner, 2)).get(0);
        click(spinner, 2);
        assertTrue(spinner.isFinishing());
        // Choosing position 2 wrote 2 to DATE_FORMAT before the spinner finished.
        assertEquals(2, config().getInt("DATE_FORMAT"));
        // As the system would, the spinner's result code and intent go back to general, which is
        // then resumed so its row shows the chosen value.
        shadowOf(general).receiveResult(spinnerIntent, shadowOf(spinner).getResultCode(), shadowOf(spinner).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(general);
        idle();
        assertEquals(choice, row(general, dateFormat).<TextView>findViewById(R.id.spinner_value).getText().toString());
    }

    @Test
    public void premiumRowWithBillingUnavailableLeavesLockedRowsLocked() {
        Activity main = openSettings();
        // Row 0 is the premium row; with billing unavailable its tap only shows a toast, opens no
        // premiumDialog and leaves the row in place.
        click(main, 0);
        assertEquals(main.getString(fr.beldelin.wear.watch.framework.R.string.billing_unavailable),
                ShadowToast.getTextOfLatestToast());
        assertNull(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("premiumDialog"));
        assertEquals(text(R.string.premium), rows(main).get(0));

        Activity background = open(main, rows(main).indexOf(text(R.string.config_background)));
        // Without premium, the background screen's row 0 is locked: the tap shows a toast and
        // BACKGROUND_SW never reaches the config.
        click(background, 0);
        assertEquals(text(R.string.widgetPremiumDesc), ShadowToast.getTextOfLatestToast());
        assertFalse(config().containsKey("BACKGROUND_SW"));
    }

    @Test
    public void debugRowStaysWhenPremiumArrives() {
        // DEBUG has to be set before the activity opens so that the debug row is in the first
        // list.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("DEBUG", true).apply();
        MainSettingsActivity main = (MainSettingsActivity) openSettings();
        assertEquals(text(R.string.config_debug), last(rows(main)));

        // Once premium arrives the list loses the premium row; the debug row must still be last
        // and still open SettingsDebugActivity.
        main.onPremiumResult(true);
        idle();
        List<String> rows = rows(main);
        assertFalse(rows.contains(text(R.string.premium)));
        assertEquals(text(R.string.config_debug), last(rows));
        assertEquals(SettingsDebugActivity.class.getName(),
                open(main, rows.size() - 1).getClass().getName());
    }

    @Test
    public void rowsWithoutAConfigStillWriteTheirKey() {
        Activity main = openSettings();
        Activity colors = open(main, rows(main).indexOf(text(R.string.config_colors)));
        SettingsRecyclerViewAdapter adapter = (SettingsRecyclerViewAdapter) list(colors).getAdapter();
        // Rows 0 and 1 are given null through updateItem; the taps below check that they still
        // write their keys.
        adapter.updateItem(0, null);
        adapter.updateItem(1, null);
        idle();

        click(colors, 1);
        // The default of 1 makes a 0 prove the key was written, not just missing.
        assertEquals(0, config().getInt("NEEDLES", 1));

        click(colors, 0);
        DialogFragment picker = (DialogFragment) ((FragmentActivity) colors).getSupportFragmentManager()
                .findFragmentByTag("colorpicker");
        // The swatches are reached by position in the picker's view tree: its root, that root's
        // first child, then that child's second child; the first swatch is tapped.
        ViewGroup swatches = (ViewGroup) ((ViewGroup) ((ViewGroup) picker.getView()).getChildAt(0)).getChildAt(1);
        swatches.getChildAt(0).performClick();
        idle();
        assertTrue(config().containsKey("ELEMENTS_COLOR"));
    }

    // --- the watch's side: open the face's configuration, tap rows, read the config DataItem

    private Activity openSettings() {
        Intent intent = new Intent("fr.beldelin.wear.watch.racing.CONFIG_WEAR")
                .addCategory("com.google.android.wearable.watchface.category.WEARABLE_CONFIGURATION")
                .setPackage(mApp.getPackageName());
        // Resolving the configuration intent first checks that the manifest routes it to
        // MainSettingsActivity.
        String name = mApp.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(MainSettingsActivity.class.getName(), name);
        Activity activity = Robolectric.buildActivity(MainSettingsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps a row and starts the screen it asked for. */
    private Activity open(Activity from, int position) {
        click(from, position);
        // getNextStartedActivity takes the intent off the shadow's queue; null means the tap
        // started nothing, and the test fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // A target class that cannot be found fails the test instead of surfacing as a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    private static RecyclerView list(Activity activity) {
        View root = activity.findViewById(android.R.id.content);
        return findRecycler(root);
    }

    /**
     * Depth-first in child order: returns the first RecyclerView met, or null when the tree holds
     * none.
     */
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findRecycler(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = list(activity);
        // Scrolling, then an exact 400×400 measure and layout, makes RecyclerView bind the row at
        // that position; without a layout pass no view holder exists and the assertion below
        // fails.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static void click(Activity activity, int position) {
        row(activity, position).performClick();
        idle();
    }

    /** The texts of the main list's rows. */
    private static List<String> rows(Activity activity) {
        // Each adapter position is laid out in turn, and only each row's R.id.label text is read.
        RecyclerView.Adapter adapter = list(activity).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.add(row(activity, i).<TextView>findViewById(R.id.label).getText().toString());
        }
        return rows;
    }

    private int position(Activity activity, int text) {
        RecyclerView.Adapter adapter = list(activity).getAdapter();
        // The first row holding the text wins; when none does, an AssertionError names the text.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (texts(row(activity, i)).contains(text(text))) {
                return i;
            }
        }
        throw new AssertionError("no row " + text(text));
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A Switch is a TextView, so its own text is collected and nothing below it is walked.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private DataMap config() {
        // A one-element array lets the callback store the map; after idle the callback must have
        // run, or assertNotNull fails.
        DataMap[] config = new DataMap[1];
        WatchFaceUtil.fetchConfigDataMap(mApp, ((AbstractWearApplication) mApp).getFeaturePath(), map -> config[0] = map);
        idle();
        assertNotNull(config[0]);
        return config[0];
    }

    private String text(int id) {
        return mApp.getString(id);
    }

    private static String last(List<String> list) {
        // An empty list throws IndexOutOfBoundsException.
        return list.get(list.size() - 1);
    }

    private static void idle() {
        // Advancing the clock by 600 ms runs the delayed tasks due in that window; the plain idle
        // then runs whatever is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
