/*
 * Starts each widget detail screen under Robolectric with the extras a widget tap would pass, and
 * checks the text, local broadcasts and data-layer writes it produces. Before each test, the data
 * layer is pointed at the temporary folder and the watch feature is enabled. phoneNode adds a
 * phone node advertising the companion capability for screens that must send something. start
 * builds an activity from a class and its extras, then runs the main looper for one second, and
 * text reads a TextView's string. Sent messages and intents are read back as files under the
 * folder, in subfolders named by the phone's id.
 */
package fr.beldelin.wear.watch.frameworkwear.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.wearable.complications.ComplicationHelperActivity;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.frameworkwear.R;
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

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The watch screens a widget tap opens and the complication chooser's host screen. */
@RunWith(RobolectricTestRunner.class)
public class WidgetActivitiesTest {
    /**
     * Used both as the id inside the node file and to find that node's inbox and intents folders.
     */
    private static final String PHONE_ID = "0000beef";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        // The root itself is used, so nodes/, inbox/ and intents/ are all created directly inside
        // it.
        System.setProperty("wear.datalayer.dir", folder.getRoot().getPath());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
    }

    @Test
    public void batteryScreenShowsLevelAndTimeLeft() {
        long twoHoursAgo = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2);
        // The detail packs its fields with "__": the level shown, an earlier level, and the
        // earlier reading's time in epoch millis. 40 now and 60 two hours ago is a drop of 10 per
        // hour.
        Activity activity = start(BatteryActivity.class, new Intent()
                .putExtra("screenType", BatteryActivity.BATTERY_SCREEN_MOBILE)
                .putExtra("screenDetail", "40__60__" + twoHoursAgo));
        assertEquals("40%", text(activity, R.id.batteryText));
        // 20 % lost in 2 h: the 40 % left last 4 h
        assertEquals(app.getString(R.string.int_data_battery) + "4h00", text(activity, R.id.batteryEstimated));
    }

    @Test
    public void emailsScreenCountsAndListsSenders() {
        // The detail starts with the count, then subject and sender pairs; each pair is listed as
        // sender, colon, subject, followed by a blank line.
        Activity activity = start(EmailsActivity.class, new Intent()
                .putExtra("screenDetail", "2__Lunch?__Alice__Report__Bob"));
        assertEquals(app.getResources().getQuantityString(R.plurals.int_count_emails, 2, 2), text(activity, R.id.emailText));
        assertEquals("Alice: Lunch?\n\nBob: Report\n\n", text(activity, R.id.emailDetail));
    }

    @Test
    public void liquidCounterStopsAtZeroAndTellsTheFace() {
        // A one-element array lets the anonymous receiver store the last value it got; -1 means
        // nothing arrived.
        int[] told = {-1};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told[0] = intent.getIntExtra(LiquidActivity.LIQUID_CHANGE_VALUE_KEY, -1);
            }
        }, new IntentFilter(LiquidActivity.LIQUID_CHANGE_INTENT_KEY));
        // The counter starts at 1, so the two decrements test the floor: the first reaches 0 and
        // the second must stay at 0.
        LiquidActivity activity = start(LiquidActivity.class, new Intent()
                .putExtra(LiquidActivity.LIQUID_CHANGE_DATA_KEY, LiquidActivity.WATER_DATA)
                .putExtra(LiquidActivity.LIQUID_CHANGE_VALUE_KEY, 1));
        activity.onClickLess(null);
        activity.onClickLess(null);
        // The count update and broadcast are only seen after the looper runs, so one second of
        // running comes before each check.
        run(1);
        assertEquals("0", text(activity, R.id.textCount));
        // Only the last broadcast value is kept, so this checks the last value told to the face,
        // not how many broadcasts were sent.
        assertEquals(0, told[0]);
        activity.onClickMore(null);
        run(1);
        assertEquals("1", text(activity, R.id.textCount));
        assertEquals(1, told[0]);
    }

    @Test
    public void permissionButtonAsksThePhone() throws Exception {
        phoneNode();
        Activity activity = start(RequestPermissionOnPhoneActivity.class,
                new Intent().putExtra(RequestPermissionOnPhoneActivity.EXTRA_WIDGET_ID, 4));
        activity.findViewById(R.id.remote_open_button).performClick();
        run(1);

        File[] inbox = new File(folder.getRoot(), "inbox/" + PHONE_ID).listFiles();
        assertEquals(1, inbox.length);
        // Each inbox file holds an int, a UTF string, the path as a UTF string, then an int length
        // followed by that many payload bytes; the first two fields are read and ignored.
        DataInputStream message = new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(inbox[0].toPath())));
        message.readInt();
        message.readUTF();
        assertEquals(AbstractApplication.getInstance().getFeaturePath() + "/permission", message.readUTF());
        byte[] data = new byte[message.readInt()];
        message.readFully(data);
        // The payload is a DataMap carrying the same widget id the screen was started with, 4.
        assertEquals(4, DataMap.fromByteArray(data).getInt(RequestPermissionOnPhoneActivity.EXTRA_WIDGET_ID));
    }

    @Test
    public void notSyncedScreenOpensTheStoreOnThePhoneOrHidesTheGauge() throws Exception {
        phoneNode();
        Activity activity = start(WidgetNotSynchedActivity.class,
                new Intent().putExtra(WidgetNotSynchedActivity.CONFIG_KEY, "BATT_MOBILE"));
        activity.findViewById(R.id.remote_open_button).performClick();
        // No looper run comes between the click and the listing, so the store intent must be
        // written within the click itself.
        File[] sent = new File(folder.getRoot(), "intents/" + PHONE_ID).listFiles();
        assertEquals(1, sent.length);
        Intent store = Intent.parseUri(new String(Files.readAllBytes(sent[0].toPath()), StandardCharsets.UTF_8), Intent.URI_INTENT_SCHEME);
        assertEquals(AbstractApplication.getInstance().getPlayStoreUri(), store.getDataString());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.remote_open_hide).getVisibility());
        // The hide button writes into the watch config, and fetching the config answers through a
        // callback, so the looper runs after both steps.
        activity.findViewById(R.id.remote_open_hide).performClick();
        run(1);
        DataMap[] config = new DataMap[1];
        WatchFaceUtil.fetchConfigDataMap(app, AbstractApplication.getInstance().getFeaturePath(), map -> config[0] = map);
        run(1);
        // Hiding for the BATT_MOBILE key leaves WIDGET_HIDE_BATTERY_M set to 1 in the stored
        // config.
        assertEquals(1, config[0].getInt("WIDGET_HIDE_BATTERY_M"));
    }

    @Test
    public void complicationRequestOpensTheChooserOnceAndFinishesOnCancel() {
        ActivityController<ComplicationRequestActivity> controller = Robolectric.buildActivity(ComplicationRequestActivity.class,
                new Intent(app, ComplicationRequestActivity.class).putExtra(ComplicationRequestActivity.COMPLICATION_ID_EXTRA, 1)).setup();
        // setup() alone opens the chooser for a result, and the intent targets the complication
        // helper activity.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(ComplicationHelperActivity.class.getName(), chooser.getComponent().getClassName());

        // A full stop and restart cycle must not start the chooser a second time.
        controller.pause().stop().restart().start().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        // Answering that one request with a cancel finishes the screen.
        shadowOf(controller.get()).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue(controller.get().isFinishing());
    }

    // --- helpers

    /** The phone as the data layer stand-in keeps it once the companion app ran: a node advertising its capability. */
    private void phoneNode() throws Exception {
        File node = new File(folder.getRoot(), "nodes/phone.properties");
        node.getParentFile().mkdirs();
        Files.write(node.toPath(), ("id=" + PHONE_ID + "\ndisplayName=phone\ncapabilities="
                + app.getString(R.string.capabilityCompanion) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private <T extends Activity> T start(Class<T> type, Intent extras) {
        // The extras are copied onto an explicit intent for the type, so callers pass a bare
        // Intent holding only extras.
        T activity = Robolectric.buildActivity(type, new Intent(app, type).putExtras(extras)).setup().get();
        run(1);
        return activity;
    }

    private static void run(int seconds) {
        // Advances the main looper clock by the given seconds, running every task that falls due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
