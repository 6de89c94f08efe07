package fr.beldelin.wear.watch.racing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Android system's part for the phone app under Robolectric: it starts activities and shows their screens. */
final class PhoneHost {
    static final int WIDTH = 1080;
    static final int HEIGHT = 2340;

    private PhoneHost() {
    }

    /** Runs the main looper for the given time, in 100 ms steps that let background threads (AsyncTask) answer. */
    static void run(Duration duration) {
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                showSurfaces(activity.getWindow().getDecorView());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts an activity as the launcher or another app does, and lets it load. */
    static <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create();
        // an activity that finishes in onCreate is never started nor resumed
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        run(Duration.ofSeconds(2));
        return controller.get();
    }

    /** Starts the activity the given one asked Android to start (null when it asked none). */
    @SuppressWarnings("unchecked")
    static Activity startNext(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return start(activityClass, next);
    }

    /**
     * Answers the permission dialog the activity opened since the given request, as the user would (grant or refuse),
     * and returns the dialog answered (the given one when none is open).
     */
    static ShadowActivity.PermissionsRequest answerPermissions(Activity activity, ShadowActivity.PermissionsRequest last,
                                                               boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == last) {
            return last;
        }
        System.out.println("PhoneHost: " + (grant ? "grants " : "refuses ") + Arrays.toString(request.requestedPermissions));
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        run(Duration.ofSeconds(1));
        return request;
    }

    /** Lays the window out on a phone screen, scrolled by the given amount, and saves it under target/screens. */
    static File save(Activity activity, String name, int scrollY) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.translate(0, -scrollY);
        root.draw(canvas);
        // the compositor puts each surface where its view is
        for (SurfaceView view : surfaces(root)) {
            Object shadow = Shadow.extract(view);
            if (view.isShown() && shadow instanceof ShadowScreenSurfaceView && ((ShadowScreenSurfaceView) shadow).surface() != null) {
                int[] at = new int[2];
                view.getLocationInWindow(at);
                canvas.drawBitmap(((ShadowScreenSurfaceView) shadow).surface(), at[0], at[1], null);
            }
        }
        File file = new File("target/screens", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The surface views of the screen. */
    static List<SurfaceView> surfaces(View view) {
        List<SurfaceView> surfaces = new ArrayList<>();
        if (view instanceof SurfaceView) {
            surfaces.add((SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces.addAll(surfaces(((ViewGroup) view).getChildAt(i)));
            }
        }
        return surfaces;
    }

    /** Gives each laid-out surface view its surface (with ShadowScreenSurfaceView), as the window manager does. */
    private static void showSurfaces(View root) {
        for (SurfaceView view : surfaces(root)) {
            if (Shadow.extract(view) instanceof ShadowScreenSurfaceView && view.getWidth() > 0 && view.getHeight() > 0) {
                ((ShadowScreenSurfaceView) Shadow.extract(view)).show(view.getWidth(), view.getHeight());
            }
        }
    }

    /** The texts the screen shows. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
