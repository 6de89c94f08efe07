package fr.beldelin.wear.watch.frameworkmobile.activity.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;
import fr.beldelin.wear.watch.frameworkmobile.PhoneTests;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.service.WatchFaceDataService;
import fr.beldelin.wear.watch.racing.PhoneTestRunner;
import fr.beldelin.wear.watch.racing.WatchFaceCompanionConfigActivity;

import java.time.Duration;

@RunWith(PhoneTestRunner.class)
public class WelcomeActivityTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    /** The slides show once the remote config answers, or at the latest after its 5 s timeout. */
    private static final Duration REMOTE_CONFIG_TIMEOUT = Duration.ofSeconds(5);
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        System.setProperty("wear.datalayer.dir", mFolder.getRoot().getPath());
        PhoneTests.pairWatch();
        mApp = RuntimeEnvironment.getApplication();
    }

    /** First launch -> slides in order; weather granted updates at once; START sends battery, opens settings. */
    @Test
    public void firstLaunchShowsSlidesThenStartOpensSettings() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.5);
        here.setLongitude(2.25);
        shadowOf(mApp.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        Activity launcher = PhoneTests.start(WatchFaceCompanionConfigActivity.class,
                new Intent(mApp, WatchFaceCompanionConfigActivity.class));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        WelcomeActivity welcome = PhoneTests.start(WelcomeActivity.class, next);
        PhoneTests.run(REMOTE_CONFIG_TIMEOUT);

        int[] slides = {WelcomeActivity.WELCOME_SLIDE_LOGO, WelcomeActivity.WELCOME_SLIDE_WEAR2,
                WelcomeActivity.WELCOME_SLIDE_WEAR1, WelcomeActivity.WELCOME_SLIDE_WEATHER,
                WelcomeActivity.WELCOME_SLIDE_NOTIF, WelcomeActivity.WELCOME_SLIDE_PREMIUM,
                WelcomeActivity.WELCOME_SLIDE_DONE};
        ViewPager pager = welcome.findViewById(R.id.view_pager);
        for (int i = 0; i < slides.length; i++) {
            assertEquals(i, pager.getCurrentItem());
            assertSlide(welcome, pager, slides[i], i, slides.length);
            if (slides[i] == WelcomeActivity.WELCOME_SLIDE_WEATHER) {
                clickNext(welcome);
                assertEquals("weather slide locked until answered", i, pager.getCurrentItem());
                PhoneTests.answerPermissions(welcome, true);
                assertEquals("weather updated with the location", 48.5f, awaitLatitude(), 0.001f);
            } else if (slides[i] == WelcomeActivity.WELCOME_SLIDE_NOTIF) {
                clickNext(welcome);
                PhoneTests.answerPermissions(welcome, false);
            }
            clickNext(welcome);
        }

        assertTrue(welcome.isFinishing());
        assertNotNull("phone battery sent", PhoneTests.awaitWatchMessage("/phonebattery", 5000));
        assertFalse("the next launch goes straight to the settings", new WelcomeSession(mApp).isFirstTimeLaunch());
        next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(WatchFaceCompanionConfigActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Weather slide: a cancelled request is no grant, a refusal with rationale explains, a permanent one goes on. */
    @Test
    public void weatherSlideUnlocksOnlyOnGrantOrPermanentRefusal() {
        WelcomeActivity welcome = PhoneTests.start(WelcomeActivity.class, new Intent(mApp, WelcomeActivity.class));
        PhoneTests.run(REMOTE_CONFIG_TIMEOUT);
        ViewPager pager = welcome.findViewById(R.id.view_pager);
        for (int i = 0; i < 4; i++) {
            clickNext(welcome);
        }
        assertEquals(3, pager.getCurrentItem());

        welcome.onRequestPermissionsResult(shadowOf(welcome).getLastRequestedPermission().requestCode,
                new String[0], new int[0]);
        clickNext(welcome);
        assertEquals("cancelled", 3, pager.getCurrentItem());

        shadowOf(mApp.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        PhoneTests.answerPermissions(welcome, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.permission_required_location), shadowOf(dialog).getMessage().toString());
        clickNext(welcome);
        assertEquals("refused once", 3, pager.getCurrentItem());

        shadowOf(mApp.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        PhoneTests.answerPermissions(welcome, false);
        clickNext(welcome);
        assertEquals("refused for good", 4, pager.getCurrentItem());
    }

    private static void clickNext(Activity welcome) {
        welcome.findViewById(R.id.btn_next).performClick();
        PhoneTests.run(Duration.ofSeconds(1));
    }

    private static void assertSlide(Activity welcome, ViewPager pager, int type, int index, int count) {
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // pages are laid out side by side, one pager width each
            if (pager.getChildAt(i).getLeft() == index * pager.getWidth()) {
                page = pager.getChildAt(i);
            }
        }
        Resources res = welcome.getResources();
        String title = String.format(res.getStringArray(R.array.welcome_title_pager)[type],
                AbstractApplication.getInstance().getAppName());
        assertEquals(title, ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals(res.getStringArray(R.array.welcome_desc_pager)[type],
                ((TextView) page.findViewById(R.id.desc)).getText().toString());
        assertEquals(res.getIntArray(R.array.welcome_array_background)[type],
                ((ColorDrawable) page.getBackground()).getColor());
        TypedArray images = res.obtainTypedArray(R.array.welcome_array_images);
        assertEquals(images.getResourceId(type, 0),
                shadowOf(((ImageView) page.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        images.recycle();
        ViewGroup dots = welcome.findViewById(R.id.layoutDots);
        assertEquals(count, dots.getChildCount());
        for (int i = 0; i < count; i++) {
            int[] colors = res.getIntArray(i == index ? R.array.welcome_array_dot_active : R.array.welcome_array_dot_inactive);
            assertEquals(colors[type], ((TextView) dots.getChildAt(i)).getCurrentTextColor());
        }
        assertEquals(welcome.getString(index == count - 1 ? R.string.start : R.string.next),
                ((TextView) welcome.findViewById(R.id.btn_next)).getText().toString());
    }

    private static float awaitLatitude() throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            float latitude = AbstractMobileApplication.getInstance().getPrefs()
                    .getFloat(WatchFaceDataService.WEATHER_POSITION_LAT_KEY, 0f);
            if (latitude != 0f) {
                return latitude;
            }
            PhoneTests.run(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return 0f;
    }
}
