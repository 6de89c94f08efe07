/*
 * Stand-in for com.google.android.ump.UserMessagingPlatform of the User Messaging Platform (not
 * served here; no consent server on this machine). Stand-in code, not Google's: a form loads when
 * ConsentInformation says one is available (system property `ump.form` = "available").
 */
package com.google.android.ump;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return ConsentInformation.of(context);
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        final ConsentInformation information = ConsentInformation.of(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (information.isConsentFormAvailable())
                onSuccess.onConsentFormLoadSuccess(new ConsentForm(information));
            else
                onFailure.onConsentFormLoadFailure(new FormError(FormError.ErrorCode.INVALID_OPERATION,
                        "No available form can be built."));
        });
    }
}
