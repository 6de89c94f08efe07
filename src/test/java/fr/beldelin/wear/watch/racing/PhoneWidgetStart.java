/*
 * Drives the phone's home-screen widget from placement to a resized picture and saves two
 * screenshots of it. The single test scans the manifest's receivers for widget-provider meta-data,
 * builds an AppWidgetProviderInfo from the XML that entry names, and hands it to Robolectric's
 * widget manager, which creates the widget's view. mClock then holds that view's ImageView, the
 * only state the helpers share. After each tap, broadcast or option change, nextPicture polls
 * mClock until the provider has posted a new, settled bitmap, and save writes it under
 * target/screens. The order matters: each step reads the drawable shown before it, so the next
 * picture can be told apart from the old one.
 */
package fr.beldelin.wear.watch.racing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The launcher's part for the phone's home-screen widget (README: mvn test -Dtest=PhoneWidgetStart): finds the widget
 * provider the phone manifest declares, places a widget of it as a launcher does (Android then calls the provider's
 * onEnabled and onUpdate), taps it (Android's exact-alarm setting opens; the user allows it), taps it again (Android
 * runs the service the click starts), gives it the size of a 3x3 cell area (onAppWidgetOptionsChanged), and saves the
 * picture the provider put in the widget's ImageView: target/screens/phone-widget-not-started.png, then
 * target/screens/phone-widget.png; a last tap opens the settings.
 */
