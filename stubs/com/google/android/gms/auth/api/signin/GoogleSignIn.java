/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn of play-services-auth (not
 * served here; no Google account server on this machine). Stand-in code, not Google's. The real
 * GoogleSignInAccount / GoogleSignInOptions / GoogleSignInOptionsExtension of play-services-base
 * are used as they are. The account is the device's first Google account (AccountManager, type
 * "com.google"), else the real "<<default account>>"; its granted scopes are those kept by
 * internal.LocalGrants; requestPermissions starts internal.LocalConsentActivity for a result.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.internal.LocalConsentActivity;
import com.google.android.gms.auth.api.signin.internal.LocalGrants;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    @NonNull
    public static GoogleSignInAccount getAccountForExtension(@NonNull Context context, @NonNull GoogleSignInOptionsExtension extension) {
        Account device = new Account("<<default account>>", "com.google");
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
            if (accounts.length > 0)
                device = accounts[0];
        } catch (SecurityException e) {
            // No access to the device's accounts: the default account stays.
        }
        Scope[] granted = LocalGrants.load(context).toArray(new Scope[0]);
        GoogleSignInAccount account = granted.length == 0 ? GoogleSignInAccount.fromAccount(device)
                : GoogleSignInAccount.fromAccountAndScopes(device, granted[0], Arrays.copyOfRange(granted, 1, granted.length));
        return account.requestExtraScopes(extension.getImpliedScopes().toArray(new Scope[0]));
    }

    public static boolean hasPermissions(@Nullable GoogleSignInAccount account, @NonNull GoogleSignInOptionsExtension extension) {
        return account != null && account.getGrantedScopes().containsAll(extension.getImpliedScopes());
    }

    public static void requestPermissions(@NonNull Activity activity, int requestCode, @Nullable GoogleSignInAccount account,
                                          @NonNull GoogleSignInOptionsExtension extension) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : extension.getImpliedScopes())
            scopes.add(scope.getScopeUri());
        Intent intent = new Intent(activity, LocalConsentActivity.class)
                .putStringArrayListExtra(LocalConsentActivity.EXTRA_SCOPES, scopes)
                .putExtra(LocalConsentActivity.EXTRA_EMAIL, account != null ? account.getEmail() : null);
        activity.startActivityForResult(intent, requestCode);
    }

    @NonNull
    public static GoogleSignInClient getClient(@NonNull Context context, @NonNull GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }
}
