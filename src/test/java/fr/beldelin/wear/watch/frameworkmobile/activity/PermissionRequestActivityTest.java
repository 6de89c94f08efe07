package fr.beldelin.wear.watch.frameworkmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.PhoneTests;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.PermissionHelper;
import fr.beldelin.wear.watch.frameworkmobile.service.WatchFaceDataService;
import fr.beldelin.wear.watch.racing.PhoneTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(PhoneTestRunner.class)
public class PermissionRequestActivityTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        System.setProperty("wear.datalayer.dir", mFolder.getRoot().getPath());
        PhoneTests.pairWatch();
        mApp = RuntimeEnvironment.getApplication();
    }

    /** The watch's /permission request for Gmail opens the screen; connect asks, a grant runs the update. */
    @Test
    public void watchRequestAsksThenGrantRunsUpdate() throws Exception {
        assertNotEquals("spinner label names what is missing", "", PermissionHelper.getMissingPermissions(mApp, 4));
        DataMap request = new DataMap();
        request.putInt("widget_id", 4);
        Robolectric.setupService(WatchFaceDataService.class).onMessageReceived(new MessageEvent() {
            @Override
            public String getPath() {
                return AbstractMobileApplication.getInstance().getFeaturePath() + "/permission";
            }

            @Override
            public byte[] getData() {
                return request.toByteArray();
            }
        });
        PermissionRequestActivity screen = PhoneTests.start(PermissionRequestActivity.class,
                shadowOf(mApp).getNextStartedActivity());
        assertEquals(mApp.getString(R.string.slide_perm_desc, mApp.getString(R.string.widget6).toUpperCase()),
                ((TextView) screen.findViewById(R.id.desc)).getText().toString());

        screen.findViewById(R.id.btn_connect).performClick();
        assertEquals(Arrays.asList("com.google.android.gm.permission.READ_CONTENT_PROVIDER",
                        Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS),
                Arrays.asList(PhoneTests.answerPermissions(screen, true).requestedPermissions));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_pending).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_connect).getVisibility());
        assertEquals("Gmail count sent to the watch", "0", PhoneTests.awaitWatchMessage("/phonegmail", 5000));
        assertEquals("", PermissionHelper.getMissingPermissions(mApp, 4));

        PhoneTests.run(Duration.ofSeconds(4));
        TextView done = screen.findViewById(R.id.btn_connect);
        assertEquals(mApp.getString(R.string.slide_perm_button_finish), done.getText().toString());
        done.performClick();
        assertTrue(screen.isFinishing());
    }

    /** Refusals: with rationale the dialog explains; for good, the screen says so and opens the app settings. */
    @Test
    public void refusalsExplainOrOpenAppSettings() {
        PermissionRequestActivity.askForPermission(mApp, 0);
        PermissionRequestActivity screen = PhoneTests.start(PermissionRequestActivity.class,
                shadowOf(mApp).getNextStartedActivity());
        TextView desc = screen.findViewById(R.id.desc);
        String asked = desc.getText().toString();

        shadowOf(mApp.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        screen.findViewById(R.id.btn_connect).performClick();
        PhoneTests.answerPermissions(screen, false);
        assertEquals(mApp.getString(R.string.permission_required_location),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(asked, desc.getText().toString());

        shadowOf(mApp.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        screen.findViewById(R.id.btn_connect).performClick();
        PhoneTests.answerPermissions(screen, false);
        assertEquals(mApp.getString(R.string.slide_perm_permanent_desc), desc.getText().toString());
        screen.findViewById(R.id.btn_connect).performClick();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + mApp.getPackageName(), settings.getDataString());
        assertTrue(screen.isFinishing());
    }
}
