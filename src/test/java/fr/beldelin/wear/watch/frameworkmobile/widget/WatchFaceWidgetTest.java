/*
 * Checks the home-screen widget through the shadow AppWidgetManager. saveConfig writes a
 * CURRENT_DATA string with a background colour, and placeWidget creates the widget and waits for
 * its first picture. nextPicture polls the clock ImageView until a new mutable bitmap has stayed
 * unchanged for 1.5 seconds. The first test reads pixels for the background, the round clip and
 * the black start band, then redraws after a config change. The second follows clicks through the
 * exact-alarm request, the start of ScreenOnOffService, its minute tick in the foreground, and the
 * settings screen.
 */
package fr.beldelin.wear.watch.frameworkmobile.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.utils.NotificationCreator;

import java.time.Duration;

/** The home-screen widget: the face drawn from the saved config, redrawn on a config change; what a click does. */
@RunWith(fr.beldelin.wear.watch.racing.PhoneTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceWidgetTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Application mApp;
    private ImageView mClock;

    @Before
    public void setUp() throws Exception {
        System.setProperty("wear.datalayer.dir", mFolder.newFolder("datalayer").getPath());
        mApp = RuntimeEnvironment.getApplication();
        // isAwake is static, so it is reset here and in tearDown and each test begins not started.
        ScreenOnOffService.isAwake = false;
        // the last weather is fresh: no refresh runs beside the drawing
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putLong("WEATHER_LAST_UPDATE", System.currentTimeMillis()).commit();
    }

    @After
    public void tearDown() {
        // The widget instance is shared, so disabling it stops its drawing from running on into
        // the next test.
        WatchFaceWidgetInstance.getInstance().disable(mApp);
        ScreenOnOffService.isAwake = false;
    }

    private void saveConfig(int background) {
        // BACKGROUND_COL holds the colour as a signed decimal int; Color.BLUE is written as
        // -16776961.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("CURRENT_DATA", "BACKGROUND_SW=1;BACKGROUND_COL=" + background + ";").commit();
    }

    /** Places a widget as a launcher does (Android calls onEnabled and onUpdate) and returns its first picture. */
    private Bitmap placeWidget() {
        // createWidget runs onEnabled and onUpdate, as a launcher placing the widget would.
        int id = shadowOf(AppWidgetManager.getInstance(mApp)).createWidget(WatchFaceWidget.class, R.layout.widget);
        mClock = shadowOf(AppWidgetManager.getInstance(mApp)).getViewFor(id).findViewById(R.id.clock);
        return nextPicture(null);
    }

    /** Waits until the widget shows a picture other than the given one, then until its drawing threads are done. */
    private Bitmap nextPicture(Drawable previous) {
        // Gives the widget up to 30 seconds of real time.
        long end = System.currentTimeMillis() + 30_000;
        Drawable shown = mClock.getDrawable();
        long stableSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Any new drawable restarts the stability clock, so a picture still being replaced is
            // not returned.
            if (mClock.getDrawable() != shown) {
                shown = mClock.getDrawable();
                stableSince = System.currentTimeMillis();
            }
            // Only a mutable bitmap that differs from previous counts as drawn.
            boolean drawn = shown != previous && ((BitmapDrawable) shown).getBitmap().isMutable();
            // After 1.5 s without change the drawing threads are taken as done.
            if (drawn && System.currentTimeMillis() - stableSince > 1500) {
                return ((BitmapDrawable) shown).getBitmap();
            }
        }
        throw new AssertionError("the widget shows no new picture");
    }

    /**
     * Each RGB channel must be within 39 of the expected one, and alpha is ignored, so antialiased
     * edges still match.
     */
    private static boolean near(int expected, int pixel) {
        return Math.abs(Color.red(expected) - Color.red(pixel)) < 40 && Math.abs(Color.green(expected) - Color.green(pixel)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(pixel)) < 40;
    }

    /** The background at 12 o'clock, or at 6 o'clock when the minute hand covers 12 (near the hour). */
    private static boolean background(int expected, Bitmap picture) {
        // Samples at the horizontal centre, a tenth of the height from the top (12) and from the
        // bottom (6).
        return near(expected, picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 10))
                || near(expected, picture.getPixel(picture.getWidth() / 2, picture.getHeight() * 9 / 10));
    }

    @Test
    public void drawsTheFaceFromTheSavedConfigAndRedrawsOnAConfigChange() {
        saveConfig(Color.BLUE);
        Bitmap picture = placeWidget();
        int w = picture.getWidth();
        int h = picture.getHeight();
        assertTrue("background of the saved config: " + Integer.toHexString(picture.getPixel(w / 2, h / 10)),
                background(Color.BLUE, picture));
        // Pixel (1,1) lies outside the circle and is transparent when the face is clipped round.
        assertEquals("clipped round", 0, Color.alpha(picture.getPixel(1, 1)));
        // At a twentieth of the width and mid height, the not-started face shows its black band.
        assertTrue("not started: CLICK TO START band", near(Color.BLACK, picture.getPixel(w / 20, h / 2)));

        // the settings screen saves the config and asks the widget to redraw
        saveConfig(Color.GREEN);
        Drawable shown = mClock.getDrawable();
        // The draw action sent through LocalBroadcastManager, as the settings screen does.
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent(WatchFaceWidgetInstance.getWidgetDrawAction()));
        picture = nextPicture(shown);
        assertTrue("redrawn with the new config: " + Integer.toHexString(picture.getPixel(w / 2, h / 10)),
                background(Color.GREEN, picture));
    }

    @Test
    public void clickAsksForExactAlarmsThenStartsDrawingThenOpensTheSettings() {
        saveConfig(Color.BLUE);
        placeWidget();
        mClock.performClick();
        // Without the exact-alarm permission, a click opens the system request screen and starts
        // no service.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(mApp).getNextStartedActivity().getAction());
        assertNull("nothing started without exact alarms", shadowOf(mApp).getNextStartedService());

        // the user allows exact alarms: Android tells the app, the widget is redrawn with the start click
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Drawable shown = mClock.getDrawable();
        // The broadcast makes the widget redraw; waiting for the new picture lets the next click
        // see the permission as granted.
        mApp.sendBroadcast(new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)
                .setPackage(mApp.getPackageName()));
        nextPicture(shown);
        mClock.performClick();
        assertNull(shadowOf(mApp).getNextStartedActivity());
        Intent start = shadowOf(mApp).getNextStartedService();
        assertEquals(ScreenOnOffService.class.getName(), start.getComponent().getClassName());

        // Android runs the service: in the foreground, ticking every minute, the widget drawn without the band
        shown = mClock.getDrawable();
        // Robolectric only records started services, so the service is created and started by hand
        // with the intent the click produced.
        ScreenOnOffService service = Robolectric.buildService(ScreenOnOffService.class, start).create()
                .startCommand(0, 1).get();
        Bitmap picture = nextPicture(shown);
        assertTrue(ScreenOnOffService.isAwake);
        assertEquals(NotificationCreator.getNotificationId(), shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        long inMillis = shadowOf(mApp.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().getTriggerAtMs()
                - System.currentTimeMillis();
        // The next tick lands within the coming minute and more than 50 s ahead.
        assertTrue("next tick in " + inMillis + " ms", inMillis > 50_000 && inMillis <= 60_000);
        assertTrue("started: no band", !near(Color.BLACK, picture.getPixel(picture.getWidth() / 20, picture.getHeight() / 2)));

        // Once started, a click opens the companion config activity.
        mClock.performClick();
        assertEquals(mApp.getPackageName() + ".WatchFaceCompanionConfigActivity",
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }
}
