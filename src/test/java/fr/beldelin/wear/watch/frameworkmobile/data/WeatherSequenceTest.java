package fr.beldelin.wear.watch.frameworkmobile.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.android.gms.wearable.Wearable;

import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.racing.PhoneTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Executor;

import standin.LocalHosts;
import standin.weather.WeatherServer;

/** The phone asks the weather server for the position and sends the encoded weather to the watch. */
@RunWith(PhoneTestRunner.class)
public class WeatherSequenceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;
    private WeatherServer server;
    private File watchInbox;

    @Before
    public void setUp() throws Exception {
        File layer = folder.newFolder("datalayer");
        System.setProperty("wear.datalayer.dir", layer.getPath());
        // the watch app ran once with this folder: its node is known to the phone
        Files.createDirectories(layer.toPath().resolve("nodes"));
        Files.writeString(layer.toPath().resolve("nodes/watch.properties"), "id=0000beef\ndisplayName=watch\n");
        watchInbox = new File(layer, "inbox/0000beef");

        File data = folder.newFile("positions.txt");
        Files.writeString(data.toPath(), "# lat lon celsius met.no-symbol owm-id place\n"
                + "51.5072 -0.1276 9.8 9 500 London\n"
                + "59.9139 10.7522 -4.6 13 600 Oslo\n"
                + "40.4168 -3.7038 24.1 - - Madrid\n");
        server = WeatherServer.start(data);
        LocalHosts.install();
        LocalHosts.point("api.met.no", server.port());
        LocalHosts.point("api.openweathermap.org", server.port());

        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void deviceLocationThenWatchRequestGiveTheWeatherOfThePosition() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location london = new Location(LocationManager.GPS_PROVIDER);
        london.setLatitude(51.49);
        london.setLongitude(-0.11);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, london);

        WeatherSequence.updateNow();
        assertEquals(98 * 1000 + 500, ByteBuffer.wrap(awaitWatchMessage()).getInt()); // OpenWeatherMap, 9.8 °C
        assertEquals(51.49f, prefs.getFloat("WEATHER_POSITION_LAT", 0), 0.001f);

        // the watch asks within 60 s: the stored result, whatever the provider now
        prefs.edit().putInt("WEATHER_PROVIDER", WeatherSequence.WEATHER_PROVIDER_YR).commit();
        watchAsks();
        assertEquals(98 * 1000 + 500, ByteBuffer.wrap(awaitWatchMessage()).getInt());

        // later, at a manual position (Oslo, -4.6 °C), met.no's snow symbol 13 is sent as the id 600
        prefs.edit().putLong("WEATHER_LAST_UPDATE", System.currentTimeMillis() - 61_000) // a minute later
                .putInt("WEATHER_POSITION_MANUAL", 1).putFloat("WEATHER_POSITION_LAT", 59.9f)
                .putFloat("WEATHER_POSITION_LON", 10.7f).commit();
        watchAsks();
        assertEquals(-46 * 1000 - 600, ByteBuffer.wrap(awaitWatchMessage()).getInt());
    }

    @Test
    public void withoutPermissionOrSavedPositionTheWatchGetsNoperm() throws Exception {
        WeatherSequence.updateNow();
        assertEquals("noperm", new String(awaitWatchMessage()));
        watchAsks(); // no saved position
        assertEquals("noperm", new String(awaitWatchMessage()));
    }

    @Test
    public void withoutAnyKnownPositionNoPositionIsMadeUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        new WeatherSequence(app, true).execute();
        for (int i = 0; i < 30; i++) { // past the 2 s wait for a fresh location
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertFalse(prefs.contains("WEATHER_POSITION_LAT"));
    }

    @Test
    public void failedOrIncompleteAnswerSendsNothing() throws Exception {
        Executor direct = Runnable::run;
        ShadowPausedAsyncTask.overrideExecutor(direct);
        int[] providers = {WeatherSequence.WEATHER_PROVIDER_OWM, WeatherSequence.WEATHER_PROVIDER_YR};
        prefs.edit().putFloat("WEATHER_POSITION_LAT", 40.4f).putFloat("WEATHER_POSITION_LON", -3.7f).commit();
        for (int provider : providers) { // Madrid's answer lacks the condition
            prefs.edit().putInt("WEATHER_PROVIDER", provider).commit();
            new WeatherSequence(app, false).execute();
        }
        server.stop();
        server = null;
        for (int provider : providers) { // no server
            prefs.edit().putInt("WEATHER_PROVIDER", provider).commit();
            new WeatherSequence(app, false).execute();
        }
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertNull(watchInbox.list());
        assertEquals(0, prefs.getLong("WEATHER_LAST_UPDATE", 0));
    }

    /** The watch's request on /phoneweather, handed to the phone app as the data layer does. */
    private void watchAsks() throws Exception {
        String phone = Wearable.getNodeClient(app).getLocalNode().getResult().getId();
        Wearable.getMessageClient(app).sendMessage(phone,
                AbstractMobileApplication.getInstance().getFeaturePath() + "/phoneweather", new byte[0]);
    }

    /** Lets the phone run until a /phoneweather message waits in the watch's inbox; takes it. */
    private byte[] awaitWatchMessage() throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String[] names = watchInbox.list((dir, name) -> name.endsWith(".msg"));
            if (names != null && names.length > 0) {
                File file = new File(watchInbox, names[0]);
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readInt();
                    in.readUTF();
                    assertEquals(AbstractMobileApplication.getInstance().getFeaturePath() + "/phoneweather", in.readUTF());
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    Files.delete(file.toPath());
                    return data;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no weather message for the watch");
    }
}
