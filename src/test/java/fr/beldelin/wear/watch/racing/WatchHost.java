package fr.beldelin.wear.watch.racing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import fr.beldelin.wear.watch.framework.interactivearea.InteractiveArea;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

/**
 * The Wear OS system's part for the watch app under Robolectric: a watch device (watch feature, the Wear companion
 * package, a battery), the bound watch face service with its engine on a round 400x400 surface drawn into a bitmap,
 * and the visibility, ambient, tap and time events the system sends.
 */
class WatchHost implements SurfaceHolder {
    static final int SIZE = 400;

    final Bitmap screen = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
    final WatchFaceService service;
    final CanvasWatchFaceService.Engine engine;

    /** The watch device (a watch screen, its clock, the Wear companion package, a battery) before the app runs. */
    static Application watchDevice() {
        // a watch's clock reads the real time; Robolectric's starts in 1970, and a test that set its own keeps it
        if (ShadowSystem.currentTimeMillis() < Duration.ofDays(1).toMillis()) {
            SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        }
        RuntimeEnvironment.setQualifiers("+watch");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.google.android.wearable.app";
        companion.versionCode = 720000001;
        shadowOf(app.getPackageManager()).installPackage(companion);
        setBattery(80);
        return app;
    }

    static void setBattery(int percent) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
    }

    /** Binds the watch face and shows it, as the system does when the user picks it. */
    WatchHost() {
        watchDevice();
        service = Robolectric.setupService(WatchFaceService.class);
        engine = service.onCreateEngine();
        engine.dispatchCreate(this);
        engine.dispatchSurfaceChanged(PixelFormat.RGBA_8888, SIZE, SIZE);
        engine.dispatchApplyWindowInsets(new WindowInsets.Builder().setRound(true).build());
        engine.dispatchPropertiesChanged(new Bundle());
        engine.dispatchVisibilityChanged(true);
        run(Duration.ofSeconds(3));
    }

    /** Runs the main looper for the given time, in steps of at most 100 ms that let background threads answer. */
    void run(Duration duration) {
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, duration.toMillis() - ms)));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    void ambient(boolean ambient) {
        engine.dispatchAmbientModeChanged(ambient);
        timeTick();
    }

    void timeTick() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        run(Duration.ofSeconds(1));
    }

    boolean tap(int x, int y) {
        boolean accepted = engine.dispatchTap(CanvasWatchFaceService.TAP_TYPE_TAP, x, y, System.currentTimeMillis());
        run(Duration.ofMillis(500));
        return accepted;
    }

    /** The interactive area the engine registered under that key. */
    @SuppressWarnings("unchecked")
    InteractiveArea area(String key) {
        return ((Map<String, InteractiveArea>) field(engine, "mInteractiveAreas")).get(key);
    }

    /** The text the engine shows in the area under that key. */
    String widgetText(String key) {
        return (String) field(area(key), "mText");
    }

    static Object field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** The colour the face shows at a point of the screen. */
    int pixel(int x, int y) {
        return screen.getPixel(x, y);
    }

    File save(String name) throws IOException {
        File file = new File("target/screens", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Draws an activity's window on the watch screen and saves it under target/screens. */
    File save(android.app.Activity activity, String name) throws IOException {
        android.view.View root = activity.getWindow().getDecorView();
        int spec = android.view.View.MeasureSpec.makeMeasureSpec(SIZE, android.view.View.MeasureSpec.EXACTLY);
        root.measure(spec, spec);
        root.layout(0, 0, SIZE, SIZE);
        screen.eraseColor(android.graphics.Color.BLACK);
        root.draw(new Canvas(screen));
        return save(name);
    }

    // --- the surface: its canvas draws into the screen bitmap

    @Override
    public Canvas lockCanvas() {
        return new Canvas(screen);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, SIZE, SIZE);
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public Surface getSurface() {
        return null;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
