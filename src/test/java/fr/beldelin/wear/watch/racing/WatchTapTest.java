/*
 * Taps the watch face at the centres of the interactive areas the engine has registered. Each test
 * then checks the outcome through the latest toast, the next activity the application started, the
 * stored config data map, or private fields of the engine and its areas read by reflection. Every
 * setting change goes through config(), which overwrites one key of the config map under the
 * application's feature path and then runs the looper for a second so the engine can apply it.
 * setUp sets wear.datalayer.dir to this test's temporary folder before the host is built. It also
 * clears started activities and toasts, so each assertion sees only what the test itself caused.
 */
package fr.beldelin.wear.watch.racing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationHelperActivity;
import android.support.wearable.complications.ComplicationText;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.MessageClient;

import fr.beldelin.wear.watch.common.WatchFacePainter;
import fr.beldelin.wear.watch.framework.interactivearea.InteractiveArea;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.activity.BatteryActivity;
import fr.beldelin.wear.watch.frameworkwear.activity.ComplicationRequestActivity;
import fr.beldelin.wear.watch.frameworkwear.activity.LiquidActivity;
import fr.beldelin.wear.watch.frameworkwear.activity.RequestPermissionOnPhoneActivity;
import fr.beldelin.wear.watch.frameworkwear.activity.WidgetNotSynchedActivity;
import fr.beldelin.wear.watch.frameworkwear.interactivearea.InteractiveAreaComplication;
import fr.beldelin.wear.watch.frameworkwear.settings.SettingsCustomShortcutActivity;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Taps on the watch face, its shortcut corners, widget taps and complication slots. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchTapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WatchHost watch;
    private Application app;

    @Before
    public void setUp() {
        // This is set before the WatchHost constructor starts the service, so the value is already
        // in place when the service first starts. TemporaryFolder gives each test a new directory.
        System.setProperty("wear.datalayer.dir", folder.getRoot().getPath());
        watch = new WatchHost();
        app = RuntimeEnvironment.getApplication();
        // Binding the face may start activities or show toasts. Clearing both here means later
        // reads come only from the test's own steps.
        shadowOf(app).clearNextStartedActivities();
        ShadowToast.reset();
    }

    // --- Taps, locker, interactivity modes, center toggle, touch mark

    @Test
    public void tapOnAnAreaIsAcceptedAndMarked() {
        InteractiveArea locker = area("KEY_LOCKER");
        int x = (int) locker.getPosX(), y = (int) locker.getPosY();
        int before = watch.pixel(x, y);
        // The tap is sent to the engine directly with time 0 instead of through watch.tap. That
        // way no 500 ms run follows, and the pixel can be polled one millisecond at a time.
        assertTrue(watch.engine.dispatchTap(WatchFaceService.TAP_TYPE_TAP, x, y, 0));
        // the mark is in the next frame only; a second tick may push that frame back a little
        for (int ms = 0; ms < 100 && before == watch.pixel(x, y); ms++) {
            watch.run(Duration.ofMillis(1));
        }
        // If 100 steps of 1 ms pass with the pixel unchanged, this assertion fails.
        assertNotEquals(before, watch.pixel(x, y));
    }

    @Test
    public void lockerBlocksOtherTapsUntilOpened() {
        config("LOCKER", 1);
        // With LOCKER at 1, the first locker tap locks the face. The engine still accepts the
        // corner tap that follows, but it only shows the locked toast.
        tap("KEY_LOCKER");
        tap("SHORTCUT_BRIGHT");
        assertEquals(app.getString(R.string.lockedScreen), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A second locker tap opens the face again, so the same corner now starts an activity.
        tap("KEY_LOCKER");
        tap("SHORTCUT_BRIGHT");
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void widgetSlotFollowsTheInteractivityMode() {
        config("WIDGET_CENTER", 12);
        // As the assertions below show, INTERACTIV_MODE decides what a widget tap does. Mode 2
        // refuses it with a toast, 0 opens the widget's screen, and 1 changes the widget in place.
        config("INTERACTIV_MODE", 2);
        tap("WIDGET_CENTER");
        assertEquals(app.getString(R.string.interactivityDeactivated), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        config("INTERACTIV_MODE", 0);
        tap("WIDGET_CENTER");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LiquidActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("COFFEE", opened.getStringExtra(LiquidActivity.LIQUID_CHANGE_DATA_KEY));

        config("INTERACTIV_MODE", 1);
        tap("WIDGET_CENTER");
        // In mode 1 the tap moves the slot's own setting from 12 to 13 in the stored map. config()
        // reads that value back.
        assertEquals(13, config().getInt("WIDGET_CENTER"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void centerToggleHidesTheHandsForThreeSeconds() {
        // The painter is read once by reflection, and its mToggle flag is checked on this same
        // object before and after the run.
        WatchFacePainter painter = (WatchFacePainter) WatchHost.field(watch.engine, "mPainter");
        tap("KEY_TOGGLE");
        assertTrue(painter.mToggle.get());
        // Exactly three seconds of looper time must be enough for the flag to clear.
        watch.run(Duration.ofSeconds(3));
        assertFalse(painter.mToggle.get());
    }

    @Test
    public void leftyFaceMirrorsTheTapPoint() {
        config("LOCKER", 1);
        config("LEFTY", 1);
        InteractiveArea locker = area("KEY_LOCKER");
        // With LEFTY on, the tap point is mirrored through the screen centre. For example, a
        // locker centred at (300, 120) is tapped at (100, 280), and the painter must still report
        // the locker as tapped.
        watch.tap(WatchHost.SIZE - (int) locker.getPosX(), WatchHost.SIZE - (int) locker.getPosY());
        assertTrue(((WatchFacePainter) WatchHost.field(watch.engine, "mPainter")).mLocker.get());
    }

    // --- Shortcut corners

    @Test
    public void eachCornerStartsItsApp() {
        // Each pair holds a corner key and the class its default shortcut must start. The key is
        // also the assertion message, so a failure names the corner.
        String[][] corners = {
                {"SHORTCUT_TLEFT", "com.google.android.clockwork.flashlight.FlashlightActivity"},
                {"SHORTCUT_TRIGHT", "com.google.android.deskclock.TimerGatewayActivity"},
                {"SHORTCUT_BLEFT", "com.google.android.deskclock.AlarmGatewayActivity"},
                {"SHORTCUT_BRIGHT", "com.google.android.deskclock.StopwatchActivity"}};
        for (String[] corner : corners) {
            tap(corner[0]);
            // getNextStartedActivity removes one intent per call, so each corner's intent is read
            // before the next corner is tapped.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(corner[0], corner[1], started.getComponent().getClassName());
            assertEquals(Intent.ACTION_MAIN, started.getAction());
        }
    }

    @Test
    public void missingAppToastsAndOpensTheStorePage() {
        // With activity checking on, starting an intent that no resolve info matches fails. Only
        // the store page intent is registered here, so the clock shortcut cannot start.
        shadowOf(app).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.deskclock"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, resolveInfo("com.android.vending", "Store", "Store"));
        tap("SHORTCUT_BRIGHT");
        assertEquals(app.getString(R.string.unableShortcut), ShadowToast.getTextOfLatestToast());
        // The started intent is read only after two more seconds of looper time, so a store page
        // opened after a delay still counts.
        watch.run(Duration.ofSeconds(2));
        assertEquals(store.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void customShortcutIsPickedFromTheLauncherApps() throws Exception {
        // With corner value 10 and no custom shortcut stored, the tap opens the picker activity
        // instead of an app.
        config("SHORTCUT_TLEFT", 10);
        tap("SHORTCUT_TLEFT");
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsCustomShortcutActivity.class.getName(), picker.getComponent().getClassName());

        ResolveInfo notepad = resolveInfo("org.example.notes", "org.example.notes.Main", "Notepad");
        // The fake app is registered both as a launcher match and as an installed activity. This
        // lets it appear in the picker's list and also be resolved when the corner is tapped
        // later.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), notepad);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(notepad.activityInfo);
        config("SHORTCUT_TLEFT", 0); // the settings list opens the picker for a slot not yet custom
        SettingsCustomShortcutActivity activity = Robolectric.buildActivity(SettingsCustomShortcutActivity.class,
                new Intent(picker).putExtra("value", 10)).setup().get();
        RecyclerView list = activity.findViewById(fr.beldelin.wear.watch.frameworkwear.R.id.recycler_view);
        // The list is measured and laid out by hand so the RecyclerView creates its rows.
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out.
        list.measure(400, 400);
        list.layout(0, 0, 400, 400);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        watch.run(Duration.ofSeconds(1));

        // The choice is stored as package;activity under CUSTOM_SHORTCUT_VALUE0 in the default
        // shared preferences. The same key is the one the top-left corner reads in the next test.
        assertEquals("org.example.notes;org.example.notes.Main",
                PreferenceManager.getDefaultSharedPreferences(app).getString("CUSTOM_SHORTCUT_VALUE0", ""));
        assertTrue(activity.isFinishing());
        watch.run(Duration.ofSeconds(1));
        // The face shows the label in upper case: Notepad becomes NOTEPAD.
        assertEquals("NOTEPAD", watch.widgetText("SHORTCUT_TLEFT"));
        // This drops any intents queued since the picker was read, so the next read returns what
        // this tap starts.
        shadowOf(app).clearNextStartedActivities();
        tap("SHORTCUT_TLEFT");
        assertEquals("org.example.notes.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void customShortcutWhoseAppIsGoneSaysSo() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("CUSTOM_SHORTCUT_VALUE0", "org.example.gone;org.example.gone.Main").commit();
        config("SHORTCUT_TLEFT", 10);
        // With activity checking on, starting the unregistered app fails, and the face answers
        // with the custom-shortcut toast.
        shadowOf(app).checkActivities(true);
        tap("SHORTCUT_TLEFT");
        assertEquals(app.getString(R.string.unableShortcutCustom), ShadowToast.getTextOfLatestToast());
    }

    // --- Widget taps open their screens

    @Test
    public void widgetTapsOpenTheirScreens() {
        config("INTERACTIV_MODE", 0);
        tap("BATT_WATCH");
        Intent battery = shadowOf(app).getNextStartedActivity();
        assertEquals(BatteryActivity.class.getName(), battery.getComponent().getClassName());
        assertEquals(BatteryActivity.BATTERY_SCREEN_WATCH, battery.getIntExtra("screenType", 0));

        config("WIDGET_CENTER", 4);
        // The noperm payload is handed straight to the engine's message listener under the gmail
        // sub-path. The center widget set to 4 then sends its tap to the phone permission screen.
        message("/phonegmail", "noperm");
        tap("WIDGET_CENTER");
        Intent permission = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestPermissionOnPhoneActivity.class.getName(), permission.getComponent().getClassName());
        // The widget id extra carries the slot's config value, 4. The default of -1 keeps a
        // missing extra from passing.
        assertEquals(4, permission.getIntExtra(RequestPermissionOnPhoneActivity.EXTRA_WIDGET_ID, -1));
    }

    @Test
    public void unsyncedPhoneBatteryOpensTheNotSyncedScreen() {
        // Six seconds of looper time pass with no phone data sent in before the phone battery area
        // is tapped.
        watch.run(Duration.ofSeconds(6));
        tap("BATT_MOBILE");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetNotSynchedActivity.class.getName(), opened.getComponent().getClassName());
        // The not-synced screen receives the config key of the widget that was tapped.
        assertEquals("BATT_MOBILE", opened.getStringExtra(WidgetNotSynchedActivity.CONFIG_KEY));
    }

    @Test
    public void liquidCountReachesTheFace() {
        config("WIDGET_CENTER", 12);
        Intent change = new Intent(LiquidActivity.LIQUID_CHANGE_INTENT_KEY)
                .putExtra(LiquidActivity.LIQUID_CHANGE_DATA_KEY, LiquidActivity.COFFEE_DATA)
                .putExtra(LiquidActivity.LIQUID_CHANGE_VALUE_KEY, 3);
        // The count reaches the face through a local broadcast, not through the config map. The
        // action and keys are the ones LiquidActivity defines.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).sendBroadcast(change);
        watch.run(Duration.ofSeconds(1));
        // After one second the center slot's text is the sent value, 3.
        assertEquals("3", watch.widgetText("WIDGET_CENTER"));
    }

    // --- Complications

    @Test
    public void complicationSlotIsChosenThenDrawsItsProvider() throws InterruptedException {
        config("WIDGET_CENTER", 8);
        InteractiveAreaComplication slot = (InteractiveAreaComplication) area("WIDGET_CENTER");
        // Value 8 makes the center a complication slot, and it reports that it needs a
        // complication until a provider is chosen.
        assertTrue(slot.shouldDefineComplication());

        tap("WIDGET_CENTER");
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(ComplicationRequestActivity.class.getName(), request.getComponent().getClassName());
        ActivityController<ComplicationRequestActivity> requestActivity =
                Robolectric.buildActivity(ComplicationRequestActivity.class, request).setup();
        // The chain is followed by hand. The tap starts ComplicationRequestActivity, that activity
        // starts the chooser for a result, and the chooser's first content child is its provider
        // list.
        Intent chooserIntent = shadowOf(requestActivity.get()).getNextStartedActivityForResult().intent;
        ComplicationHelperActivity chooser = Robolectric.buildActivity(ComplicationHelperActivity.class, chooserIntent).setup().get();
        ListView providers = (ListView) ((ViewGroup) chooser.findViewById(android.R.id.content)).getChildAt(0);
        providers.performItemClick(null, 1, 1); // "Watch battery"
        // the config change of the start may reach the engine late from its thread and rebuild the areas
        for (int i = 0; i < 50 && !"80%".equals(watch.widgetText("WIDGET_CENTER")); i++) {
            watch.run(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        // The area is looked up again because the areas may have been rebuilt, which would leave
        // the earlier slot reference stale.
        assertFalse(((InteractiveAreaComplication) area("WIDGET_CENTER")).shouldDefineComplication());
        // 80% is the battery level WatchHost sets when it builds the device.
        assertEquals("80%", watch.widgetText("WIDGET_CENTER"));
    }

    @Test
    public void complicationDataIsDrawnByType() {
        config("WIDGET_CENTER", 8);
        // Mode 0 lets the later taps follow the complication's own tap action instead of a mode
        // toast.
        config("INTERACTIV_MODE", 0);
        InteractiveAreaComplication slot = (InteractiveAreaComplication) area("WIDGET_CENTER");
        // Every dispatch below is addressed to this id.
        int id = slot.getComplicationId();

        complication(id, new ComplicationData.Builder(ComplicationData.TYPE_SHORT_TEXT)
                .setShortText(ComplicationText.plainText("21℃")).build());
        // The ℃ sign from the provider is shown as a degree sign plus C, so 21℃ becomes 21°C.
        assertEquals("21°C", WatchHost.field(slot, "mText"));

        complication(id, new ComplicationData.Builder(ComplicationData.TYPE_ICON)
                .setIcon(Icon.createWithResource(app, R.drawable.heart)).build());
        // Icon and small-image data both end in mDisplayedIcon, which iconOf polls because loading
        // is not immediate.
        assertNotNull(iconOf(slot));

        complication(id, new ComplicationData.Builder(ComplicationData.TYPE_SMALL_IMAGE)
                .setSmallImage(Icon.createWithResource(app, R.drawable.heart))
                .setImageStyle(ComplicationData.IMAGE_STYLE_PHOTO).build());
        assertNotNull(iconOf(slot));

        complication(id, new ComplicationData.Builder(ComplicationData.TYPE_NO_DATA).build());
        // Data of type no-data shows two dashes in place of text.
        assertEquals("--", WatchHost.field(slot, "mText"));

        Intent target = new Intent().setComponent(new ComponentName("org.example.weather", "org.example.weather.Main"));
        complication(id, new ComplicationData.Builder(ComplicationData.TYPE_RANGED_VALUE)
                .setValue(30).setMinValue(0).setMaxValue(60)
                .setShortText(ComplicationText.plainText("30"))
                .setTapAction(PendingIntent.getActivity(app, 0, target, PendingIntent.FLAG_IMMUTABLE)).build());
        // For a ranged value the slot keeps the number itself, here 30 within 0 to 60, in mVal.
        assertEquals(30f, (float) WatchHost.field(slot, "mVal"), 0.01f);
        tap("WIDGET_CENTER");
        // A tap on a slot that has a tap action starts the target component of that PendingIntent.
        assertEquals(target.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());

        complication(id, new ComplicationData.Builder(ComplicationData.TYPE_NO_PERMISSION).build());
        // After no-permission data, the same tap opens the slot's permission request activity
        // instead.
        tap("WIDGET_CENTER");
        assertEquals(InteractiveAreaComplication.ComplicationPermissionRequestActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    // --- helpers

    private void complication(int id, ComplicationData data) {
        // The data is handed to the engine under the slot's id, just as a provider update would
        // arrive.
        watch.engine.dispatchComplicationData(id, data);
        watch.run(Duration.ofMillis(1600)); // the slot takes data after 500 ms, the face draws each second
    }

    /** The icon the slot draws once the system loaded it (Icon loads drawables off the main thread). */
    private Object iconOf(InteractiveArea slot) {
        // This polls up to 20 times at 200 ms, four seconds of looper time in all. It returns null
        // if the icon never arrives, and the caller's assertNotNull then fails.
        for (int i = 0; i < 20 && WatchHost.field(slot, "mDisplayedIcon") == null; i++) {
            watch.run(Duration.ofMillis(200));
        }
        return WatchHost.field(slot, "mDisplayedIcon");
    }

    private void message(String subPath, String data) {
        ((MessageClient.OnMessageReceivedListener) watch.engine).onMessageReceived(new MessageEvent() {
            @Override
            public String getPath() {
                // The path is the application's feature path followed by the sub-path, which is
                // how the engine's listener sees a real message.
                return AbstractWearApplication.getInstance().getFeaturePath() + subPath;
            }

            @Override
            public byte[] getData() {
                // The payload is the string's bytes in the platform default charset.
                return data.getBytes();
            }
        });
    }

    private static ResolveInfo resolveInfo(String pkg, String activity, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = activity;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        // The same label is set on both the resolve info and the activity info, and the package is
        // set on both the activity and its application info.
        info.nonLocalizedLabel = info.activityInfo.nonLocalizedLabel = label;
        return info;
    }

    private void config(String key, int value) {
        DataMap map = new DataMap();
        map.putInt(key, value);
        // Only this one key is overwritten in the stored map; all other keys keep their values.
        WatchFaceUtil.overwriteKeysInConfigDataMap(app, AbstractWearApplication.getInstance().getFeaturePath(), map, null);
        // One second of looper time lets the engine apply the change before the test's next step.
        watch.run(Duration.ofSeconds(1));
    }

    private DataMap config() {
        DataMap[] found = new DataMap[1];
        // The one-slot array lets the callback hand back the map. found[0] stays null if the
        // callback has not run within the 500 ms that follow.
        WatchFaceUtil.fetchConfigDataMap(app, AbstractWearApplication.getInstance().getFeaturePath(), map -> found[0] = map);
        watch.run(Duration.ofMillis(500));
        return found[0];
    }

    /** Taps the middle of the area the engine registered under that key. */
    private void tap(String key) {
        InteractiveArea area = area(key);
        // The area's position is cast to int, dropping any fraction, and the test fails if the
        // engine does not accept the tap.
        assertTrue(watch.tap((int) area.getPosX(), (int) area.getPosY()));
    }

    private InteractiveArea area(String key) {
        return watch.area(key);
    }
}
