package fr.beldelin.wear.watch.frameworkmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.google.android.gms.auth.api.signin.internal.LocalConsentActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import fr.beldelin.wear.watch.frameworkmobile.PhoneTests;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.racing.PhoneTestRunner;

@RunWith(PhoneTestRunner.class)
public class FitRequestActivityTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Application mApp;

    @Before
    public void setUp() {
        System.setProperty("wear.datalayer.dir", mFolder.getRoot().getPath());
        mApp = RuntimeEnvironment.getApplication();
    }

    /** A cancelled activity-recognition request (empty grantResults) is no grant; a real grant goes on to Fit. */
    @Test
    public void cancelledPermissionRequestIsNoGrant() {
        PackageInfo fit = new PackageInfo();
        fit.packageName = "com.google.android.apps.fitness";
        shadowOf(mApp.getPackageManager()).installPackage(fit);
        FitRequestActivity.askForConnection(mApp, 2);
        FitRequestActivity screen = PhoneTests.start(FitRequestActivity.class, shadowOf(mApp).getNextStartedActivity());

        screen.findViewById(R.id.btn_connect).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen).getNextStartedActivity(); // the system's permission dialog
        screen.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.btn_connect).performClick();
        shadowOf(screen).getNextStartedActivity();
        PhoneTests.answerPermissions(screen, true);
        assertEquals(LocalConsentActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
