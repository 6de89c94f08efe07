/*
 * Shows a text inviting the user to rate the app, and a button that opens the app's store URI on
 * the watch itself. onClickOpen is the only action; if no activity handles the URI, a toast
 * reports it.
 */
package fr.beldelin.wear.watch.frameworkwear.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewConfigurationCompat;
import androidx.wear.widget.RoundedDrawable;

import fr.beldelin.wear.watch.framework.utils.DrawingUtils;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.R;

public class CompanionRateActivity extends Activity {
    private static final String TAG = "CompanionRateActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate: ");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.w_activity_button);

        // Force focus to be on this view so that we can scroll
        View scrollView = findViewById(R.id.scrollView);
        scrollView.requestFocus();
        // Same rotary handling as the other screens: scroll by the negated axis value times the
        // scaled factor, and consume only rotary scroll events.
        scrollView.setOnGenericMotionListener((v, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_SCROLL && ev.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
                // Scroll the scroll view
                v.scrollBy(0, Math.round(-ev.getAxisValue(MotionEvent.AXIS_SCROLL) * ViewConfigurationCompat.getScaledVerticalScrollFactor(ViewConfiguration.get(CompanionRateActivity.this), CompanionRateActivity.this)));
                return true;
            }
            return false;
        });

        // The two strings are joined directly, so any spacing between them must come from the
        // resources.
        String txt = getResources().getString(R.string.config_wf_more) + getResources().getString(R.string.config_rate_desc);
        Logger.d(TAG, "onCreate: "+txt);
        ((TextView) findViewById(R.id.information_text_view)).setText(txt);

        // A blue rounded icon of 16 dp radius around the "open on phone" drawable, placed into the
        // button's circle image.
        RoundedDrawable
                drawable = new RoundedDrawable();
        drawable.setClipEnabled(false);
        drawable.setRadius(DrawingUtils.dpToPx(this, 16));
        drawable.setBackgroundColor(0xFF0086D4);
        drawable.setDrawable(getDrawable(R.drawable.ic_cc_open_on_phone));
        ImageView openOnPhoneImageView = findViewById(R.id.remote_open_button_circle);
        openOnPhoneImageView.setVisibility(View.VISIBLE);
        openOnPhoneImageView.setImageDrawable(drawable);

        View openButton = findViewById(R.id.remote_open_button);
        // Clipping to the background outline keeps touch feedback and content inside the button's
        // shape.
        openButton.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        openButton.setClipToOutline(true);
        ((TextView) findViewById(R.id.openOnPhone)).setText(getResources().getString(R.string.config_wf_rate));
    }

    public void onClickOpen(View view) {
        Logger.d(TAG,"Requested open.");
        // The store URI comes from the app singleton; unlike the check screen, this opens locally
        // on the watch rather than through RemoteIntent.
        Intent launchStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AbstractWearApplication.getInstance().getPlayStoreUri()));
        try {
            startActivity(launchStoreIntent);
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed activity handles the URI; a long toast tells the user
            // instead of crashing.
            Toast.makeText(this, R.string.error_no_browser, Toast.LENGTH_LONG).show();
        }
    }
}
