/*
 * Stores the user's choices about crash reporting and usage analytics in a private preferences
 * file, keeps them in memory in one lazily created instance, and passes each change on to the
 * Firebase helper. The same file holds a random identifier that is created once, so later calls
 * get the same value.
 */
package fr.beldelin.wear.watch.frameworkmobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

import fr.beldelin.wear.watch.framework.utils.Firebase;
import fr.beldelin.wear.watch.frameworkmobile.AbstractMobileApplication;

import java.util.UUID;

public class CollectHelper {
    private static final String TAG = "CollectHelper";
    private static final String PREF_NAME = "COLLECT";
    private static final String COLLECT_CRASH_KEY = "COLLECT_CRASH";
    private static final String COLLECT_USAGE_KEY = "COLLECT_USAGE";
    private static final String COLLECT_ID_KEY = "COLLECT_ID";

    /**
     * Created on the first getInstance call. The constructor reads both flags at that moment, so
     * the application instance must already exist.
     */
    private static CollectHelper instance;

    private boolean mCrashActivated, mUsageActivated;

    private CollectHelper(){
        mCrashActivated = canCollect(COLLECT_CRASH_KEY);
        mUsageActivated = canCollect(COLLECT_USAGE_KEY);
    }

    private boolean canCollect(String sharedPreferenceID){
        SharedPreferences sharedPreferences = AbstractMobileApplication.getInstance().getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // An absent key reads as true, so collection stays on until the user turns it off.
        return sharedPreferences.getBoolean(sharedPreferenceID, true);
    }

    private void setCollect(String sharedPreferenceID, boolean newValue){
        SharedPreferences sharedPreferences = AbstractMobileApplication.getInstance().getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(sharedPreferenceID, newValue);
        // apply() writes asynchronously; canCollectCrash and canCollectUsage report the in-memory
        // flag that the caller sets right after this.
        edit.apply();
    }

    public static CollectHelper getInstance(){
        if (instance == null)
            instance = new CollectHelper();
        return instance;
    }

    public void setCollectCrash(boolean crashActivated){
        setCollect(COLLECT_CRASH_KEY, crashActivated);
        mCrashActivated = crashActivated;
        Firebase.getInstance().setCrashlytics(mCrashActivated);
    }

    public void setCollectUsage(boolean usageActivated){
        setCollect(COLLECT_USAGE_KEY, usageActivated);
        mUsageActivated = usageActivated;
        Firebase.getInstance().setAnalytics(mUsageActivated);
    }

    public String getUserId(){
        SharedPreferences sharedPreferences = AbstractMobileApplication.getInstance().getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A fresh UUID is built on every call but serves only as the default. It is saved only
        // when the key is missing, so the first call fixes the id and later calls read it back.
        String userID = sharedPreferences.getString(COLLECT_ID_KEY, UUID.randomUUID().toString());
        if (!sharedPreferences.contains(COLLECT_ID_KEY)) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString(COLLECT_ID_KEY, userID);
            edit.apply();
        }
        return userID;
    }

    public boolean canCollectCrash(){
        return mCrashActivated;
    }
    public boolean canCollectUsage(){
        return mUsageActivated;
    }
}
