/*
 * Plays the watch's side of the data layer against the phone app within one test process. setUp
 * first builds a watch node while the watch feature flag is on, then turns the flag off so the
 * application's own data layer becomes the phone node. watchSends drops a watch message into the
 * phone's inbox and runs the main looper so the service handles it. awaitWatchInbox then reads the
 * replies the phone writes into the watch's inbox folder. One test covers a battery report stored
 * with usage stamps, the other requests answered with the phone's battery or noperm.
 */
package fr.beldelin.wear.watch.frameworkmobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.internal.LocalDataLayer;

import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.racing.PhoneTestRunner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The phone's side: the watch's messages (as the watch face writes them) handled by WatchFaceDataService. */
@RunWith(PhoneTestRunner.class)
public class WatchFaceDataServiceTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Application mApp;
    private LocalDataLayer mWatch;
    private String mPhoneId;
    private String mPath;

    @Before
    public void setUp() {
        // Both nodes share this folder, so the watch's messages and the phone's replies are files
        // under it that the test can read.
        System.setProperty("wear.datalayer.dir", mFolder.getRoot().getPath());
        mApp = RuntimeEnvironment.getApplication();
        // the watch app ran before with this folder: its node, then the phone app's own
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        // The wrapper returns itself as application context, so the watch node is built from this
        // wrapper and not from the Application the phone side uses.
        mWatch = LocalDataLayer.of(new ContextWrapper(mApp) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
        // Turned off again before any phone code runs, so the node the phone creates next is the
        // phone's.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, false);
        // The phone's node id is the address the watch sends to, and the sender id checked in
        // every reply.
        mPhoneId = Wearable.getNodeClient(mApp).getLocalNode().getResult().getId();
        // Every message path, both ways, starts with the application's feature path.
        mPath = AbstractMobileApplication.getInstance().getFeaturePath();
    }

    /** A watch message in the phone's inbox (the engine's requestHandledData), then the phone runs. */
    private void watchSends(String path, byte[] data) throws Exception {
        mWatch.sendMessage(mPhoneId, mPath + path, data);
        // One second of main-looper time lets the phone pick up and handle the message before the
        // caller checks the effects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void watchBatteryIsStoredWithItsUsageBookkeeping() throws Exception {
        SharedPreferences usage = mApp.getSharedPreferences("USAGE_PREF", 0);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // An empty payload holds no float, so neither the battery nor LAST_USAGE is written, and 0
        // is the default read back.
        watchSends("/watchbattery", new byte[0]); // no battery: nothing stored
        assertEquals(0, usage.getLong("LAST_USAGE", 0));

        long before = System.currentTimeMillis();
        // Four bytes of a big-endian float, the ByteBuffer default, which the phone stores as 0.8.
        watchSends("/watchbattery", ByteBuffer.allocate(4).putFloat(0.8f).array());
        assertEquals(0.8f, prefs.getFloat(WatchFaceDataService.WATCH_BATTERY_KEY, 0), 0.0001f);
        // With no earlier stamps, the first report sets both LAST_USAGE and
        // LAST_TOPIC_SUBSCRIPTION to now.
        assertTrue(usage.getLong("LAST_USAGE", 0) >= before);
        assertTrue(usage.getLong("LAST_TOPIC_SUBSCRIPTION", 0) >= before);

        // within a day: usage stamped again, no new topic subscription
        long anHourAgo = System.currentTimeMillis() - 3_600_000;
        // LAST_USAGE is set to 1 so a new stamp is visible. The subscription stamp is an hour old,
        // within a day, so it must come back unchanged.
        usage.edit().putLong("LAST_USAGE", 1).putLong("LAST_TOPIC_SUBSCRIPTION", anHourAgo).commit();
        watchSends("/watchbattery", ByteBuffer.allocate(4).putFloat(0.55f).array());
        assertEquals(0.55f, prefs.getFloat(WatchFaceDataService.WATCH_BATTERY_KEY, 0), 0.0001f);
        assertNotEquals(1, usage.getLong("LAST_USAGE", 0));
        assertEquals(anHourAgo, usage.getLong("LAST_TOPIC_SUBSCRIPTION", 0));
    }

    @Test
    public void watchRequestsAreAnsweredWithThePhoneBatteryOrNoperm() throws Exception {
        // A sticky battery broadcast: level 37 on scale 100 is the 0.37 the phone must send back.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 100));
        for (String path : new String[] {"/phonebattery", "/phonegmail", "/phonestepscount", "/phonecalories", "/phonedistance"}) {
            // Each request goes with a null payload.
            watchSends(path, null);
        }

        // Five requests, five replies; the map holds one payload per path.
        Map<String, byte[]> replies = awaitWatchInbox(5);
        assertEquals(4, replies.get(mPath + "/phonebattery").length);
        // Decoded the same big-endian way the float is written.
        assertEquals(0.37f, ByteBuffer.wrap(replies.get(mPath + "/phonebattery")).getFloat(), 0.0001f);
        // no accounts permission, Google Fit not linked
        for (String path : new String[] {"/phonegmail", "/phonestepscount", "/phonecalories", "/phonedistance"}) {
            // The four other requests all get the text noperm.
            assertEquals(path, "noperm", new String(replies.get(mPath + path)));
        }
    }

    /** Lets the phone run until n messages wait in the watch's inbox (sent from worker threads): path -> payload. */
    private Map<String, byte[]> awaitWatchInbox(int n) throws Exception {
        // The phone writes each reply as a .msg file in a folder named after the watch's node id.
        File inbox = new File(mFolder.getRoot(), "inbox/" + mWatch.localNode().getId());
        // Up to 100 rounds of 100 ms looper time plus a 50 ms sleep. The replies come from worker
        // threads, so real time must pass too.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            File[] files = inbox.listFiles((dir, name) -> name.endsWith(".msg"));
            // listFiles gives null until the folder exists, that is, before the first reply.
            if (files != null && files.length >= n) {
                Map<String, byte[]> messages = new HashMap<>();
                for (File file : files) {
                    try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                        // Each file holds, in this order: an int header skipped here, the sender
                        // id, the path, then an int length and that many payload bytes.
                        in.readInt();
                        assertEquals(mPhoneId, in.readUTF());
                        String path = in.readUTF();
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        messages.put(path, data);
                    }
                    // Deleted once read, so a later call does not count these replies again.
                    Files.delete(file.toPath());
                }
                return messages;
            }
            Thread.sleep(50);
        }
        // Reached after the 100 rounds, roughly 15 seconds, with fewer than n files.
        throw new AssertionError("fewer than " + n + " replies in " + inbox);
    }
}
