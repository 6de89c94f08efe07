/*
 * Stand-in for com.google.android.ump.ConsentForm of the User Messaging Platform (not served here;
 * no consent server on this machine). Stand-in code, not Google's: show() records the consent as
 * OBTAINED and reports the dismissal (no error) on the main looper; it draws no dialog.
 */
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

public final class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(@Nullable FormError formError);
    }

    private final ConsentInformation mInformation;

    ConsentForm(ConsentInformation information) {
        mInformation = information;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        mInformation.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }
}
