/*
 * Tests premium unlocking, the billing-unavailable path and the ad banner on the settings
 * activity. setUp points the data layer at a fresh folder, skips the welcome slides, pairs a watch
 * and clears a static receiver flag. Each test starts the activity through PhoneHost, then feeds a
 * purchase, a watch message or a remote configuration answer into it. The outcome is checked
 * through the shared premium preference, the enabled state of the premium-gated BACKGROUND_SW
 * switch, toasts, and the messages the watch receives.
 */
package fr.beldelin.wear.watch.racing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.internal.LocalDataLayer;
import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.InAppPremiumManager;
import fr.beldelin.wear.watch.framework.billing.BillingManager;
import fr.beldelin.wear.watch.frameworkmobile.PhoneTests;
import fr.beldelin.wear.watch.frameworkmobile.activity.config.AbstractWatchFaceCompanionConfigActivity;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.WelcomeSession;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import standin.LocalHosts;

/** Premium, ads and consent on the phone through the launcher activity. */
@RunWith(PhoneTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowScreenSurfaceView.class)
public class PhonePremiumTest {
    /**
     * JUnit creates and deletes this folder around each test, so data layer files never carry over
     * from one test to the next.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // This has to be set before any activity starts, so everything the data layer reads or
        // writes stays inside this test's folder.
        System.setProperty("wear.datalayer.dir", mFolder.getRoot().getPath());
        // Without this, a first launch would lead the launcher activity to the welcome slides
        // instead of the settings screen.
        new WelcomeSession(RuntimeEnvironment.getApplication()).setFirstTimeLaunch(false);
        PhoneTests.pairWatch();
        // each test is a new process: the receiver flag an earlier test's activity left set goes with the old one
        java.lang.reflect.Field registered = AbstractWatchFaceCompanionConfigActivity.class
                .getDeclaredField("mSyncPremiumReceiverRegistered");
        // The field is declared on the class and may not be public, so Java access checks are
        // lifted before it is written.
        registered.setAccessible(true);
        // The null receiver works only because the field is static.
        registered.setBoolean(null, false);
    }

    private static WatchFaceCompanionConfigActivity settings() {
        // PhoneHost.start returns only after 2 s of main looper time, so the rows and the billing
        // setup have had time to load.
        return PhoneHost.start(WatchFaceCompanionConfigActivity.class);
    }

    private static View row(WatchFaceCompanionConfigActivity activity, String key) {
        // Rows are found by tag: key "BACKGROUND_SW" becomes tag "layout_BACKGROUND_SW", and the
        // switch inside that row is returned.
        return activity.getWindow().getDecorView().findViewWithTag("layout_" + key).findViewById(R.id.theSwitch);
    }

    private static boolean premiumPref() {
        // A missing key reads as false, so a fresh install counts as unpaid.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(InAppPremiumManager.PREMIUM_PREF, false);
    }

    /** Billing reports a purchase (test code only: the purchase has passed the billing manager's checks). */
    private static void billingReportsAPurchase(WatchFaceCompanionConfigActivity activity) throws Exception {
        ((InAppPremiumManager) WatchHost.field(activity, "mInAppPremiumManager")).onPurchasesUpdated(List.of(new Purchase(
                "{\"productId\":\"sku_candy\",\"purchaseState\":1,\"purchaseToken\":\"token\",\"acknowledged\":true}", "")));
        // The one second of looper time lets the work posted by onPurchasesUpdated run before the
        // test checks the preference and the views.
        PhoneHost.run(Duration.ofSeconds(1));
    }

    @Test
    public void unpaidUserMeetsBillingUnavailableAndStaysLocked() {
        WatchFaceCompanionConfigActivity activity = settings();
        // The string is read from the activity so the assertions follow the current locale's
        // resources.
        String unavailable = activity.getString(R.string.billing_unavailable);

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_donate, 0);
        assertEquals(unavailable, ShadowToast.getTextOfLatestToast());
        // Clearing the toast means the next assertion proves that onGoPremiumClicked raised its
        // own toast, rather than reading the one left by the donate item.
        ShadowToast.reset();
        activity.onGoPremiumClicked(null);
        assertEquals(unavailable, ShadowToast.getTextOfLatestToast());
        // No purchase dialog fragment is added when billing is unavailable.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("premiumDialog"));

