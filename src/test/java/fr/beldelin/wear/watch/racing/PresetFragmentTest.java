/*
 * Drives the phone's preset dialog on WatchFaceCompanionConfigActivity for a premium user, under
 * PhoneTestRunner. setUp gives each test a new data-layer folder with a watch node file already in
 * it, so messages the phone sends to that node land as files in watchInbox; the first test reads
 * them back to check the config sent. openPresets closes any open "dialogLoad" fragment and taps
 * the button again, so each step works on a freshly built dialog, and typeDriverName changes a
 * settings card as the user does. The second test round-trips a shared preset through import and
 * checks that bad input shows the matching toast and stores nothing.
 */
package fr.beldelin.wear.watch.racing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.framework.InAppPremiumManager;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.WelcomeSession;
import fr.beldelin.wear.watch.frameworkmobile.preset.Preset;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The preset dialog of the settings screen (paid user): built-ins, save, load to cards and watch, import rules. */
@RunWith(PhoneTestRunner.class)
public class PresetFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SharedPreferences prefs;
    private File watchInbox;
    private WatchFaceCompanionConfigActivity activity;

    @Before
    public void setUp() throws Exception {
        File layer = folder.newFolder("datalayer");
        System.setProperty("wear.datalayer.dir", layer.getPath());
        Application app = RuntimeEnvironment.getApplication();
        // the watch app ran once with this folder: its node is known to the phone
        Files.createDirectories(layer.toPath().resolve("nodes"));
        // The id written here also names the inbox folder below, so the two must stay equal; the
        // capabilities line uses the phone's capabilityWear string.
        Files.writeString(layer.toPath().resolve("nodes/watch.properties"),
                "id=0000beef\ndisplayName=watch\ncapabilities=" + app.getString(R.string.capabilityWear) + "\n");
        watchInbox = new File(layer, "inbox/0000beef");
        // Marks the welcome flow as done, so the settings screen opens directly.
        new WelcomeSession(app).setFirstTimeLaunch(false);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the activity started next already sees the premium flag.
        prefs.edit().putBoolean(InAppPremiumManager.PREMIUM_PREF, true).commit();
        activity = PhoneHost.start(WatchFaceCompanionConfigActivity.class);
    }

    @Test
    public void savedPresetLoadsIntoCardsAndWatch() throws Exception {
        View dialog = openPresets();
        // The built-ins, in spinner order.
        assertEquals(Arrays.asList("Default", "Bee", "Canvas", "Carbon", "Cloth", "Military"), listed(dialog));

        typeDriverName("MINE");
        ((EditText) dialog.findViewById(R.id.editNamePreset)).setText("");
        dialog.findViewById(R.id.buttonSave).performClick();
        assertEquals(activity.getString(R.string.choosePresetName), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.editNamePreset)).setText("Mine");
        dialog.findViewById(R.id.buttonSave).performClick();
        PhoneHost.run(Duration.ofSeconds(1));
        // A saved preset is stored under its name as one string of "KEY=value;" pairs.
        assertTrue(prefs.getString("Mine", "").contains("DRIVER_NAME=MINE;"));

        // changed since: loading asks first, then the cards and the watch get the saved preset
        typeDriverName("OTHER");
        // Clears what was sent so far, so the inbox holds only messages sent from here on.
        deleteAll(watchInbox);
        dialog = openPresets();
        Spinner spinner = dialog.findViewById(R.id.spinnerAvailablePresets);
        // The position is found by name in the spinner's own list.
        spinner.setSelection(listed(dialog).indexOf("Mine"));
        dialog.findViewById(R.id.buttonLoad).performClick();
        // The cards changed since the save, so loading first shows this confirmation; the positive
        // button goes on with the load.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PhoneHost.run(Duration.ofSeconds(1));

        assertEquals("MINE", driverNameField().getText().toString());
        assertEquals("Mine", prefs.getString(Preset.PRESET_NAME_KEY, ""));
        Preset saved = new Preset();
        // The expected data is rebuilt from the stored string, not from the cards.
        saved.loadFromData("Mine", prefs.getString("Mine", ""));
        // one config message (other paths, such as the premium sync, may also be waiting)
        List<DataMap> configs = new ArrayList<>();
        for (File message : watchInbox.listFiles()) {
            // Each message file holds an int, a UTF string, the path as a UTF string, then an int
            // length and that many payload bytes; the first two fields are read and skipped.
            try (DataInputStream in = new DataInputStream(new FileInputStream(message))) {
                in.readInt();
                in.readUTF();
                String path = in.readUTF();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                // Only the config path is kept, because other messages may also be waiting.
                if (path.equals("/watch_face_config/themaracing")) {
                    configs.add(DataMap.fromByteArray(payload));
                }
            }
        }
        // Exactly one config message, equal to the saved preset's data.
        assertEquals(Arrays.asList(saved.getDataMap()), configs);
    }

    @Test
    public void importTakesSharedTextAndRefusesOthers() throws Exception {
        View dialog = openPresets();
        dialog.findViewById(R.id.buttonShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text holds the preset after the first blank line; split keeps that second
        // part.
        String shared = mail.getStringExtra(Intent.EXTRA_TEXT).split("\n\n")[1];
        String original = prefs.getString("Default", "");
        assertTrue(original.endsWith(";"));

        // After removing "Default", importing the shared text must bring back the exact same
        // string.
        prefs.edit().remove("Default").commit();
        importText(shared);
        assertEquals(original, prefs.getString("Default", ""));

        String invalid = activity.getString(R.string.invalidPresetimport);
        // Each pair is an input and the toast it must show: an empty text gives noPresetImport;
        // text that is not Base64, text not starting with '[', a name holding ']' and another
        // package name each give invalidPresetimport.
        String[][] refused = {
                {"", activity.getString(R.string.noPresetImport)},
                {"not Base64!", invalid},
                {encode("x" + activity.getPackageName() + "|Odd|SCREEN_ON_DURATION=0;]"), invalid},
                {encode("[" + activity.getPackageName() + "|Od]d|SCREEN_ON_DURATION=0;]"), invalid},
                {encode("[fr.beldelin.wear.watch.other|Odd|SCREEN_ON_DURATION=0;]"), invalid},
        };
        for (String[] text : refused) {
            // Reset before each case, so the toast read belongs to that input.
            ShadowToast.reset();
            importText(text[0]);
            // The input is the failure message, so a failing case shows which text it was.
            assertEquals(text[0], text[1], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused names reached the preferences.
        assertFalse(prefs.contains("Odd"));
        assertFalse(prefs.contains("Od]d"));
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
    }

    private void importText(String text) {
        View dialog = openPresets();
        ((EditText) dialog.findViewById(R.id.importPreset)).setText(text);
        dialog.findViewById(R.id.buttonImport).performClick();
        PhoneHost.run(Duration.ofSeconds(1));
    }

    /** Taps the preset button of the settings screen and returns the dialog's view. */
    private View openPresets() {
        // The open dialog is dismissed and given time to go before the button is tapped again;
        // otherwise the lookup below could find the old fragment.
        DialogFragment open = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogLoad");
        if (open != null) {
            open.dismiss();
            PhoneHost.run(Duration.ofMillis(100));
        }
        activity.findViewById(R.id.buttonManagePreset).performClick();
        PhoneHost.run(Duration.ofSeconds(1));
        // requireView throws if the fragment has no view yet.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogLoad")).requireView();
    }

    private static List<String> listed(View dialog) {
        Spinner spinner = dialog.findViewById(R.id.spinnerAvailablePresets);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add(spinner.getItemAtPosition(i).toString());
        }
        return names;
    }

    private EditText driverNameField() {
        // The card is found by its tag, then the edit text inside it.
        return activity.getWindow().getDecorView().findViewWithTag("layout_DRIVER_NAME").findViewById(R.id.theEditText);
    }

    /** Types the name on its card and taps send, as the user does. */
    private void typeDriverName(String name) {
        driverNameField().setText(name);
        // The send button applies the typed value; the one-second run lets it finish.
        activity.findViewById(R.id.send).performClick();
        PhoneHost.run(Duration.ofSeconds(1));
    }

    private static void deleteAll(File dir) {
        // listFiles returns null when the folder does not exist yet, as before any message
        // arrived.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
