package fr.beldelin.wear.watch.frameworkmobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import fr.beldelin.wear.watch.frameworkmobile.PhoneTests;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.racing.PhoneTestRunner;
import fr.beldelin.wear.watch.racing.WatchFaceCompanionConfigActivity;

import java.util.Arrays;

@RunWith(PhoneTestRunner.class)
public class CorruptedInstallActivityTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Application mApp;

    @Before
    public void setUp() {
        System.setProperty("wear.datalayer.dir", mFolder.getRoot().getPath());
        mApp = RuntimeEnvironment.getApplication();
    }

    /** With a bundled drawable missing, every screen that checks the install opens the re-install screen. */
    @Test
    @Config(shadows = MissingDrawable.class)
    public void missingDrawableShowsReinstallScreen() {
        Intent next = null;
        for (Class<? extends Activity> screen : Arrays.asList(WatchFaceCompanionConfigActivity.class,
                PermissionRequestActivity.class, FitRequestActivity.class)) {
            Activity activity = PhoneTests.start(screen, new Intent(mApp, screen));
            assertTrue(screen.getSimpleName(), activity.isFinishing());
            next = shadowOf(activity).getNextStartedActivity();
            assertEquals(CorruptedInstallActivity.class.getName(), next.getComponent().getClassName());
        }
        Activity reinstall = PhoneTests.start(CorruptedInstallActivity.class, next);
        assertFalse(reinstall.isFinishing());
        ViewGroup layout = (ViewGroup) ((ViewGroup) reinstall.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Re-install app", ((TextView) layout.getChildAt(1)).getText().toString());
    }

    /** An install whose bundled drawable "checker" is missing: looking it up throws, as Android does. */
    @Implements(Resources.class)
    public static class MissingDrawable extends ShadowResources {
        @RealObject
        private Resources mRealResources;

        @Implementation
        protected Drawable getDrawable(int id) {
            if (id == R.drawable.checker) {
                throw new Resources.NotFoundException("Resource ID #0x" + Integer.toHexString(id));
            }
            return reflector(ResourcesDirect.class, mRealResources).getDrawable(id);
        }

        @ForType(Resources.class)
        interface ResourcesDirect {
            @Direct
            Drawable getDrawable(int id);
        }
    }
}