        activity.findViewById(R.id.buttonSyncPremium).performClick();
        assertEquals(activity.getString(R.string.syncPremiumNotToast), ShadowToast.getTextOfLatestToast());
        // A failed sync leaves the premium-gated row disabled.
        assertFalse(row(activity, "BACKGROUND_SW").isEnabled());
        assertFalse(premiumPref());
    }

    @Test
    public void purchaseUnlocksTheRowsAndTellsTheWatch() throws Exception {
        WatchFaceCompanionConfigActivity activity = settings();
        billingReportsAPurchase(activity);

        assertTrue(premiumPref());
        assertTrue(row(activity, "BACKGROUND_SW").isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.premiumLogo).getVisibility());
        // Waits up to 5000 ms for the paired watch to receive the premium message.
        assertNotNull(PhoneTests.awaitWatchMessage("/watchfacepremium", 5000));
    }

    @Test
    public void purchaseWithoutAValidSignatureIsRefused() throws Exception {
        WatchFaceCompanionConfigActivity activity = settings();
        // Goes one level past the premium manager to reach its BillingManager, so this purchase
        // meets the manager's checks instead of skipping them as billingReportsAPurchase does.
        BillingManager billing = (BillingManager) WatchHost.field(WatchHost.field(activity, "mInAppPremiumManager"), "mBillingManager");
        // Unlike the helper's purchase, this JSON has no acknowledged field and its signature is
        // empty, and the test expects both the preference and the row to stay locked.
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                List.of(new Purchase("{\"productId\":\"sku_candy\",\"purchaseState\":1,\"purchaseToken\":\"token\"}", "")));
        PhoneHost.run(Duration.ofSeconds(1));

        assertFalse(premiumPref());
        assertFalse(row(activity, "BACKGROUND_SW").isEnabled());
    }

    @Test
    public void premiumFromTheWatchUnlocksThePhone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // While FEATURE_WATCH is on, LocalDataLayer.of builds the data layer from the watch side.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, true);
        // The wrapper returns itself as its application context, so the data layer receives a
        // context distinct from the application.
        LocalDataLayer watch = LocalDataLayer.of(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
        // The feature is turned back off so the activity started next runs as the phone.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WATCH, false);
        WatchFaceCompanionConfigActivity activity = settings();
        // The message targets the phone's own local node id on the feature path plus
        // "/watchfacepremium", with no payload.
        watch.sendMessage(Wearable.getNodeClient(app).getLocalNode().getResult().getId(),
                AbstractApplication.getInstance().getFeaturePath() + "/watchfacepremium", null);
        PhoneHost.run(Duration.ofSeconds(1));

        assertTrue(premiumPref());
        assertTrue(row(activity, "BACKGROUND_SW").isEnabled());
    }

    @Test
    public void remoteConfigTurnsTheBannerOnForTheFreeUserOnly() throws Exception {
        // Firebase's installations and Remote Config services on this machine, answering that ads are on
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The single "/" context answers every path.
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // A request path ending in /installations receives the installation token; any other
            // path receives the configuration that turns admob_activated on.
            String body = exchange.getRequestURI().getPath().endsWith("/installations")
                    ? "{\"name\":\"i/f\",\"fid\":\"f\",\"refreshToken\":\"r\",\"authToken\":{\"token\":\"t\",\"expiresIn\":\"604800s\"}}"
                    : "{\"state\":\"UPDATE\",\"templateVersion\":\"1\",\"entries\":{\"admob_activated\":\"true\"}}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is the UTF-8 byte count, not the character count, so the declared length
            // matches what is written.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        LocalHosts.install();
        // Both host names are pointed at the one local server, which tells the two services apart
        // by path.
        LocalHosts.point("firebaseinstallations.googleapis.com", server.getAddress().getPort());
        LocalHosts.point("firebaseremoteconfig.googleapis.com", server.getAddress().getPort());
        // The finally block stops the server even when an assertion fails.
        try {
            WatchFaceCompanionConfigActivity activity = settings();
            ViewGroup container = activity.findViewById(R.id.adContainer);
            // the services answer in real time (the analytics SDK, without Play services, makes the fetch wait)
            for (int i = 0; i < 900 && container.getChildCount() == 0; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // Exactly one child is expected, the banner itself.
            assertEquals(1, container.getChildCount());
            AdView banner = (AdView) container.getChildAt(0);
            assertEquals(View.VISIBLE, banner.getVisibility());

            billingReportsAPurchase(activity);
            // After the purchase the same banner instance is hidden, not removed.
            assertEquals(View.GONE, banner.getVisibility());
        } finally {
            server.stop(0);
        }
    }
}
