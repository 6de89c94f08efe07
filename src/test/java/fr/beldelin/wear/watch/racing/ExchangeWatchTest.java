/*
 * Checks that the watch face handles phone messages arriving through a file-backed data layer. A
 * second LocalDataLayer, built on a wrapped application context, sends as the phone node, and
 * WatchHost runs the face. Each message is followed by running the watch for a set time, so it is
 * delivered and handled before the test looks. config() reads the stored config DataMap back
 * through WatchFaceUtil, and phoneInbox decodes the files the watch wrote to the phone node's
 * inbox. The tests cover config merging, the watch's widget requests and the phone's replies, and
 * messages that start watch activities.
 */
package fr.beldelin.wear.watch.racing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.internal.LocalDataLayer;

import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.activity.ComplicationRequestActivity;
import fr.beldelin.wear.watch.frameworkwear.settings.SettingsCustomShortcutActivity;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The watch's side: the phone's messages (as the phone app writes them) reach the face. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExchangeWatchTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private LocalDataLayer mPhone;
    private WatchHost mWatch;
    private String mPath;

    @Before
    public void setUp() {
        // Set before either side is created, so the phone layer and the watch share this folder.
        System.setProperty("wear.datalayer.dir", mFolder.getRoot().getPath());
        // the phone app ran before with this folder: its node (no watch feature yet) joins the data layer
        Context app = RuntimeEnvironment.getApplication();
        // The wrapper answers getApplicationContext with itself, so LocalDataLayer.of gets a
        // context other than the application the watch uses.
        mPhone = LocalDataLayer.of(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
        mWatch = new WatchHost();
        // Every config key message and widget request path below is this feature path or hangs off
        // it.
        mPath = AbstractWearApplication.getInstance().getFeaturePath();
    }

    /** A message from the phone node to the watch node, as the phone app's sender writes it. */
    private void phoneSends(String path, byte[] data) throws IOException {
        mPhone.sendMessage(mPhone.connectedNodes().get(0).getId(), path, data);
        mWatch.run(Duration.ofSeconds(1));
    }

    /** The phone's config sender: one DataMap per change on the feature path. */
    private void phoneConfig(String key, Object value) throws IOException {
        DataMap change = new DataMap();
        // Strings go in as strings and anything else is cast to Integer, so only String and
        // Integer values work; any other type throws ClassCastException.
        if (value instanceof String) {
            change.putString(key, (String) value);
        } else {
            change.putInt(key, (Integer) value);
        }
        phoneSends(mPath, change.toByteArray());
    }

    private DataMap config() {
        DataMap[] config = new DataMap[1];
        // The fetch answers through a callback, so the array holds the map and the 100 ms run lets
        // the callback fire; if it has not fired, null is returned.
        WatchFaceUtil.fetchConfigDataMap(mWatch.service, mPath, map -> config[0] = map);
        mWatch.run(Duration.ofMillis(100));
        return config[0];
    }

    @Test
    public void phoneConfigChangesAreMergedAndShown() throws IOException {
        // A copy is needed, because comparing the live bitmap with itself would always match.
        Bitmap before = mWatch.screen.copy(Bitmap.Config.ARGB_8888, false);
        phoneConfig("NEEDLES", 0);
        phoneConfig("ELEMENTS_COLOR", 0xff00ff00);
        phoneConfig("DRIVER_NAME", "Max");
        // timeTick makes the face redraw with the merged config before the screen is compared.
        mWatch.timeTick();

        DataMap config = config();
        assertEquals(0, config.getInt("NEEDLES"));
        assertEquals(0xff00ff00, config.getInt("ELEMENTS_COLOR"));
        assertEquals("Max", config.getString("DRIVER_NAME"));
        // WIDGET_LEFT was never sent, so its value comes from the config the watch already held;
        // each message overwrites only its own keys.
        assertEquals(7, config.getInt("WIDGET_LEFT")); // the other keys stay
        assertFalse(before.sameAs(mWatch.screen));
    }

    @Test
    public void twoChangesSentBeforeTheWatchRunsBothReachItsConfig() throws IOException {
        DataMap name = new DataMap();
        name.putString("DRIVER_NAME", "LE MANS 24");
        DataMap hide = new DataMap();
        hide.putInt("WIDGET_HIDE_BATTERY_W", 1);
        String watch = mPhone.connectedNodes().get(0).getId();
        // Both messages are queued before the watch runs, so this checks that handling them in one
        // run keeps both changes.
        mPhone.sendMessage(watch, mPath, name.toByteArray());
        mPhone.sendMessage(watch, mPath, hide.toByteArray());
        mWatch.run(Duration.ofSeconds(1));

        DataMap config = config();
        assertEquals("LE MANS 24", config.getString("DRIVER_NAME"));
        assertEquals(1, config.getInt("WIDGET_HIDE_BATTERY_W"));
    }

    @Test
    public void watchAsksThePhoneForItsWidgetsAndShowsTheReplies() throws Exception {
        DataMap widgets = new DataMap();
        widgets.putInt("WIDGET_LEFT", 1);   // phone battery
        widgets.putInt("WIDGET_CENTER", 4); // Gmail
        widgets.putInt("WIDGET_RIGHT", 2);  // steps
        // Writing the widget slots straight into the watch config makes the face request each
        // widget's data from the phone.
        WatchFaceUtil.overwriteKeysInConfigDataMap(mWatch.service, mPath, widgets, null);
        mWatch.run(Duration.ofSeconds(2));
        Thread.sleep(500); // the requests go from a worker thread

        Map<String, byte[]> asked = phoneInbox();
        // The watch pushes its battery as a 4-byte float, 0.8 here, while the three widget
        // requests carry empty payloads.
        assertEquals(0.8f, ByteBuffer.wrap(asked.get(mPath + "/watchbattery")).getFloat(), 0.001f);
        for (String path : new String[] {"/phonebattery", "/phonegmail", "/phonestepscount"}) {
            assertEquals(path, 0, asked.get(mPath + path).length);
        }

        // the phone's replies, as BatterySequence, GmailSequence and the Fit sequences encode them
        phoneSends(mPath + "/phonebattery", ByteBuffer.allocate(4).putFloat(0.42f).array());
        phoneSends(mPath + "/phonegmail", "3__me@example.com__3".getBytes());
        // "noperm" instead of a count makes the steps widget show TAP ME; the later 4-byte int
        // reply of 1234 replaces it with the number.
        phoneSends(mPath + "/phonestepscount", "noperm".getBytes());
        mWatch.timeTick();
        // The text the face shows for each widget is only checked after timeTick redraws it.
        assertTrue(mWatch.widgetText("WIDGET_LEFT"), mWatch.widgetText("WIDGET_LEFT").startsWith("42"));
        assertEquals("3", mWatch.widgetText("WIDGET_CENTER"));
        assertEquals("TAP ME", mWatch.widgetText("WIDGET_RIGHT"));
        phoneSends(mPath + "/phonestepscount", ByteBuffer.allocate(4).putInt(1234).array());
        mWatch.timeTick();
        assertTrue(mWatch.widgetText("WIDGET_RIGHT"), mWatch.widgetText("WIDGET_RIGHT").contains("1234"));
    }

    @Test
    public void confcompOpensTheChooserAndConfshortcutTheAppPicker() throws IOException {
        DataMap custom = new DataMap();
        custom.putInt("WIDGET_LEFT", 8);
        custom.putInt("SHORTCUT_TLEFT", 10);
        WatchFaceUtil.overwriteKeysInConfigDataMap(mWatch.service, mPath, custom, null);
        mWatch.run(Duration.ofSeconds(1));
        Application app = RuntimeEnvironment.getApplication();
        // Setting the slots can start activities, so the recorded starts are drained; after that,
        // getNextStartedActivity returns only what each message causes.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the start showed is not asked here
        }

        // the phone's buttons send the slot's key as bytes
        phoneSends(mPath + "/confcomp", "WIDGET_LEFT".getBytes());
        // The confcomp payload names the slot, and the face opens ComplicationRequestActivity for
        // it.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(ComplicationRequestActivity.class.getName(), chooser.getComponent().getClassName());

        phoneSends(mPath + "/confshortcut", "SHORTCUT_TLEFT".getBytes());
        Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsCustomShortcutActivity.class.getName(), picker.getComponent().getClassName());
        // The shortcut picker gets the slot key from the payload as its "key" extra.
        assertEquals("SHORTCUT_TLEFT", picker.getStringExtra("key"));
    }

    /** The messages the watch left for the phone node: path -> payload. */
    private Map<String, byte[]> phoneInbox() throws IOException {
        Map<String, byte[]> messages = new HashMap<>();
        File[] files = new File(mFolder.getRoot(), "inbox/" + mPhone.localNode().getId()).listFiles();
        // Files are sorted by name, and a later message on the same path overwrites the earlier
        // one in the map, so the last file for each path wins.
        Arrays.sort(files);
        for (File file : files) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                // Same layout as the watch writes: an int and a UTF string are skipped, then come
                // the path, the length and the payload.
                in.readInt();
                in.readUTF();
                String path = in.readUTF();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                messages.put(path, data);
            }
        }
        return messages;
    }

}
