package fr.beldelin.wear.watch.frameworkmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.internal.LocalConsentActivity;
import com.google.android.gms.auth.api.signin.internal.LocalGrants;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.FitnessOptions;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import fr.beldelin.wear.watch.frameworkmobile.PhoneTests;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.data.CaloriesSequence;
import fr.beldelin.wear.watch.frameworkmobile.data.DistanceSequence;
import fr.beldelin.wear.watch.frameworkmobile.data.FitSequence;
import fr.beldelin.wear.watch.racing.PhoneTestRunner;
import fr.beldelin.wear.watch.racing.WatchFaceCompanionConfigActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.WelcomeSession;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Linking Google Fit (FitRequestActivity, the settings row) and the three Fit values sent to the watch. */
@RunWith(PhoneTestRunner.class)
public class GoogleFitTest {
    private static final String FIT_PACKAGE = "com.google.android.apps.fitness";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        System.setProperty("wear.datalayer.dir", mFolder.newFolder("datalayer").getPath());
        File data = mFolder.newFile("fit.txt");
        String today = LocalDate.now().toString();
        Files.writeString(data.toPath(), today + "T08:30 com.google.step_count.delta 1200\n"
                + today + "T10:00 com.google.step_count.delta 800\n"
                + LocalDate.now().minusDays(1) + "T10:00 com.google.step_count.delta 5000\n"
                + today + "T10:00 com.google.calories.expended 250.4\n"
                + today + "T10:00 com.google.distance.delta 1534.6\n");
        System.setProperty("fit.data.file", data.getPath());
        mApp = RuntimeEnvironment.getApplication();
        PhoneTests.pairWatch();
    }

    private void installFit() {
        PackageInfo fit = new PackageInfo();
        fit.packageName = FIT_PACKAGE;
        shadowOf(mApp.getPackageManager()).installPackage(fit);
    }

    private static int watchInt(String path) throws Exception {
        return ByteBuffer.wrap(PhoneTests.awaitWatchMessage(path, 5000).getBytes(StandardCharsets.ISO_8859_1)).getInt();
    }

    /** A widget's spinner choice links Fit (permission, consent "Allow"); today's totals reach the watch. */
    @Test
    public void linkingSendsTodaysTotals() throws Exception {
        installFit();
        FitRequestActivity.askForConnection(mApp, 2);
        FitRequestActivity screen = PhoneTests.start(FitRequestActivity.class, shadowOf(mApp).getNextStartedActivity());
        screen.findViewById(R.id.btn_connect).performClick();
        shadowOf(screen).getNextStartedActivity(); // the system's permission dialog
        PhoneTests.answerPermissions(screen, true);

        ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        Activity consentScreen = PhoneTests.start(LocalConsentActivity.class, consent.intent);
        ViewGroup buttons = (ViewGroup) ((ViewGroup) consentScreen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Allow", ((Button) buttons.getChildAt(1)).getText().toString());
        buttons.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(consentScreen).getResultCode());
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, null);

        assertEquals(mApp.getString(R.string.toastConnectGoogleAccount), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertEquals(2000, watchInt("/phonestepscount"));
        // The watch asks for the other two values (WatchFaceDataService runs the sequences).
        new CaloriesSequence(mApp).execute();
        new DistanceSequence(mApp).execute();
        assertEquals(250, watchInt("/phonecalories"));
        assertEquals(1535, watchInt("/phonedistance"));
    }

    /** Fit missing: store page; a denied consent leaves the screen open; not linked: "noperm". */
    @Test
    public void notInstalledDeniedOrNotLinked() throws Exception {
        FitRequestActivity.askForConnection(mApp, 9);
        FitRequestActivity screen = PhoneTests.start(FitRequestActivity.class, shadowOf(mApp).getNextStartedActivity());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_next).getVisibility());
        assertFalse(screen.findViewById(R.id.btn_connect).isEnabled());
        screen.findViewById(R.id.btn_install).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(FIT_PACKAGE, store.getData().getQueryParameter("id"));

        installFit();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        screen = PhoneTests.start(FitRequestActivity.class, new Intent(mApp, FitRequestActivity.class).putExtra("widget_id", 9));
        screen.findViewById(R.id.btn_next).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(LocalConsentActivity.class.getName(), consent.intent.getComponent().getClassName());
        shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertFalse(screen.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());

        new FitSequence(mApp).execute();
        assertEquals("noperm", PhoneTests.awaitWatchMessage("/phonestepscount", 5000));
    }

    /** The settings row's button disconnects a linked Fit: access revoked, toast. */
    @Test
    public void settingsRowDisconnects() {
        installFit();
        shadowOf(mApp).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        FitnessOptions options = FitRequestActivity.getFitnessOptionsForRequest();
        List<String> scopes = new ArrayList<>();
        for (Scope scope : options.getImpliedScopes()) {
            scopes.add(scope.getScopeUri());
        }
        LocalGrants.add(mApp, scopes); // linked earlier, as the device keeps it
        assertTrue(GoogleSignIn.hasPermissions(GoogleSignIn.getAccountForExtension(mApp, options), options));

        new WelcomeSession(mApp).setFirstTimeLaunch(false);
        WatchFaceCompanionConfigActivity settings = PhoneTests.start(WatchFaceCompanionConfigActivity.class,
                new Intent(mApp, WatchFaceCompanionConfigActivity.class));
        settings.findViewById(R.id.buttonConnectGoogleFit).performClick();
        PhoneTests.run(Duration.ofSeconds(1));
        assertFalse(GoogleSignIn.hasPermissions(GoogleSignIn.getAccountForExtension(mApp, options), options));
        assertEquals(mApp.getString(R.string.toastDisconnectGoogleAccount), ShadowToast.getTextOfLatestToast());
    }
}
