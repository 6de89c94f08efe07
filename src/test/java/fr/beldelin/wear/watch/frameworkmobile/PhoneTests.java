package fr.beldelin.wear.watch.frameworkmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;

/** Test support for phone tests: the system's start of an activity, and a watch node in the data layer folder. */
public final class PhoneTests {
    private static final String WATCH_ID = "0000feed";

    private PhoneTests() {
    }

    public static void run(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Starts an activity as Android does (not started when it finishes in onCreate) and lets it load. */
    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        run(Duration.ofSeconds(2));
        return controller.get();
    }

    /** The user answers the last permission dialog of the activity; the system passes the result on. */
    public static ShadowActivity.PermissionsRequest answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        run(Duration.ofSeconds(1));
        return request;
    }

    /** A watch paired with this phone, in the data layer folder of the test. */
    public static void pairWatch() throws IOException {
        Properties watch = new Properties();
        watch.setProperty("id", WATCH_ID);
        watch.setProperty("displayName", "watch");
        File file = new File(System.getProperty("wear.datalayer.dir"), "nodes/watch.properties");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            watch.store(out, null);
        }
    }

    /** Waits (running the main looper) until the watch got a message on a path ending so; its text, or null. */
    public static String awaitWatchMessage(String pathEnd, long millis) throws IOException, InterruptedException {
        long end = System.nanoTime() + millis * 1_000_000L;
        do {
            File[] files = new File(System.getProperty("wear.datalayer.dir"), "inbox/" + WATCH_ID).listFiles();
            for (File file : files == null ? new File[0] : files) {
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readInt();
                    in.readUTF();
                    String path = in.readUTF();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    if (path.endsWith(pathEnd)) {
                        return new String(data, StandardCharsets.ISO_8859_1);
                    }
                }
            }
            run(Duration.ofMillis(100));
            Thread.sleep(50);
        } while (System.nanoTime() < end);
        return null;
    }
}
