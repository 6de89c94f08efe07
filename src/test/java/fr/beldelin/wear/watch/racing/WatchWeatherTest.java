/*
 * Drives a WatchHost through the phone-weather path: phoneSends addresses a message to the watch's
 * own node under the feature path plus /phoneweather, lets the host run a second and sends a time
 * tick, and the test then reads the centre widget's text. One run checks a Celsius reading, then
 * the same reading after WEATHER_UNIT is set to 1 in the config DataItem, then a non-numeric
 * reply.
 */
package fr.beldelin.wear.watch.racing;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.time.Duration;

/** The weather widget: the phone's /phoneweather reply, as the engine receives it, shown in the WEATHER_UNIT unit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchWeatherTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WatchHost watch;
    private Application app;

    @Before
    public void setUp() {
        // TemporaryFolder gives each test a new root, and this property hands it to the data layer
        // as its directory.
        System.setProperty("wear.datalayer.dir", folder.getRoot().getPath());
        watch = new WatchHost();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void phoneWeatherShowsInTheWeatherWidget() throws Exception {
        phoneSends(ByteBuffer.allocate(4).putInt(-46 * 1000 - 600).array()); // -4.6 °C, snow (as the phone encodes it)
        // -4.6 rounds to -5 in the Celsius display.
        assertEquals("-5°C", watch.widgetText("WIDGET_CENTER"));

        DataMap unit = new DataMap();
        unit.putInt("WEATHER_UNIT", 1);
        WatchFaceUtil.overwriteKeysInConfigDataMap(app, AbstractWearApplication.getInstance().getFeaturePath(), unit, null);
        watch.run(Duration.ofSeconds(1));
        // The same reading in Fahrenheit: -4.6 × 9/5 + 32 = 23.72, shown as 24.
        assertEquals("24°F", watch.widgetText("WIDGET_CENTER"));

        phoneSends("noperm".getBytes());
        assertEquals("TAP ME", watch.widgetText("WIDGET_CENTER"));
    }

    /** A /phoneweather message put in the watch's inbox, where the phone's reply arrives. */
    private void phoneSends(byte[] data) throws Exception {
        // The local node is the watch itself, so the message lands in its own inbox.
        String watchNode = Wearable.getNodeClient(app).getLocalNode().getResult().getId();
        Wearable.getMessageClient(app).sendMessage(watchNode,
                AbstractWearApplication.getInstance().getFeaturePath() + "/phoneweather", data);
        watch.run(Duration.ofSeconds(1));
        watch.timeTick();
    }
}
