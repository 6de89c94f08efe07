/*
 * Shows a full-screen notice, built in code with no layout resource, that tells the user the
 * installed copy is broken and offers a button to its own store listing. The static check looks up
 * bundled drawables, so other activities can call it first in onCreate, before they use any
 * layout. Analytics events record when the screen opens and when the store button is pressed.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import fr.beldelin.wear.watch.framework.utils.Firebase;
import fr.beldelin.wear.watch.frameworkmobile.R;

public class CorruptedInstallActivity extends Activity {

    /**
     * Returns true as soon as either drawable lookup throws NotFoundException, which is how
     * missing packaged resources show up. The loaded drawables are thrown away; only the exception
     * matters.
     */
    public static boolean isInstallCorrupted(final Activity activity) {
        try {
            // We try to load resources
            activity.getResources().getDrawable(R.drawable.checker);
            activity.getResources().getDrawable(R.drawable.welcome_s1);
        } catch (final Resources.NotFoundException e) {
            return true;
        }
        return false;
    }

    /**
     * Builds LinearLayout params. A gravity of -1 is the LinearLayout default and means no
     * per-child gravity, so among the calls below only Gravity.END changes where a view is placed.
     */
    private LinearLayout.LayoutParams lp(final int width, final int height, final int weight, final int gravity) {
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
        lp.weight = weight;
        lp.gravity = gravity;
        return lp;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Firebase.getInstance().logEvent("corrupted", "open");

        // One dp in pixels, truncated to int. At density 2.0 this gives 2, so vPad is 16 px, hPad
        // 32 px and hBigPad 160 px. At density 1.5 it truncates to 1.
        final int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        final int vPad = 8 * dp;
        final int hPad = 16 * dp;
        final int hBigPad = 80 * dp;

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(hBigPad, hPad, hBigPad, hPad);

        final Space top = new Space(this);

        final TextView title = new TextView(this);
        title.setPadding(0, vPad, 0, vPad);
        title.setTextSize(20);
        title.setText("Re-install app");

        final TextView description = new TextView(this);
        description.setPadding(0, vPad, 0, vPad);
        description.setTextSize(16);
        description.setText("This copy of the application is corrupted and can not be launched.\n\nPlease, install original version from Google Play");

        final Button next = new Button(this);
        next.setPadding(hPad, vPad, hPad, vPad);
        next.setText("Continue");
        next.setOnClickListener(clickedView -> {
            try {
                Firebase.getInstance().logEvent("corrupted", "playstore");
                final Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
                // setPackage limits the intent to the Play Store app. When that app is absent,
                // startActivity throws and the catch shows a toast instead of crashing.
                playStoreIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                playStoreIntent.setPackage("com.android.vending");
                startActivity(playStoreIntent);
            } catch (final Exception e) {
                Toast.makeText(getApplicationContext(), R.string.toastErrorAccessPlayStore, Toast.LENGTH_SHORT).show();
            }
        });

        final Space bottom = new Space(this);

        // The top and bottom spaces both take weight 1 and split the leftover height equally, so
        // the title, text and button sit in the vertical centre.
        layout.addView(top, lp(0, 0, 1, -1));
        layout.addView(title, lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, -1));
        layout.addView(description, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, -1));
        layout.addView(next, lp(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, Gravity.END));
        layout.addView(bottom, lp(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1, -1));

        setContentView(layout);
    }
}