@RunWith(PhoneTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class PhoneWidgetStart {
    /**
     * Namespace of the attributes read from the provider XML; with another namespace,
     * getAttributeResourceValue returns its default and getAttributeValue returns null.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /** Three launcher cells of a 360 dp wide home screen. */
    private static final int RESIZED_DP = 270;
    /**
     * Level put in the sticky ACTION_BATTERY_CHANGED broadcast against a scale of 100, so it reads
     * as 80 %.
     */
    private static final int PHONE_BATTERY = 80;

    /**
     * Set once the widget is placed; tap clicks it, nextPicture waits on its drawable and save
     * prints its content description.
     */
    private ImageView mClock;

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These stay null and 0 unless a receiver carries widget meta-data; if several do, the
        // last one listed wins. With none, the next lines throw on the null provider.
        ComponentName provider = null;
        int infoXml = 0;
        // GET_META_DATA is what fills receiver.metaData; without it the check below never matches
        // and no provider is found.
        for (ActivityInfo receiver : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA).receivers) {
            if (receiver.metaData != null && receiver.metaData.containsKey(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
                provider = new ComponentName(receiver.packageName, receiver.name);
                // The meta-data value is the resource id of the provider XML, so it is read as an
                // int.
                infoXml = receiver.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            }
        }
        // addInstalledProvider needs an info object; providerInfo fills only the fields this test
        // uses.
        AppWidgetProviderInfo info = providerInfo(app, provider, infoXml);
        System.out.println("PhoneWidgetStart: provider " + provider.getClassName() + ", layout "
                + app.getResources().getResourceEntryName(info.initialLayout));

        // the phone's battery, as Android keeps it for every app
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, PHONE_BATTERY).putExtra(BatteryManager.EXTRA_SCALE, 100));
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager launcher = shadowOf(manager);
        launcher.addInstalledProvider(info);
        // createWidget instantiates the provider class, inflates initialLayout and returns the
        // widget id that updateAppWidgetOptions needs later.
        int id = launcher.createWidget((Class<? extends AppWidgetProvider>) Class.forName(provider.getClassName()),
                info.initialLayout);
        mClock = launcher.getViewFor(id).findViewById(R.id.clock);
        System.out.println("PhoneWidgetStart: placed widget " + id + " (Android called onEnabled, onUpdate)");
        // With a null previous, the first picture only has to be settled and mutable.
        save(nextPicture(null), "phone-widget-not-started.png");

        tap(app);
        System.out.println("PhoneWidgetStart: the user allows exact alarms");
        // Granted before the state-change broadcast, so whatever reacts to the broadcast finds
        // exact alarms allowed.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Taken before the broadcast, so nextPicture waits for the picture drawn after it.
        Drawable shown = mClock.getDrawable();
        app.sendBroadcast(new Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)
                .setPackage(app.getPackageName()));
        // Waits for the redraw after the permission change; the picture is not saved.
        nextPicture(shown);
        shown = mClock.getDrawable();
        tap(app);
        nextPicture(shown);

        Bundle options = new Bundle();
        // All four bounds are the same 270 dp, a square; at xxhdpi (density 3) that is 270 × 3 =
        // 810 px a side.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, RESIZED_DP);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, RESIZED_DP);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, RESIZED_DP);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, RESIZED_DP);
        // Read before the options change, so only a picture drawn after the resize counts as new.
        shown = mClock.getDrawable();
        manager.updateAppWidgetOptions(id, options);
        System.out.println("PhoneWidgetStart: resized widget " + id + " to " + RESIZED_DP + " dp (onAppWidgetOptionsChanged)");
        save(nextPicture(shown), "phone-widget.png");
        // The last tap; tap prints the activity it opens.
        tap(app);
    }

    /** Taps the widget as the launcher does, and runs what the click asked Android for. */
    private void tap(Application app) throws Exception {
        // performClick runs the view's click action; the started activity and service are read
        // afterwards from the shadow application's queues.
        mClock.performClick();
        PhoneHost.run(Duration.ofSeconds(1));
        // getNextStartedActivity removes the intent it returns, so each tap reports only what that
        // tap started.
        Intent activity = shadowOf(app).getNextStartedActivity();
        if (activity != null) {
            // An explicit intent is shown by its class name, an implicit one, such as a settings
            // action, by its action and data.
            System.out.println("PhoneWidgetStart: tap opens " + (activity.getComponent() != null
                    ? activity.getComponent().getShortClassName() : activity.getAction() + " " + activity.getData()));
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            // Robolectric does not run a started service by itself, so it is built from the
            // intent's class and driven through onCreate and then onStartCommand with flags 0 and
            // start id 1.
            Service started = Robolectric.buildService((Class<? extends Service>) Class.forName(
                    service.getComponent().getClassName()), service).create().startCommand(0, 1).get();
            // Null when the service never went to the foreground; the message then leaves out the
            // notification.
            Notification notification = shadowOf(started).getLastForegroundNotification();
            // peekNextScheduledAlarm leaves the alarm scheduled and returns null when there is
            // none.
            ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
            System.out.println("PhoneWidgetStart: tap starts " + service.getComponent().getShortClassName()
                    + (notification == null ? "" : " in the foreground, notification \""
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\"")
                    + (alarm == null ? "" : ", next alarm in "
                    + (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000 + " s"));
        }
    }

    /** Waits until the widget shows a picture other than the given one, then until its drawing threads are done. */
    private Bitmap nextPicture(Drawable previous) {
        // At most 40 rounds of 1.5 s each, that is 60 s of run time, before giving up.
        for (int wait = 0; wait < 40; wait++) {
            Drawable shown = mClock.getDrawable();
            PhoneHost.run(Duration.ofMillis(1500));
            // A picture is accepted only when the same drawable was kept through the whole 1.5 s
            // run (drawing has settled), differs by identity from previous and holds a mutable
            // bitmap.
            if (shown == mClock.getDrawable() && shown != previous && ((BitmapDrawable) shown).getBitmap().isMutable()) {
                return ((BitmapDrawable) shown).getBitmap();
            }
        }
        // Reached after 40 rounds without a new settled picture.
        throw new IllegalStateException("the widget shows no picture");
    }

    private void save(Bitmap bitmap, String name) throws Exception {
        File file = new File("target/screens", name);
        // mkdirs returns false when the directory already exists; that case needs nothing more.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PhoneWidgetStart: saved " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight()
                + " px), says \"" + mClock.getContentDescription() + "\"");
    }

    /** The provider's description as Android reads it from the XML the manifest names. */
    private static AppWidgetProviderInfo providerInfo(Application app, ComponentName provider, int xml) throws Exception {
        // Only provider, initialLayout, previewImage, minWidth and minHeight are set; every other
        // field keeps its default.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = provider;
        try (XmlResourceParser parser = app.getResources().getXml(xml)) {
            // Skips the XML prolog up to the first start tag, the root element, whose attributes
            // are read next.
            while (parser.next() != XmlPullParser.START_TAG) {
                continue;
            }
            // 0 when the attribute is absent.
            info.initialLayout = parser.getAttributeResourceValue(ANDROID, "initialLayout", 0);
            info.previewImage = parser.getAttributeResourceValue(ANDROID, "previewImage", 0);
            info.minWidth = dp(app, parser.getAttributeValue(ANDROID, "minWidth"));
            info.minHeight = dp(app, parser.getAttributeValue(ANDROID, "minHeight"));
        }
        return info;
    }

    private static int dp(Application app, String value) {
        // Every character but digits and dots is stripped, so "110dp" becomes 110 and the number
        // is always taken as dp; at xxhdpi, 110 dp gives 330 px.
        float dp = Float.parseFloat(value.replaceAll("[^0-9.]", ""));
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, app.getResources().getDisplayMetrics());
    }
}
