/*
 * Loads Firebase Remote Config and exposes typed lookups through enums whose get() goes through
 * the shared instance. init() starts fetchAndActivate and a 5-second timer on one Handler;
 * whichever finishes first answers the listener, and an AtomicBoolean makes sure only one of them
 * does. A later init call answers true at once when the last load succeeded, and otherwise starts
 * a new load.
 */
package fr.beldelin.wear.watch.frameworkmobile.utils;

import android.os.Handler;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.R;

import java.util.concurrent.atomic.AtomicBoolean;

/*
 * Helper pour la configuration
 */
public class ConfigHelper {

    private final static String TAG = "ConfigHelper";
    private static final long INIT_TIMEOUT = 5000;

    private static ConfigHelper mInstance = null;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * mInitDone means the listener has been answered and mInitSuccess holds the last fetch
     * outcome; when both are true, init short-circuits.
     */
    boolean mInitDone = false, mInitSuccess = false;
    /**
     * A Handler built without a Looper binds to the thread that creates the instance, which must
     * have a Looper; the timeout runnable runs on that thread.
     */
    private final Handler mHandler = new Handler();

    ConfigHelper(){
    }
    public static ConfigHelper getInstance(){
        if (mInstance==null)
            mInstance = new ConfigHelper();
        return mInstance;
    }

    public void init(ConfigInitListener configInitListener){
        if (mInitDone && mInitSuccess) {
            configInitListener.onConfigLoaded(true);
            return;
        }
        // Reset so that a retry after a failure or timeout is not mistaken for a finished load.
        mInitDone = false;
        final AtomicBoolean listenerCalled = new AtomicBoolean(false);
        // timeout : le listener est appelé en échec si fetchAndActivate() ne répond pas à temps
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (listenerCalled.compareAndSet(false, true)) {
                    mInitDone = true;
                    mInitSuccess = false;
                    configInitListener.onConfigLoaded(false);
                }
            }
        };
        // Example: if the fetch takes 7 s, the timer fires at 5 s and reports false. The fetch
        // then still sets mInitSuccess to true, and because mInitDone is already true, the next
        // init call returns true without fetching.
        mHandler.postDelayed(timeoutRunnable, INIT_TIMEOUT);

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Cached values are reused for up to 3600 s before a new network fetch, and a single fetch
        // may wait 10 s, which is longer than the 5 s listener timeout.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .setFetchTimeoutInSeconds(10)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // The XML defaults are what the getters return for keys that were never fetched.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        Logger.d(TAG, "fetchAndActivate");
        mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        // Cancels the timer so it cannot report a failure after a result has
                        // arrived.
                        mHandler.removeCallbacks(timeoutRunnable);
                        mInitSuccess = task.isSuccessful();
                        if (mInitSuccess) {
                            // getResult() is true when fetched values were activated and false
                            // when the active set was already current.
                            boolean updated = task.getResult();
                            Logger.d(TAG, "fetchAndActivate done: params " + (updated?"updated":"not updated"));
                        } else {
                            try {
                                throw task.getException();
                            } catch (Exception e){
                                e.printStackTrace();
                                Logger.d(TAG, "fetchAndActivate failed");
                            }
                        }
                        if (listenerCalled.compareAndSet(false, true)) {
                            mInitDone = true;
                            configInitListener.onConfigLoaded(mInitSuccess);
                        }
                    }
                });
    }

    // valeur lue à chaque appel, avec log de l'état du dernier fetch
    private boolean getBoolean(CONFIG_BOOLEAN_ID configBooleanId){
        // Needs init to have run, since mFirebaseRemoteConfig is only assigned there.
        boolean result = mFirebaseRemoteConfig.getBoolean(configBooleanId.mId);
        Logger.d(TAG, "getBoolean " + configBooleanId.mId+"="+result +" (lastFetchStatus="+mFirebaseRemoteConfig.getInfo().getLastFetchStatus()+" fetchTimeMillis="+mFirebaseRemoteConfig.getInfo().getFetchTimeMillis()+")");
        return result;
    }

    private String getString(CONFIG_STRING_ID configStringId){
        String result = mFirebaseRemoteConfig.getString(configStringId.mId);
        Logger.d(TAG, "getString " + configStringId.mId+"="+result +" (lastFetchStatus="+mFirebaseRemoteConfig.getInfo().getLastFetchStatus()+" fetchTimeMillis="+mFirebaseRemoteConfig.getInfo().getFetchTimeMillis()+")");
        return result;
    }

    public enum CONFIG_BOOLEAN_ID {
        ADMOB_ACTIVATED("admob_activated");

        private final String mId;

        CONFIG_BOOLEAN_ID(String id){
            mId = id;
        }

        public boolean get(){
            return ConfigHelper.getInstance().getBoolean(this);
        }
    }

    public enum CONFIG_STRING_ID {
        ADMOB_PACKAGES_FORCED("admob_packages_forced");

        private final String mId;

        CONFIG_STRING_ID(String id){
            mId = id;
        }

        public String get(){
            return ConfigHelper.getInstance().getString(this);
        }

        /**
         * A plain substring test on the whole value, so any fragment of an entry in the string
         * also matches.
         */
        public boolean contains(String property){
            return get().contains(property);
        }
    }

    public interface ConfigInitListener {
        void onConfigLoaded(boolean success);
    }
}
