/*
 * Stand-in for com.google.android.gms.fitness.Fitness of play-services-fitness (not served here;
 * Google Fit keeps data on a server that can't be had). Stand-in code, not Google's: see
 * HistoryClient for where the data comes from.
 */
package com.google.android.gms.fitness;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Fitness {
    private Fitness() {
    }

    @NonNull
    public static HistoryClient getHistoryClient(@NonNull Context context, @NonNull GoogleSignInAccount account) {
        return new HistoryClient(context, account);
    }
}
