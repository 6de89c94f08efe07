package fr.beldelin.wear.watch.frameworkmobile;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.utils.CollectHelper;

/**
 * Abstract mobile application containing code shared by all the applications.
 */
public abstract class AbstractMobileApplication extends AbstractApplication implements OnMapsSdkInitializedCallback {
    private static final String TAG = "AbstractMobileApplication";
    protected boolean mUseMap = true;

    private SharedPreferences mPrefs;

    @Override
    public void onCreate() {
        super.onCreate();

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (mUseMap) {
            try {
                MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
            } catch (Exception e) {
                Logger.w(TAG, "onCreate: unexpected MapsInitializer exception...");
            }
        }

        FirebaseCrashlytics.getInstance().setUserId(CollectHelper.getInstance().getUserId());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Get the instance.
     * @return the instance.
     */
    public static AbstractMobileApplication getInstance() {
        return (AbstractMobileApplication)mInstance;
    }

    /**
     * Get the ad application ID.
     * @return the ad application ID.
     */
    public abstract String getAdAppId();

    /**
     * Get the ad unit ID.
     * @return the ad unit ID.
     */
    public abstract String getAdUnitId();

    /**
     * Get the OWM ID.
     * @return the OWM ID.
     */
    public abstract String getOwmId();

    /**
     * Get the preview icon.
     * @return the preview icon.
     */
    public abstract @DrawableRes int getPreviewIcon();

    /**
     * Wear capability to check if a node contains the Wear Application.
     * @return the Wear Capability Name.
     */
    public abstract String getWearCapability();

    @Override
    public boolean isWear() {
        return false;
    }

    @Override
    public boolean canCollectUsage() {
        return CollectHelper.getInstance().canCollectUsage();
    }

    /**
     * Get the class to launch when the users needs to access to the watch face configuration activity.
     * @return the class to launch.
     */
    public abstract Class<?> getConfigClass();

    /**
     * Get the class of the watch face view to use in widget case.
     *
     * @return the class of the watch face view.
     */
    public abstract Class<?> getWatchFaceViewClass();

    /**
     * Get the preferences.
     * @return the preferences.
     */
    public SharedPreferences getPrefs() {
        return mPrefs;
    }

    @Override
    public void onMapsSdkInitialized(@NonNull MapsInitializer.Renderer renderer) {
        switch (renderer) {
            case LATEST:
                Logger.d("MapsDemo", "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Logger.d("MapsDemo", "The legacy version of the renderer is used.");
                break;

        }
    }
}
