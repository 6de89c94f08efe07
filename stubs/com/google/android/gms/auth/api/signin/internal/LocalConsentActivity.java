/*
 * Part of the stand-in for Google Sign-In (play-services-auth, not served here; no Google account
 * server on this machine). Stand-in code, not Google's: the consent screen that
 * GoogleSignIn.requestPermissions starts for a result. "Allow" stores the asked scopes in
 * LocalGrants and returns RESULT_OK; "Deny" (or back) returns RESULT_CANCELED.
 * The app manifest must declare it.
 */
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class LocalConsentActivity extends Activity {
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_EMAIL = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> scopes = getIntent().getStringArrayListExtra(EXTRA_SCOPES);
        final int padding = Math.round(16 * getResources().getDisplayMetrics().density);

        TextView text = new TextView(this);
        text.setText(getApplicationInfo().loadLabel(getPackageManager()) + " wants to access your Google Account "
                + getIntent().getStringExtra(EXTRA_EMAIL) + ":\n" + String.join("\n", scopes));
        Button allow = new Button(this);
        allow.setText("Allow");
        allow.setOnClickListener(v -> {
            LocalGrants.add(this, scopes);
            setResult(RESULT_OK);
            finish();
        });
        Button deny = new Button(this);
        deny.setText("Deny");
        deny.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(text);
        layout.addView(allow);
        layout.addView(deny);
        setContentView(layout);
    }
}
