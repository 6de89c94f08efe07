/*
 * Tests the settings activity against a file-backed data layer kept in a temporary folder.
 * watchNode writes a watch node file and its config item, as a watch would leave them, before the
 * activity starts. watchInbox decodes the messages the phone wrote for that node. Each test starts
 * the activity, acts on rows, buttons or the drawer, and runs the looper. It then checks the
 * inbox, the saved CURRENT_DATA string, dialog texts, toasts, started intents or the pixels of the
 * preview surface.
 */
package fr.beldelin.wear.watch.racing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.wearable.DataMap;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.frameworkmobile.activity.CorruptedInstallActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.WelcomeSession;
import fr.beldelin.wear.watch.frameworkmobile.preset.Preset;
import fr.beldelin.wear.watch.frameworkmobile.utils.CollectHelper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Arrays;
import java.util.List;

/** The phone's settings screen through the launcher activity. */
@RunWith(PhoneTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowScreenSurfaceView.class)
public class PhoneSettingsTest {
    /**
     * This id names the node in watch.properties and the items/ and inbox/ subfolders, so all
     * three must agree for the phone to read the config and for watchInbox to find its messages.
     */
    private static final String WATCH_ID = "0a1b2c3d";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Before
    public void setUp() {
        // The property is set before any activity starts, so every data layer file goes into this
        // test's folder.
        System.setProperty("wear.datalayer.dir", mFolder.getRoot().getPath());
        // Skipping first launch keeps the launcher on the settings screen instead of the welcome
        // slides.
        new WelcomeSession(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
    }

    /** A watch start ran before: the watch node and its config DataItem, as the watch app leaves them. */
    private void watchNode(DataMap config) throws IOException {
        File nodes = new File(mFolder.getRoot(), "nodes");
        nodes.mkdirs();
        Context app = RuntimeEnvironment.getApplication();
        // The watch advertises the app's own capability list; the array ["a","b"] becomes
        // "capabilities=a,b" in the file.
        String[] capabilities = app.getResources().getStringArray(R.array.android_wear_capabilities);
        Files.writeString(new File(nodes, "watch.properties").toPath(),
                "id=" + WATCH_ID + "\ndisplayName=watch\ncapabilities=" + String.join(",", capabilities) + "\n");
        // URL-encoding turns each slash of the feature path into %2F, so the whole path becomes
        // one file name under items/<id>.
        File item = new File(mFolder.getRoot(), "items/" + WATCH_ID + "/"
                + URLEncoder.encode(AbstractApplication.getInstance().getFeaturePath(), StandardCharsets.UTF_8));
        item.getParentFile().mkdirs();
        // The item holds the DataMap's serialized bytes.
        Files.write(item.toPath(), config.toByteArray());
    }

    /** The messages the phone left for the watch: path -> DataMap payload, oldest first. */
    private List<String> watchInbox() throws IOException {
        List<String> messages = new ArrayList<>();
        // listFiles returns null when the folder does not exist because nothing was sent, and that
        // case yields an empty list.
        File[] files = new File(mFolder.getRoot(), "inbox/" + WATCH_ID).listFiles();
        if (files == null) {
            return messages;
        }
        // Sorting makes the list order depend only on the file names, not on the order the file
        // system lists them.
        Arrays.sort(files);
        for (File file : files) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                // Each record is an int and a string that are skipped, then the path, then an int
                // length and that many payload bytes.
                in.readInt();
                in.readUTF();
                String path = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                // An empty payload leaves the path followed by a bare space, as in the touch-areas
                // test's expected "…/watchfacetouchareas ".
                messages.add(path + " " + (data.length == 0 ? "" : DataMap.fromByteArray(data)));
            }
        }
        return messages;
    }

    private static WatchFaceCompanionConfigActivity settings() {
        return PhoneHost.start(WatchFaceCompanionConfigActivity.class);
    }

    private static <T extends View> T row(WatchFaceCompanionConfigActivity activity, String key, int id) {
        // T is inferred from the caller's assignment, so one helper returns a switch, an edit text
        // or a button from the row tagged "layout_" + key.
        return activity.getWindow().getDecorView().findViewWithTag("layout_" + key).findViewById(id);
    }

    /** The texts of the dialogs on screen. */
    private static String dialogs() {
        StringBuilder texts = new StringBuilder();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that were shown and then dismissed are skipped.
            if (dialog.isShowing()) {
                // Each dialog adds its list's toString, so the result looks like "[A, B][C]";
                // callers only test with contains.
                texts.append(PhoneHost.texts(dialog.getWindow().getDecorView()));
            }
        }
        return texts.toString();
    }

    private static String currentData() {
        // Returns "" when nothing has been saved yet.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("CURRENT_DATA", "");
    }

    @Test
    public void withoutWatchShowsNoDeviceAndCardsFromTheSavedConfig() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("CURRENT_DATA", "NEEDLES=0;").commit();
        WatchFaceCompanionConfigActivity activity = settings();

        // The integrity check passes, the settings screen stays
        assertFalse(activity.isFinishing());
        // getNextStartedActivity takes intents off the queue one by one, so this read also
        // consumes any start made in onCreate before the button's intent is read below.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertTrue(next == null || !CorruptedInstallActivity.class.getName().equals(next.getComponent().getClassName()));
        // Without a watch: the "no device" dialog, cards from CURRENT_DATA
        assertTrue(dialogs(), dialogs().contains(activity.getString(R.string.title_no_device_connected)));
        // "NEEDLES=0;" in CURRENT_DATA shows as an unchecked switch.
        assertFalse(((SwitchCompat) row(activity, "NEEDLES", R.id.theSwitch)).isChecked());
        // The battery-optimisation warning and its button
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mySwitchBatteryPerm).getVisibility());
        activity.findViewById(R.id.buttonBatteryApp).performClick();
        // This is the intent the battery button started, since the earlier one was already taken
        // off the queue.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void corruptedInstallShowsTheReinstallScreen() {
        // Started directly, the activity shows its own screen with no integrity check in front of
        // it.
        Activity activity = PhoneHost.start(CorruptedInstallActivity.class);
        List<String> texts = PhoneHost.texts(activity.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Re-install app"));
    }

    @Test
    public void readsTheWatchConfigAndSendsAChangeOnceAndSavesIt() throws IOException {
        DataMap config = new DataMap();
        // The watch config turns NEEDLES off, which the card should mirror.
        config.putInt("NEEDLES", 0);
        watchNode(config);
        WatchFaceCompanionConfigActivity activity = settings();

        // The watch's DataItem feeds the cards; no "no device" dialog
        assertFalse(dialogs(), dialogs().contains(activity.getString(R.string.title_no_device_connected)));
        assertFalse(((SwitchCompat) row(activity, "NEEDLES", R.id.theSwitch)).isChecked());
        assertTrue(row(activity, "WEEK_ISO", R.id.theSwitch).isEnabled());
        // premium-gated rows stay locked for the unpaid user
        assertFalse(row(activity, "BACKGROUND_SW", R.id.theSwitch).isEnabled());

        // A change goes once to the watch node and into CURRENT_DATA
        row(activity, "WEEK_ISO", R.id.theSwitch).performClick();
        PhoneHost.run(Duration.ofSeconds(1));
        // One click gives exactly one message: the feature path with payload {WEEK_ISO=1}.
        assertEquals(List.of(AbstractApplication.getInstance().getFeaturePath() + " {WEEK_ISO=1}"), watchInbox());
        assertTrue(currentData(), currentData().contains("WEEK_ISO=1"));
    }

    @Test
    public void driverNameRefusesSeparators() throws IOException {
        watchNode(new DataMap());
        WatchFaceCompanionConfigActivity activity = settings();
        EditText name = row(activity, "DRIVER_NAME", R.id.theEditText);
        // Names containing "=", "|" or ";" are refused, each with the same toast, and nothing
        // reaches the watch.
        for (String refused : new String[] {"a=b", "a|b", "a;b"}) {
            name.setText(refused);
            activity.findViewById(R.id.send).performClick();
            assertEquals(activity.getString(R.string.charNotAllowed), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(List.of(), watchInbox());
        name.setText("Max");
        activity.findViewById(R.id.send).performClick();
        // After the three refusals, only the accepted name is in the inbox.
        assertEquals(List.of(AbstractApplication.getInstance().getFeaturePath() + " {DRIVER_NAME=Max}"), watchInbox());
    }

    @Test
    public void previewDrawsTheFaceAndRedrawsOnAChange() throws IOException {
        watchNode(new DataMap());
        WatchFaceCompanionConfigActivity activity = settings();
        // Takes the first surface view under the preview container; get(0) throws if none exists.
        SurfaceView preview = PhoneHost.surfaces(activity.findViewById(R.id.previewContainer)).get(0);
        ShadowScreenSurfaceView surface = Shadow.extract(preview);
        // The shadow has posted at least one frame to the surface.
        assertTrue(surface.posted() > 0);
        // The copy freezes this frame, so the later comparison is not against a bitmap that is
        // drawn into again.
        Bitmap before = surface.surface().copy(Bitmap.Config.ARGB_8888, false);
        Set<Integer> colours = new HashSet<>();
        // Every 8th pixel along the middle row is sampled; a 400-pixel-wide surface gives 50
        // samples.
        for (int x = 0; x < before.getWidth(); x += 8) {
            colours.add(before.getPixel(x, before.getHeight() / 2));
        }
        // More than three distinct colours means a face was drawn, not a blank fill.
        assertTrue(colours.toString(), colours.size() > 3);

        row(activity, "NEEDLES", R.id.theSwitch).performClick();
        PhoneHost.run(Duration.ofSeconds(1));
        // sameAs compares pixels, so any redraw after the NEEDLES change makes the two frames
        // differ.
        assertFalse(before.sameAs(surface.surface()));
    }

    @Test
    public void presetLoadShowsItsHours() throws IOException {
        watchNode(new DataMap());
        WatchFaceCompanionConfigActivity activity = settings();
        Preset preset = new Preset();
        preset.setIntValue("VIBRATE_FROM", 7);
        preset.setIntValue("VIBRATE_TO", 22);
        activity.applyPreset(preset);
        // Both hours are shown on the VIBRATE_FROM row: 7 as "7:00" on its from button and 22 as
        // "22:00" on its to button.
        assertEquals("7:00", ((TextView) row(activity, "VIBRATE_FROM", R.id.buttonFrom)).getText().toString());
        assertEquals("22:00", ((TextView) row(activity, "VIBRATE_FROM", R.id.buttonTo)).getText().toString());
    }

    @Test
    public void touchAreasButtonSendsAgainAsSoonAsItIsBack() throws Exception {
        watchNode(new DataMap());
        WatchFaceCompanionConfigActivity activity = settings();
        Button button = activity.findViewById(R.id.buttonTouchAreas);
        // The time is taken before the first tap so the wait below is measured from it.
        long tap = System.currentTimeMillis();
        button.performClick();
        PhoneHost.run(Duration.ofSeconds(5));
        // the throttle reads the wall clock: the second tap comes 5 s after the first on it too
        Thread.sleep(Math.max(0, tap + 5100 - System.currentTimeMillis()));
        assertTrue(button.isEnabled());
        button.performClick();
        PhoneHost.run(Duration.ofSeconds(1));
        String touch = AbstractApplication.getInstance().getFeaturePath() + "/watchfacetouchareas ";
        // Two identical messages with empty payloads show that both taps were sent.
        assertEquals(List.of(touch, touch), watchInbox());
    }

    @Test
    public void drawerStartsItsIntentsAndCollectSwitchesSaveTheirSettings() {
        // The flags are set to a known start, crash on and usage off, so that one click on each
        // switch flips them to usage on and crash off.
        CollectHelper.getInstance().setCollectCrash(true);
        CollectHelper.getInstance().setCollectUsage(false);
        WatchFaceCompanionConfigActivity activity = settings();
        NavigationView drawer = activity.findViewById(R.id.nav_view);

        drawer.getMenu().performIdentifierAction(R.id.nav_permissions, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The settings intent's data URI carries the app's package name as its scheme-specific
        // part.
        assertEquals(activity.getPackageName(), intent.getData().getSchemeSpecificPart());

        drawer.getMenu().performIdentifierAction(R.id.nav_collect, 0);
        // The looper runs so that the collect dialog is shown before it is looked up.
        PhoneHost.run(Duration.ofSeconds(1));
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.collectQuestion);
        assertNotNull(dialog);
        dialog.findViewById(R.id.collectSwitchUsage).performClick();
        dialog.findViewById(R.id.collectSwitchCrash).performClick();
        assertTrue(CollectHelper.getInstance().canCollectUsage());
        assertFalse(CollectHelper.getInstance().canCollectCrash());
    }
}
