/*
 * Drives the watch face's settings list under Robolectric to reach three screens, and checks what
 * each screen shows or does. Before each test, the application gets the watch qualifier, the watch
 * system feature and one installed companion package, and the data layer is pointed at a fresh
 * temporary folder through a system property. The phone helper writes a node file into that
 * folder, so the screens see a phone with or without the companion capability. openFromSettings
 * finds a settings row by its text, selects it and builds whatever activity the resulting intent
 * names. Intents sent to the phone are read back as files under the same folder.
 */
package fr.beldelin.wear.watch.frameworkwear.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.frameworkwear.R;
import fr.beldelin.wear.watch.frameworkwear.settings.IController;
import fr.beldelin.wear.watch.racing.settings.MainSettingsActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/** The companion screens of the watch settings list: companion check, version (debug mode) and the debug screen. */
@RunWith(RobolectricTestRunner.class)
public class CompanionActivitiesTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private File mDataLayer;
    private Application mApp;

    @Before
    public void watchDevice() throws IOException {
        mDataLayer = mFolder.newFolder("datalayer");
        // The property is set before any activity is built, so nodes are read from, and intents
        // written to, this test's own folder and do not carry over between tests.
        System.setProperty("wear.datalayer.dir", mDataLayer.getPath());
        RuntimeEnvironment.setQualifiers("+watch");
        mApp = RuntimeEnvironment.getApplication();
        // Both the "+watch" qualifier and the feature flag are set, so resource selection and
        // feature checks agree that the device is a watch.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.google.android.wearable.app";
        companion.versionCode = 720000001;
        // Both companion-check tests share this install and differ only in the capabilities the
        // phone node advertises.
        shadowOf(mApp.getPackageManager()).installPackage(companion);
    }

    @Test
    public void companionCheckFindsThePhoneAppByItsCapability() throws IOException {
        // The phone advertises exactly the companion capability string, so the check shows the
        // installed message and leaves the open button invisible rather than gone.
        phone(mApp.getString(R.string.capabilityCompanion));
        Activity check = openFromSettings(R.string.config_settings);

        assertEquals(mApp.getString(R.string.config_settings_welcome) + mApp.getString(R.string.config_settings_installed),
                check.<TextView>findViewById(R.id.information_text_view).getText().toString());
        assertEquals(View.INVISIBLE, check.findViewById(R.id.remote_open_button).getVisibility());
    }

    @Test
    public void withoutThePhoneAppTheCheckOpensTheStoreOnThePhone() throws Exception {
        // An empty capabilities entry gives a phone node that advertises nothing, which leads to
        // the install message and a visible button.
        String phoneId = phone("");
        Activity check = openFromSettings(R.string.config_settings);

        assertEquals(mApp.getString(R.string.config_settings_welcome) + mApp.getString(R.string.config_settings_install_companion),
                check.<TextView>findViewById(R.id.information_text_view).getText().toString());
        View open = check.findViewById(R.id.remote_open_button);
        assertEquals(View.VISIBLE, open.getVisibility());

        open.performClick();
        // The click's work goes through the main looper, so it must run before the intents folder
        // is listed.
        idle();
        // listFiles returns null when nothing ever created the folder, so a send that never
        // happened fails here with a NullPointerException instead of the count assertion.
        File[] sent = new File(mDataLayer, "intents/" + phoneId).listFiles();
        assertEquals(1, sent.length);
        // Each sent intent is stored as one file holding its intent-scheme URI; parsing it back
        // gives the data the phone is asked to open.
        Intent store = Intent.parseUri(new String(Files.readAllBytes(sent[0].toPath())), Intent.URI_INTENT_SCHEME);
        assertEquals(AbstractApplication.getInstance().getPlayStoreUri(), store.getDataString());
    }

    @Test
    public void elevenVersionTapsTurnDebugOnAndTheDebugScreenTurnsItOff() {
        Activity version = openFromSettings(R.string.config_version);
        View logo = version.findViewById(R.id.remote_open_button);
        // Ten taps leave debug off and the eleventh turns it on, so this pins the threshold at
        // exactly eleven.
        for (int i = 0; i < 10; i++) {
            logo.performClick();
        }
        assertFalse(debug());
        logo.performClick();
        assertTrue(debug());

        Activity debugScreen = openFromSettings(R.string.config_debug);
        RecyclerView list = debugScreen.findViewById(R.id.wearable_recycler_view);
        assertTrue(list.getAdapter().getItemCount() > 1);   // the button, then the log stack
        // The adapter is driven by hand: a holder of the first item's view type is created and
        // bound to position 0, the button row.
        RecyclerView.ViewHolder button = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().onBindViewHolder(button, 0);
        button.itemView.findViewById(R.id.helper_button).performClick();
        assertFalse(debug());
        // The one button both clears the flag and finishes the debug screen.
        assertTrue(debugScreen.isFinishing());
    }

    // --- the watch's side

    /** The phone device's node in the data layer folder, advertising the given capabilities; returns its id. */
    private String phone(String capabilities) throws IOException {
        // The node file is a properties file with id, displayName and capabilities; the returned
        // id names the per-node folder under intents/ where sent intents land.
        File node = new File(mDataLayer, "nodes/phone.properties");
        node.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(node)) {
            out.write("id=0000beef\ndisplayName=phone\ncapabilities=" + capabilities + "\n");
        }
        return "0000beef";
    }

    /** Opens the watch face's settings list, taps the row with that text and starts the screen it asks for. */
    private Activity openFromSettings(int text) {
        // A new settings activity is built on each call, so earlier calls only leave their effects
        // in shared preferences and the data-layer folder.
        Activity main = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        idle();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        int position = 0;
        // Walks positions from 0, binding each one into a view-type-0 holder and comparing the
        // holder's toString with the wanted text; the loop only ends on a match.
        while (true) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().onBindViewHolder(row, position);
            if (row.toString().equals(mApp.getString(text))) {
                break;
            }
            position++;
        }
        ((IController) main).itemSelected(position);
        // Robolectric records the started intent instead of launching it, so the helper launches
        // it itself below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private boolean debug() {
        // Debug mode is the "DEBUG" boolean in the default shared preferences, read as false when
        // it is absent.
        return PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("DEBUG", false);
    }

    private static void idle() {
        // Advancing 600 ms runs delayed tasks due in that window, then idle runs anything those
        // tasks posted for now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
