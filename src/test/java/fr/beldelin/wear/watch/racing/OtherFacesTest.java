/*
 * Runs the phone-side settings screen against a local faces server and checks the grid, last-face
 * and announcement cards it fills. It also checks the store intent a grid tap starts, and the
 * fallback to the cached catalogue once the server has stopped. setUp points the data layer at a
 * temporary folder and marks the welcome flow as already seen; tearDown resets Glide after each
 * test. settings() polls the main looper until the grid has an adapter.
 */
package fr.beldelin.wear.watch.racing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import standin.faces.FacesServer;

/**
 * The faces catalogue, served by the stand-in host, fills the settings screen's grid, last-face and
 * announcement cards; without an answer the cached catalogue is used and a removed last face stays hidden.
 */
@RunWith(PhoneTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherFacesTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        System.setProperty("wear.datalayer.dir", mFolder.newFolder("datalayer").getPath());
        // With IS_FIRST_TIME_LAUNCH false in the WELCOME preferences, the screen opens as on a
        // later launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("WELCOME", Context.MODE_PRIVATE).edit()
                .putBoolean("IS_FIRST_TIME_LAUNCH", false).commit();
    }

    @After
    public void tearDown() {
        // Glide keeps a process-wide instance, so it is torn down to keep its state from reaching
        // the next test.
        Glide.tearDown();
    }

    /** Starts the settings screen and waits for the faces (the loader's thread, then Glide's). */
    private static WatchFaceCompanionConfigActivity settings() {
        WatchFaceCompanionConfigActivity screen = PhoneHost.start(WatchFaceCompanionConfigActivity.class);
        GridView grid = screen.findViewById(R.id.facesGridView);
        // Polls at most 50 times at 200 ms each, up to 10 s of looper time; if the adapter never
        // appears, the screen is returned anyway and the caller's assertions fail.
        for (int i = 0; i < 50 && grid.getAdapter() == null; i++) {
            PhoneHost.run(Duration.ofMillis(200));
        }
        return screen;
    }

    @Test
    public void catalogueFillsTheFacesCardsThenComesFromTheCache() throws Exception {
        FacesServer server = FacesServer.serve();
        WatchFaceCompanionConfigActivity screen;
        try {
            screen = settings();
            ImageView lastImage = screen.findViewById(R.id.imageLastFace);
            // The last-face image loads separately through Glide, so it is polled the same way.
            for (int i = 0; i < 50 && lastImage.getDrawable() == null; i++) {
                PhoneHost.run(Duration.ofMillis(200));
            }
            assertNotNull("last face image from the image host", lastImage.getDrawable());
        } finally {
            // Stopping the server in finally means the second settings() call can only get the
            // catalogue from the cache.
            server.stop();
        }
        GridView grid = screen.findViewById(R.id.facesGridView);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardlastface).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardAnnounce).getVisibility());
        assertEquals("New faces are out", ((TextView) screen.findViewById(R.id.announce)).getText().toString());

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Position 1 is the second face, and the intent must open its store page in the store app,
        // with a referrer carrying utm_source and utm_medium=app.
        grid.performItemClick(null, 1, 1);
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(store.getDataString(), store.getDataString().matches(
                "https://play\\.google\\.com/store/apps/details\\?id=fr\\.beldelin\\.wear\\.watch\\.standintwo"
                        + "&referrer=utm_source%3D\\w+%26utm_medium%3Dapp"));

        // Removing the last face is remembered, so a fresh screen keeps that card gone even when
        // the catalogue comes from the cache.
        screen.onRemoveLastFace(null);
        WatchFaceCompanionConfigActivity again = settings();
        assertEquals("cached catalogue", 3, ((GridView) again.findViewById(R.id.facesGridView)).getAdapter().getCount());
        assertEquals(View.GONE, again.findViewById(R.id.cardlastface).getVisibility());
    }
}
