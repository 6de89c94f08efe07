/*
 * Drives the messaging service with a push built in memory and checks the notification it posts.
 * setUp points the data layer and the storage bucket at temporary folders and puts an image at
 * notif/face.png. The test hands a RemoteMessage carrying face data to onMessageReceived, then
 * polls the notification manager while the image load finishes. The assertions pin the channel,
 * the custom layout and every extra of the tap intent.
 */
package fr.beldelin.wear.watch.frameworkmobile.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.activity.notif.NotifActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** A push about another face becomes the custom notification, its image read from the storage bucket. */
@RunWith(fr.beldelin.wear.watch.racing.PhoneTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyFirebaseMessagingServiceTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        System.setProperty("wear.datalayer.dir", mFolder.newFolder("datalayer").getPath());
        File bucket = mFolder.newFolder("bucket");
        System.setProperty("firebase.storage.dir", bucket.getPath());
        new File(bucket, "notif").mkdirs();
        // The push's image key, notif/face.png, is looked up in this bucket folder, so the file
        // must exist before the message arrives.
        Files.copy(Paths.get("stubs/standin/faces/data/face-one.png"), new File(bucket, "notif/face.png").toPath());
    }

    @After
    public void tearDown() {
        // Glide keeps a process-wide instance; tearing it down keeps its threads and cache from
        // carrying into the next test.
        Glide.tearDown();
    }

    @Test
    public void pushPostsTheFaceNotification() throws Exception {
        RemoteMessage push = new RemoteMessage.Builder("1234@fcm.googleapis.com")
                .addData("thema_namespace", "fr.beldelin.wear.watch.standinone")
                .addData("thema_name", "Standin One")
                .addData("thema_notif_id", "7")
                .addData("image", "notif/face.png")
                .addData("thema_notif_isbis", "1")
                .build();
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        service.onMessageReceived(push);

        // the notification is posted once Glide has read the image from the bucket
        ShadowNotificationManager notifications =
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        // Polls up to 100 rounds, about 5 seconds of sleep, and stops at the first notification.
        // The image is read off the main thread, so real time has to pass, and idle runs whatever
        // the load posted back to the main looper.
        for (int i = 0; i < 100 && notifications.size() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Exactly one notification; if the loop ran out it fails here with 0.
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("my_channel_02", notification.getChannelId());
        assertEquals(R.layout.notif_custom12, notification.contentView.getLayoutId());
        // The saved intent is the one inside the PendingIntent, so its extras are what
        // NotifActivity gets on a tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotifActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("fr.beldelin.wear.watch.standinone", tap.getStringExtra("namespace"));
        assertEquals("Standin One", tap.getStringExtra("name"));
        assertEquals("notif/face.png", tap.getStringExtra("image"));
        assertEquals(true, tap.getBooleanExtra("isbis", false));
        // thema_notif_id 7 with thema_notif_isbis 1 gives the log id 7b, keeping a bis push apart
        // from the first push with the same id.
        assertEquals("7b", tap.getStringExtra("notifIdForLog"));
    }
}
