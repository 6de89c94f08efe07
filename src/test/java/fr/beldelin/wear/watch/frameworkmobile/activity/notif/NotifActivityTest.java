package fr.beldelin.wear.watch.frameworkmobile.activity.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import fr.beldelin.wear.watch.frameworkmobile.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Tapping the notification shows the face and opens its store page with the referrer. */
@RunWith(fr.beldelin.wear.watch.racing.PhoneTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotifActivityTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        System.setProperty("wear.datalayer.dir", mFolder.newFolder("datalayer").getPath());
        File bucket = mFolder.newFolder("bucket");
        System.setProperty("firebase.storage.dir", bucket.getPath());
        Files.copy(Paths.get("stubs/standin/faces/data/face-one.png"), new File(bucket, "face.png").toPath());
    }

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    /** The intent NotificationHelper puts in the notification. */
    private static Intent tap(String namespace) {
        return new Intent(RuntimeEnvironment.getApplication(), NotifActivity.class)
                .putExtra("name", "Feisar").putExtra("namespace", namespace).putExtra("isbis", false)
                .putExtra("image", "face.png").putExtra("notifIdForLog", "7");
    }

    @Test
    public void tapShowsTheFaceAndOpensItsStorePage() throws Exception {
        NotifActivity activity = Robolectric.buildActivity(NotifActivity.class, tap("fr.beldelin.wear.watch.feisar")).setup().get();
        ImageView preview = activity.findViewById(R.id.preview);
        for (int i = 0; i < 100 && preview.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertEquals(activity.getString(R.string.slide_notif_desc, "Feisar"),
                ((TextView) activity.findViewById(R.id.desc)).getText().toString());
        assertNotNull("image from the bucket", preview.getDrawable());
        activity.findViewById(R.id.btn_discover).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=fr.beldelin.wear.watch.feisar"
                + "&referrer=utm_source%3Dnotif%26utm_medium%3Dapp", store.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherPublishersPackageOnlyCloses() {
        NotifActivity activity = Robolectric.buildActivity(NotifActivity.class, tap("com.example.face")).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(null, activity.findViewById(R.id.desc));
    }
}
