package fr.beldelin.wear.watch.racing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the watch app as Wear OS does (README: mvn test -Dtest=WatchStart): the system creates WearApplication,
 * binds the watch face and shows it; the face then runs, goes ambient and back. Saves target/screens/watch-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchStart {

    @Test
    public void start() throws Exception {
        WatchHost watch = new WatchHost();
        System.out.println("WatchStart: watch face bound and visible, " + WatchHost.SIZE + "x" + WatchHost.SIZE + " round");
        System.out.println("WatchStart: saved " + watch.save("watch-interactive.png"));

        watch.ambient(true);
        System.out.println("WatchStart: ambient, saved " + watch.save("watch-ambient.png"));

        watch.ambient(false);
        watch.run(java.time.Duration.ofSeconds(2));
        System.out.println("WatchStart: interactive again, saved " + watch.save("watch-interactive-again.png"));
    }
}
