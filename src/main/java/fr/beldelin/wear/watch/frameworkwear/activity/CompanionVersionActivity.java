/*
 * Shows the app name and installed version, and enables a debug mode after repeated taps on the
 * button. Each tap raises mStep. From the sixth tap a toast counts down, and the eleventh tap
 * stores DEBUG=true in the default preferences and activates the logger stack.
 */
package fr.beldelin.wear.watch.frameworkwear.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.R;

public class CompanionVersionActivity extends Activity {
    private static final String TAG = "CompanionVersionActivity";

    /**
     * Tap counter; it lives only as long as this activity instance, so a recreated screen starts
     * again at 0.
     */
    private int mStep=0;
    /**
     * The toast currently showing; it is kept so the next one can cancel it instead of queueing
     * behind it.
     */
    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.w_activity_version);

        String versionNumber;
        PackageManager pm = getBaseContext().getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            versionNumber = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The fallback shown when the package's own info cannot be read.
            versionNumber = "?.??";
        }
        TextView tv = findViewById(R.id.information_text_view);
        tv.setText(AbstractWearApplication.getInstance().getAppName());
        tv = findViewById(R.id.information_text_version);
        tv.setText(versionNumber);

        ImageButton button = findViewById(R.id.remote_open_button);
        button.setOnClickListener(view -> {
            Logger.d(TAG, "onClick: mStep = "+mStep);
            // Taps 1 to 10 take mStep from 0 to 10. Taps 6 to 10 toast "5" down to "1 steps to
            // go". The 11th tap lands here and raises mStep to 11, so later taps match neither
            // branch and do nothing.
            if (mStep == 10) {
                mStep++;
                if (mToast != null) mToast.cancel();
                mToast = Toast.makeText(CompanionVersionActivity.this,"Debug mode activated", Toast.LENGTH_SHORT);
                mToast.show();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("DEBUG",true);
                // apply() writes the flag asynchronously, so it may not be on disk yet when the
                // logger is activated.
                editor.apply();
                Logger.activateStack(getApplicationContext());
            } else if (mStep < 10) {
                mStep++;
                if (mStep > 5) {
                    if (mToast != null) mToast.cancel();
                    mToast = Toast.makeText(CompanionVersionActivity.this, (11 - mStep)+" steps to go... for debug", Toast.LENGTH_SHORT);
                    mToast.show();
                }
            }
        });
    }
}
