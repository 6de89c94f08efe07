/*
 * Checks NotificationHelper's choice whether to post a push about another face by counting what
 * the shadow notification manager holds after each push. Each push uses a new helper, so what
 * carries between pushes lives outside the instance. One test goes through the refusals, then the
 * once-per-id and once-per-bis rules. The other checks two posted notifications each open their
 * own face.
 */
package fr.beldelin.wear.watch.frameworkmobile.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import fr.beldelin.wear.watch.frameworkmobile.BuildConfig;

import java.util.HashSet;
import java.util.Set;

/** The rules deciding whether a push about another face is shown (NotificationHelper.shouldNotify), and what its tap opens. */
@RunWith(fr.beldelin.wear.watch.racing.PhoneTestRunner.class)
public class NotificationHelperTest {
    private static final String FACE = "fr.beldelin.wear.watch.standinone";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        System.setProperty("wear.datalayer.dir", mFolder.newFolder("datalayer").getPath());
        mApp = RuntimeEnvironment.getApplication();
    }

    /** Each push gets a new helper, as the messaging service does; returns the notifications posted so far. */
    private int push(String notifId, String namespace, boolean bis) {
        new NotificationHelper().notify(mApp, notifId, "Face", namespace, bis, null);
        return shadowOf(mApp.getSystemService(NotificationManager.class)).size();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Installed through the shadow package manager so the helper sees the package as present
        // on the phone.
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    @Test
    public void showsEachFaceOnceAndItsBisOnceUnlessSkipped() {
        // Turning notifications off on one helper holds for the next helpers too, so the switch
        // outlives the instance.
        new NotificationHelper().activate(false);
        assertEquals("notifications off", 0, push("1", FACE, false));
        new NotificationHelper().activate(true);
        assertEquals("this app itself", 0, push("2", mApp.getPackageName(), false));
        install("fr.beldelin.wear.watch.standintwo");
        assertEquals("already installed", 0, push("3", "fr.beldelin.wear.watch.standintwo", false));

        // First push of the face with id 4: posted.
        assertEquals(1, push("4", FACE, false));
        // The same id again is dropped; its bis is posted once, and a second bis is dropped.
        assertEquals("same id again", 1, push("4", FACE, false));
        assertEquals("its bis", 2, push("4", FACE, true));
        assertEquals("its bis again", 2, push("4", FACE, true));

        // With the first face of BuildConfig.WATCHFACES_LIST installed, a new id for the same face
        // is not posted and the count stays at 2.
        install(BuildConfig.WATCHFACES_LIST[0]);
        assertEquals("an earlier face of the list shows them", 2, push("5", FACE, false));
    }

    @Test
    public void eachUntappedNotificationOpensItsOwnFace() {
        new NotificationHelper().activate(true);
        push("6", FACE, false);
        push("7", "fr.beldelin.wear.watch.standintwo", false);
        Set<String> opened = new HashSet<>();
        for (Notification notification : shadowOf(mApp.getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Two namespaces in the set show the two tap intents are distinct.
            opened.add(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("namespace"));
        }
        assertEquals(Set.of(FACE, "fr.beldelin.wear.watch.standintwo"), opened);
    }
}
