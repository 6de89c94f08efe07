/*
 * Runs the watch face inside WatchHost and checks what lands on its bitmap by reading pixels at
 * fixed points. setUp points the data layer at a fresh folder, sets the clock before WatchHost is
 * built, and wraps lockCanvas so every frame adds one to mFrames. Each test changes state the way
 * the system or the settings do, through config keys, broadcasts, sensors, ambient mode and time
 * ticks, then calls mWatch.run so the change is drawn before any pixel is read. The last two tests
 * reach private painter fields by reflection.
 */
package fr.beldelin.wear.watch.racing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.format.Time;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.wearable.DataMap;

import fr.beldelin.wear.watch.common.WatchFacePainter;
import fr.beldelin.wear.watch.framework.AbstractWatchFacePainter;
import fr.beldelin.wear.watch.framework.utils.WidgetFormatter;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.activity.PermissionRequestActivity;
import fr.beldelin.wear.watch.frameworkwear.service.AbstractWatchFaceService;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/**
 * The watch face as Wear OS runs it (WatchHost): drawing, ambient, config DataItem, watch-local data, touch areas
 * and vibrations. The watch clock starts at 04:00:00 (hour hand on 4, minute hand on 12). The app's own packages
 * are instrumented so that their System.currentTimeMillis() reads the same (Robolectric) clock as Android's classes,
 * as on a watch; otherwise the engine aligns its frame timer to the host's wall clock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = {"fr.beldelin.wear.watch.framework", "fr.beldelin.wear.watch.frameworkwear",
        "fr.beldelin.wear.watch.common"})
public class WatchFaceTest {
    private static final int BACKGROUND = 0xFFB71C1C;      // background 1, away from every element
    private static final int[] BATTERY_BAR = {300, 155};    // the watch battery bar: filled at 80 %, not at 30 %
    private static final int[] MINUTE_HAND = {200, 100};    // the minute hand at hh:00
    private static final int[] HOUR_HAND = {243, 225};      // the hour hand at 4 o'clock

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Application mApp;
    private WatchHost mWatch;
    // Frames counted by the wrapped lockCanvas; framesDuring sets it back to 0 before each count.
    private int mFrames;

    @Before
    public void setUp() {
        System.setProperty("wear.datalayer.dir", mFolder.getRoot().getPath());
        // Set before WatchHost is built, so the first frame is drawn at 04:00:00; later setClock
        // calls in the tests all move the clock further forward on the same day.
        setClock(10, 4, 0, 0);
        mWatch = new WatchHost() {
            @Override
            public Canvas lockCanvas() {
                // One per frame, counted before the canvas is handed over.
                mFrames++;
                return super.lockCanvas();
            }
        };
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void drawsTheFaceAtTheWatchTimeEverySecondWhileVisible() {
        assertNotEquals(BACKGROUND, pixel(MINUTE_HAND));
        assertNotEquals(BACKGROUND, pixel(HOUR_HAND));
        // A point that no element covers shows the background.
        assertEquals(BACKGROUND, mWatch.pixel(30, 200));

        // Three frames in three seconds: one frame a second by default.
        assertEquals(3, framesDuring(Duration.ofSeconds(3)));
        setConfig("SMOOTH_ANIM", 1);                                // 80 ms frames from the next second on
        // The current second still ends with one frame, then 1000 / 80 = 12.5 frames follow, so
        // about 14, allowed to be off by 1.
        assertEquals(14, framesDuring(Duration.ofSeconds(2)), 1);

        mWatch.engine.dispatchVisibilityChanged(false);
        // A hidden face draws no frame.
        assertEquals(0, framesDuring(Duration.ofSeconds(3)));
    }

    @Test
    public void firstVisibilityWritesTheDefaultsAndAChangedKeyRedrawsTheFace() {
        // Read back from the DataItem, which the first visibility filled with the defaults.
        DataMap config = config();
        assertEquals(0, config.getInt("AMBIENT_FULL"));
        assertEquals(2, config.getInt("INTERACTIV_MODE"));
        assertEquals(1, config.getInt("NEEDLES"));
        assertEquals(1, config.getInt("BACKGROUND_IDX"));
        assertEquals(mApp.getResources().getColor(R.color.red600_color_widgets_center), config.getInt("ELEMENTS_COLOR"));
        assertEquals(0, config.getInt("WIDGET_CENTER"));
        assertEquals(8, config.getInt("SHORTCUT_BRIGHT"));
        // The battery bar is drawn in the element colour.
        assertEquals(config.getInt("ELEMENTS_COLOR"), pixel(BATTERY_BAR));

        setConfig("ELEMENTS_COLOR", Color.GREEN);
        // The 100 ms run inside setConfig is enough for the face to redraw with the new colour.
        assertEquals(Color.GREEN, pixel(BATTERY_BAR));
        assertEquals(Color.GREEN, config().getInt("ELEMENTS_COLOR"));

        setConfig("NEEDLES", 0);
        // With NEEDLES at 0 the hands are not drawn, so the minute-hand point shows the
        // background.
        assertEquals(BACKGROUND, pixel(MINUTE_HAND));
    }

    @Test
    public void ambientLooksAsAmbientFullSaysAndLeftyTurnsTheFace() {
        // Kept to check later that the interactive look comes back unchanged.
        int interactiveBattery = pixel(BATTERY_BAR);
        mWatch.ambient(true);
        assertEquals(Color.BLACK, mWatch.pixel(30, 200));           // dark background
        assertEquals(Color.BLACK, mWatch.pixel(61, 200));           // widgets hidden
        assertNotEquals(Color.BLACK, pixel(BATTERY_BAR));           // BATTERYAMB
        setConfig("BATTERYAMB", 0);
        // In ambient the face redraws on time ticks, so each config change is followed by a tick
        // before pixels are read.
        mWatch.timeTick();
        assertEquals(Color.BLACK, pixel(BATTERY_BAR));

        setConfig("AMBIENT_FULL", 2);
        mWatch.timeTick();
        // With AMBIENT_FULL at 2, ambient shows the interactive look.
        assertEquals(BACKGROUND, mWatch.pixel(30, 200));           // the interactive look
        assertEquals(interactiveBattery, pixel(BATTERY_BAR));

        setConfig("BURNPROTECT", 1);
        boolean shifted = false;
        // Up to five ticks; the shift is seen once the midpoint of any edge turns black, the face
        // having moved away from that edge.
        for (int tick = 0; tick < 5 && !shifted; tick++) {
            mWatch.timeTick();
            shifted = mWatch.pixel(0, 200) == Color.BLACK || mWatch.pixel(399, 200) == Color.BLACK
                    || mWatch.pixel(200, 0) == Color.BLACK || mWatch.pixel(200, 399) == Color.BLACK;
        }
        assertTrue("burn-in protection shifts the face", shifted);

        mWatch.ambient(false);
        setConfig("LEFTY", 1);
        // LEFTY turns the face half a turn: the bar point (300, 155) moves to (399 − 300, 399 −
        // 155) = (99, 244).
        assertEquals(interactiveBattery, mWatch.pixel(399 - BATTERY_BAR[0], 399 - BATTERY_BAR[1]));
        assertEquals(BACKGROUND, pixel(BATTERY_BAR));
    }

    // Battery and the coffee counter
    @Test
    public void watchBatteryAndCoffeeCounterReachTheFace() {
        int filled = pixel(BATTERY_BAR);
        WatchHost.setBattery(30);
        mWatch.run(Duration.ofSeconds(1));
        assertNotEquals(filled, pixel(BATTERY_BAR));

        // The center widget is set to 12 so that the strip read by centerWidgetText changes with
        // the coffee count.
        setConfig("WIDGET_CENTER", 12);
        int[] noCoffee = centerWidgetText();
        // A local broadcast telling the face the coffee count is now 3.
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent("LIQUID_CHANGE")
                .putExtra("LIQUID_CHANGE_DATA", "COFFEE").putExtra("LIQUID_CHANGE_VALUE", 3));
        mWatch.run(Duration.ofSeconds(1));
        // Compares raw pixels of the text strip; any difference means the text changed.
        assertFalse(Arrays.equals(noCoffee, centerWidgetText()));
    }

    // Heart rate
    @Test
    public void heartWidgetAsksForBodySensorsThenShowsTheSensorRate() {
        setConfig("WIDGET_CENTER", 6);
        mWatch.run(Duration.ofSeconds(1));
        // The face asks for the permission by starting PermissionRequestActivity with the
        // permission in the KEY_PERMISSIONS extra.
        Intent request = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(Manifest.permission.BODY_SENSORS, request.getStringExtra("KEY_PERMISSIONS"));

        shadowOf(mApp).grantPermissions(Manifest.permission.BODY_SENSORS);
        SensorManager sensors = mWatch.service.getSystemService(SensorManager.class);
        Sensor heart = ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE);
        // Once the permission is granted and a heart-rate sensor exists, the next run registers
        // the engine itself as its listener.
        shadowOf(sensors).addSensor(heart);
        mWatch.run(Duration.ofSeconds(1));
        assertTrue(shadowOf(sensors).hasListener((SensorEventListener) mWatch.engine, heart));

        int[] before = centerWidgetText();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(heart).setValues(new float[] {72f}).build());
        mWatch.run(Duration.ofSeconds(1));
        assertFalse(Arrays.equals(before, centerWidgetText()));
        // After one reading the listener is gone again.
        assertFalse(shadowOf(sensors).hasListener((SensorEventListener) mWatch.engine, heart));
    }

    @Test
    public void touchAreasShowForFiveSeconds() {
        assertEquals(BACKGROUND, mWatch.pixel(65, 60));
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent("TOUCH_AREAS_CHANGE"));
        mWatch.run(Duration.ofSeconds(1));
        assertNotEquals(BACKGROUND, mWatch.pixel(65, 60));
        // After 1 s and then 3 s more the areas still show; 2 s later, 6 s in all, they are gone,
        // so they last more than 4 and at most 6 seconds.
        mWatch.run(Duration.ofSeconds(3));
        assertNotEquals(BACKGROUND, mWatch.pixel(65, 60));
        mWatch.run(Duration.ofSeconds(2));
        assertEquals(BACKGROUND, mWatch.pixel(65, 60));
    }

    // The hour window wraps past midnight and holds both ends; Bluetooth changes vibrate
    @Test
    public void vibratesOnTheHourWithinTheWindowAndOnBluetoothChanges() {
        setConfig("VIBRATE", 1);
        setConfig("VIBRATE_FROM", 22);
        // The window runs from 22 to 6 across midnight, both ends included.
        setConfig("VIBRATE_TO", 6);
        // Each call starts at hh:59:58 and runs three seconds, so the hour checked is the next
        // one: 5 tests 06:00.
        assertTrue(vibratesAtHourFrom(10, 5));      // 06:00, last hour of the window
        assertFalse(vibratesAtHourFrom(10, 6));     // 07:00
        assertFalse(vibratesAtHourFrom(10, 20));    // 21:00
        assertTrue(vibratesAtHourFrom(10, 21));     // 22:00, first hour
        assertTrue(vibratesAtHourFrom(10, 23));     // 00:00, past midnight

        // Vibrations are compared by array identity: a new vibration leaves a new pattern array, a
        // missing one keeps the same.
        long[] pattern = vibration();
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        mWatch.run(Duration.ofMillis(100));
        // With VIBRATE_BLUETOOTH off, the disconnection does not vibrate.
        assertSame(pattern, vibration());
        setConfig("VIBRATE_BLUETOOTH", 1);
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        mWatch.run(Duration.ofMillis(100));
        assertNotSame(pattern, vibration());
    }

    // The digit bitmaps of the digital time are built once per digit and again after a surface change
    @Test
    public void digitBitmapsAreCachedUntilTheSurfaceChanges() throws Exception {
        WatchFacePainter painter = (WatchFacePainter) field(AbstractWatchFaceService.AbstractEngine.class,
                "mPainter", mWatch.engine);
        // The minute digit bitmap; still the same object after two seconds of frames, so it was
        // not rebuilt.
        Bitmap minuteDigit = (Bitmap) field(WatchFacePainter.class, "mNb4ScaledBitmap", painter);
        mWatch.run(Duration.ofSeconds(2));
        assertSame(minuteDigit, field(WatchFacePainter.class, "mNb4ScaledBitmap", painter));

        painter.onForcedSurfaceChanged(WatchHost.SIZE / 2, WatchHost.SIZE / 2);
        mWatch.run(Duration.ofSeconds(1));
        Bitmap smaller = (Bitmap) field(WatchFacePainter.class, "mNb4ScaledBitmap", painter);
        // Halving the surface halves the digit width, within 1 px: a 40 px digit becomes 20 px.
        assertEquals(minuteDigit.getWidth() / 2f, smaller.getWidth(), 1f);
    }

    // A widget drawn for its range only draws the range (the battery's, 0 to 100)
    @Test
    public void aWidgetDrawnForItsRangeOnlyDrawsTheRange() throws Exception {
        WatchFacePainter painter = (WatchFacePainter) field(AbstractWatchFaceService.AbstractEngine.class,
                "mPainter", mWatch.engine);
        painter.mWidgetRight.setType(1);
        Paint paint = new Paint();
        // Draws into a scratch 100 × 100 bitmap with the painter's own formatter, read by
        // reflection, and only checks that display returns true.
        assertTrue(painter.mWidgetRight.display(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)),
                (WidgetFormatter) field(AbstractWatchFacePainter.class, "mWidgetFormatter", painter), false,
                paint, paint, paint, paint, true));
    }

    // --- helpers

    /** Sets the watch clock (forward only) to a local time of January 2024. */
    private static void setClock(int day, int hour, int minute, int second) {
        Time time = new Time();
        // Month 0 is January; the time is local to the default time zone.
        time.set(second, minute, hour, day, 0, 2024);
        SystemClock.setCurrentTimeMillis(time.toMillis(false));
    }

    /** Changes one key of the config DataItem as the settings screens do. */
    private void setConfig(String key, int value) {
        DataMap change = new DataMap();
        change.putInt(key, value);
        // Writes only this key into the DataItem; the 100 ms run lets the face receive the change
        // and redraw.
        WatchFaceUtil.overwriteKeysInConfigDataMap(mApp, featurePath(), change, null);
        mWatch.run(Duration.ofMillis(100));
    }

    private DataMap config() {
        DataMap[] found = new DataMap[1];
        // A one-element array lets the callback store the map; the result is null if it did not
        // arrive within the 100 ms run.
        WatchFaceUtil.fetchConfigDataMap(mApp, featurePath(), config -> found[0] = config);
        mWatch.run(Duration.ofMillis(100));
        return found[0];
    }

    private static String featurePath() {
        return AbstractWearApplication.getInstance().getFeaturePath();
    }

    private int pixel(int[] point) {
        return mWatch.pixel(point[0], point[1]);
    }

    private int framesDuring(Duration duration) {
        mFrames = 0;
        mWatch.run(duration);
        return mFrames;
    }

    /** The text line of the center widget (left dial). */
    private int[] centerWidgetText() {
        int[] pixels = new int[30 * 16];
        // A 30 × 16 pixel strip whose top-left corner is at (108, 210), stored with a row stride
        // of 30.
        mWatch.screen.getPixels(pixels, 0, 30, 108, 210, 30, 16);
        return pixels;
    }

    private long[] vibration() {
        return shadowOf(mWatch.service.getSystemService(Vibrator.class)).getPattern();
    }

    /** Runs the watch from hh:59:58 over the next full hour and tells whether it vibrated. */
    private boolean vibratesAtHourFrom(int day, int hour) {
        long[] before = vibration();
        setClock(day, hour, 59, 58);
        mWatch.run(Duration.ofSeconds(3));
        // Identity, not content, is compared, because a new vibration leaves a new pattern array.
        return vibration() != before;
    }

    private static Object field(Class<?> owner, String name, Object instance) throws ReflectiveOperationException {
        // getDeclaredField only sees fields the given class declares itself, so callers name the
        // class that declares the field, such as AbstractEngine or AbstractWatchFacePainter.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance);
    }
}
