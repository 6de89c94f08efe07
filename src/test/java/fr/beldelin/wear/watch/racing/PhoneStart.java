package fr.beldelin.wear.watch.racing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.WelcomeActivity;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import standin.LocalHosts;
import standin.faces.FacesServer;
import standin.weather.WeatherServer;

/**
 * Starts the phone app as Android does (README: mvn test -Dtest=PhoneStart): MobileApplication, then the launcher
 * activity; on a first launch the welcome slides, gone through as a user would (next ... start, location granted,
 * notifications refused). Saves target/screens/phone-welcome.png, phone-settings.png and phone-settings-cards.png.
 * The weather services and the faces catalogue are stand-in servers on this machine (weather data: the setting
 * standin.weather.data); the phone is in Paris, and the start waits for the first weather before it saves the settings
 * screen. At the end the user sends the driver name "LE MANS 24" and turns "Show the hands" off; both go to the watch.
 */
@RunWith(PhoneTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi", shadows = ShadowScreenSurfaceView.class)
public class PhoneStart {

    @Test
    public void start() throws Exception {
        WeatherServer weather = WeatherServer.start(new File(
                System.getProperty("standin.weather.data", "stubs/standin/weather/positions.txt")));
        LocalHosts.install();
        LocalHosts.point("api.met.no", weather.port());
        LocalHosts.point("api.openweathermap.org", weather.port());
        FacesServer faces = FacesServer.serve();
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.85);
        paris.setLongitude(2.35);
        paris.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);

        Activity screen = PhoneHost.start(WatchFaceCompanionConfigActivity.class);
        System.out.println("PhoneStart: launcher " + screen.getClass().getSimpleName());
        Activity next;
        while ((next = PhoneHost.startNext(screen)) != null) {
            screen = next;
            System.out.println("PhoneStart: then " + screen.getClass().getSimpleName());
            if (screen instanceof WelcomeActivity) {
                System.out.println("PhoneStart: saved " + PhoneHost.save(screen, "phone-welcome.png", 0));
                System.out.println("PhoneStart: shows " + PhoneHost.texts(screen.getWindow().getDecorView()));
                goThroughWelcome(screen);
            }
        }
        // the weather sequence waits 2 s of real time for a fresh position before it asks the weather server
        TextView lastUpdate = screen.findViewById(R.id.descWeatherLastUpdate);
        for (long end = System.currentTimeMillis() + 15000; lastUpdate != null && System.currentTimeMillis() < end
                && lastUpdate.getText().toString().equals(screen.getString(R.string.phone_weather_never)); ) {
            PhoneHost.run(Duration.ofMillis(500));
        }
        if (lastUpdate != null) {
            System.out.println("PhoneStart: weather last update " + lastUpdate.getText() + " at "
                    + ((TextView) screen.findViewById(R.id.descWeatherLocation)).getText());
        }
        System.out.println("PhoneStart: saved " + PhoneHost.save(screen, "phone-settings.png", 0));
        ScrollView scroll = screen.findViewById(R.id.mainScrollView);
        if (scroll != null && scroll.getChildCount() > 0) {
            int cards = Math.max(0, Math.min(scroll.getTop() + scroll.getChildAt(0).getHeight() - PhoneHost.HEIGHT,
                    PhoneHost.HEIGHT * 2 / 3));
            scroll.scrollTo(0, cards);
            System.out.println("PhoneStart: saved " + PhoneHost.save(screen, "phone-settings-cards.png", 0));
        }
        System.out.println("PhoneStart: shows " + PhoneHost.texts(screen.getWindow().getDecorView()));

        // the user sends a driver name, then turns "Show the hands" off: both changes go to the watch
        ((TextView) screen.getWindow().getDecorView().findViewWithTag("layout_DRIVER_NAME").findViewById(R.id.theEditText))
                .setText("LE MANS 24");
        screen.findViewById(R.id.send).performClick();
        PhoneHost.run(Duration.ofMillis(200));
        screen.getWindow().getDecorView().findViewWithTag("layout_NEEDLES").findViewById(R.id.theSwitch).performClick();
        PhoneHost.run(Duration.ofSeconds(2));
        System.out.println("PhoneStart: driver name LE MANS 24 sent, hands turned off, saved "
                + PhoneHost.save(screen, "phone-settings-changed.png", 0));
        faces.stop();
        weather.stop();
    }

    /** Taps next on each slide, answers the permission dialogs, until start finishes the welcome. */
    private static void goThroughWelcome(Activity welcome) {
        ShadowActivity.PermissionsRequest last = null;
        for (int tap = 0; tap < 30 && !welcome.isFinishing(); tap++) {
            welcome.findViewById(R.id.btn_next).performClick();
            PhoneHost.run(Duration.ofSeconds(1));
            ShadowActivity.PermissionsRequest request = org.robolectric.Shadows.shadowOf(welcome).getLastRequestedPermission();
            boolean location = request != null
                    && Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION);
            last = PhoneHost.answerPermissions(welcome, last, location);
        }
        System.out.println("PhoneStart: welcome " + (welcome.isFinishing() ? "done" : "did not finish"));
    }
}
