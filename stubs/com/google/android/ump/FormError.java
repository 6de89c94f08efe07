/*
 * Stand-in for com.google.android.ump.FormError of the User Messaging Platform (not served here;
 * no consent server on this machine). Stand-in code, not Google's.
 */
package com.google.android.ump;

import androidx.annotation.NonNull;

public final class FormError {
    public @interface ErrorCode {
        /** Same value as the real SDK. */
        int INVALID_OPERATION = 3;
    }

    private final int mErrorCode;
    private final String mMessage;

    public FormError(@ErrorCode int errorCode, @NonNull String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

    @ErrorCode
    public int getErrorCode() {
        return mErrorCode;
    }

    @NonNull
    @Override
    public String toString() {
        return "FormError(" + mErrorCode + ", " + mMessage + ")";
    }
}
