/*
 * Wraps one lazily created Firebase Analytics handle. It sends select-content events only while
 * the application allows usage collection. Callers can also switch Analytics and Crashlytics
 * collection on or off.
 */
package fr.beldelin.wear.watch.framework.utils;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.beldelin.wear.watch.framework.AbstractApplication;

public class Firebase {

    private static final String TAG = "Firebase";
    private final FirebaseAnalytics mFirebaseAnalytics;
    private static Firebase instance;


    /**
     * Takes the analytics handle from the application instance, so the application must exist
     * before the first getInstance call.
     */
    private Firebase() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AbstractApplication.getInstance());
    }

    public static Firebase getInstance() {
        if (instance == null) {
            instance = new Firebase();
        }
        return instance;
    }

    public void logEvent(String contentType, String id) {
        Logger.d(TAG, "logEvent: " + contentType + " " + id);
        // The debug line above is written even when collection is off; only the send to Analytics
        // is skipped.
        if (AbstractApplication.getInstance().canCollectUsage()) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            Logger.d(TAG, "logEvent: " + contentType + " " + id + " sent");
        }
    }

    public void setCrashlytics(boolean enable) {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enable);
    }

    /**
     * This SDK-level switch is separate from the canCollectUsage check in logEvent, so both gate
     * what gets sent.
     */
    public void setAnalytics(boolean enable) {
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(enable);
    }

}
