/*
 * Runs the watch face through WatchHost in one scripted pass and writes a PNG of each stage: the
 * freshly bound face, ambient mode, interactive mode again, and the settings activity. The
 * settings activity is never named in the test. The package manager resolves an intent that
 * carries the configuration action and categories, and the resolved class name is then loaded by
 * reflection and built with Robolectric. The run ends by printing the label of each row the
 * settings list has laid out.
 */
package fr.beldelin.wear.watch.racing;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the watch app as Wear OS does (README: mvn test -Dtest=WatchStart): the system creates WearApplication,
 * binds the watch face and shows it; the face then runs, goes ambient and back; then the user opens the face's
 * settings (the wearable configuration activity the face names). Saves target/screens/watch-*.png.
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
        // ambient(false) already runs one second after its time tick; these two further seconds
        // give the face more frames before the snapshot is taken.
        watch.run(java.time.Duration.ofSeconds(2));
        System.out.println("WatchStart: interactive again, saved " + watch.save("watch-interactive-again.png"));

        Intent configuration = new Intent("fr.beldelin.wear.watch.racing.CONFIG_WEAR")
                .addCategory("com.google.android.wearable.watchface.category.WEARABLE_CONFIGURATION")
                .addCategory(Intent.CATEGORY_DEFAULT);
        // resolveActivity returns null when no declared activity matches this action and these
        // categories, so reading activityInfo then throws and the test fails.
        String settingsClass = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(configuration, 0).activityInfo.name;
        Activity settings = Robolectric.buildActivity(
                Class.forName(settingsClass).asSubclass(Activity.class), configuration).setup().get();
        watch.run(java.time.Duration.ofSeconds(2));
        System.out.println("WatchStart: settings " + settings.getClass().getSimpleName() + ", saved "
                + watch.save(settings, "watch-settings.png"));
        StringBuilder rows = new StringBuilder();
        androidx.recyclerview.widget.RecyclerView list = settings.findViewById(fr.beldelin.wear.watch.frameworkwear.R.id.recycler_view);
        // Only the children the RecyclerView has created are visited. A row without a label view
        // adds an empty entry, so the separators still count every row.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(fr.beldelin.wear.watch.frameworkwear.R.id.label);
            rows.append(label == null ? "" : label.getText()).append(" | ");
        }
        System.out.println("WatchStart: settings rows " + rows);
    }
}
