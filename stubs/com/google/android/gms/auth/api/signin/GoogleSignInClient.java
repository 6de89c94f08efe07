/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient of play-services-auth
 * (not served here; no Google account server on this machine). Stand-in code, not Google's:
 * revokeAccess forgets every scope granted to the app (LocalGrants), whatever the options asked,
 * as the real call does.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;

import com.google.android.gms.auth.api.signin.internal.LocalGrants;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context mContext;

    GoogleSignInClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public Task<Void> revokeAccess() {
        LocalGrants.clear(mContext);
        return Tasks.forResult(null);
    }
}
