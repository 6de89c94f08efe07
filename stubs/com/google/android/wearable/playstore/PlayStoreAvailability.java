/*
 * Stand-in for com.google.android.wearable.playstore.PlayStoreAvailability of the Wearable Support
 * Library (not served here). Stand-in code, not Google's: the phone here is an Android phone with
 * the Play Store as soon as its node exists in the data layer folder of LocalDataLayer.
 */
package com.google.android.wearable.playstore;

import android.content.Context;

import com.google.android.gms.wearable.internal.LocalDataLayer;

public final class PlayStoreAvailability {
    public static final int PLAY_STORE_ON_PHONE_ERROR_UNKNOWN = 0;
    public static final int PLAY_STORE_ON_PHONE_AVAILABLE = 1;
    public static final int PLAY_STORE_ON_PHONE_UNAVAILABLE = 2;

    private PlayStoreAvailability() {
    }

    /** AVAILABLE when a phone node exists, else ERROR_UNKNOWN (no phone known yet). */
    public static int getPlayStoreAvailabilityOnPhone(Context context) {
        return LocalDataLayer.nodeExists(LocalDataLayer.PHONE)
                ? PLAY_STORE_ON_PHONE_AVAILABLE : PLAY_STORE_ON_PHONE_ERROR_UNKNOWN;
    }
}
