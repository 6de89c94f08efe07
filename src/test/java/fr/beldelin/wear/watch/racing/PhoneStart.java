package fr.beldelin.wear.watch.racing;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the phone app as Android does (README: mvn test -Dtest=PhoneStart): MobileApplication, then the launcher
 * activity; on a first launch the welcome slides, gone through as a user would. Saves target/screens/phone-*.png.
 */
@RunWith(PhoneTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

    @Test
    public void start() throws Exception {
        Activity screen = PhoneHost.start(WatchFaceCompanionConfigActivity.class);
        System.out.println("PhoneStart: launcher " + screen.getClass().getSimpleName());
        Activity next;
        while ((next = PhoneHost.startNext(screen)) != null) {
            screen = next;
            System.out.println("PhoneStart: then " + screen.getClass().getSimpleName());
        }
        System.out.println("PhoneStart: saved " + PhoneHost.save(screen, "phone-settings.png", 0));
        System.out.println("PhoneStart: shows " + PhoneHost.texts(screen.getWindow().getDecorView()));
    }
}
