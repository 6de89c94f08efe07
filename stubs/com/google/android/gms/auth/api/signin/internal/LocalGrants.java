/*
 * Part of the stand-in for Google Sign-In (play-services-auth, not served here; no Google account
 * server on this machine). Stand-in code, not Google's: the OAuth scopes the user granted to this
 * app, kept as scope URIs in the app's SharedPreferences file "google_signin_grants".
 */
package com.google.android.gms.auth.api.signin.internal;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.Scope;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class LocalGrants {
    private static final String KEY_SCOPES = "scopes";

    private LocalGrants() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("google_signin_grants", Context.MODE_PRIVATE);
    }

    public static Set<Scope> load(Context context) {
        Set<Scope> scopes = new HashSet<>();
        for (String uri : prefs(context).getStringSet(KEY_SCOPES, new HashSet<>()))
            scopes.add(new Scope(uri));
        return scopes;
    }

    public static void add(Context context, Collection<String> scopeUris) {
        Set<String> uris = new HashSet<>(prefs(context).getStringSet(KEY_SCOPES, new HashSet<>()));
        uris.addAll(scopeUris);
        prefs(context).edit().putStringSet(KEY_SCOPES, uris).commit();
    }

    public static void clear(Context context) {
        prefs(context).edit().remove(KEY_SCOPES).commit();
    }
}
