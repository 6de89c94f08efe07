/*
 * Stand-in for com.google.android.ump.ConsentInformation of the User Messaging Platform (not
 * served here; no consent server on this machine). Stand-in code, not Google's: an update always
 * succeeds (on the main looper). A consent form exists only when the system property `ump.form`
 * is "available"; then the status is REQUIRED until a form was shown (OBTAINED), else NOT_REQUIRED.
 * The status is kept in the app's SharedPreferences file "ump_consent", as the real SDK keeps it.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    /** Same values as the real SDK. */
    public @interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    private static final String KEY_STATUS = "status";
    private static ConsentInformation sInstance;

    private final SharedPreferences mPrefs;
    private boolean mFormAvailable;

    private ConsentInformation(Context context) {
        mPrefs = context.getSharedPreferences("ump_consent", Context.MODE_PRIVATE);
    }

    static synchronized ConsentInformation of(Context context) {
        if (sInstance == null)
            sInstance = new ConsentInformation(context.getApplicationContext());
        return sInstance;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        mFormAvailable = "available".equals(System.getProperty("ump.form"));
        int status = !mFormAvailable ? ConsentStatus.NOT_REQUIRED
                : getConsentStatus() == ConsentStatus.OBTAINED ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
        setConsentStatus(status);
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }

    public boolean isConsentFormAvailable() {
        return mFormAvailable;
    }

    @ConsentStatus
    public int getConsentStatus() {
        return mPrefs.getInt(KEY_STATUS, ConsentStatus.UNKNOWN);
    }

    public void reset() {
        mPrefs.edit().clear().apply();
        mFormAvailable = false;
    }

    void setConsentStatus(@ConsentStatus int status) {
        mPrefs.edit().putInt(KEY_STATUS, status).apply();
    }
}
