/*
 * Tells the user that settings are missing on the watch and offers up to two actions. The open
 * button, shown only above API level 23, checks that the Play Store is available on the phone and
 * starts a remote view intent for the app's store page there; the result returns to
 * mResultReceiver, which shows a success or failure overlay. When the CONFIG_KEY extra is
 * "BATT_MOBILE", a hide button also appears that writes a hide flag into the config data map and
 * closes after its confirmation. Stopping the activity finishes it and those below it in its task.
 */
package fr.beldelin.wear.watch.frameworkwear.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewConfigurationCompat;
import androidx.wear.widget.ConfirmationOverlay;
import androidx.wear.widget.RoundedDrawable;

import com.google.android.gms.wearable.DataMap;
import com.google.android.wearable.intent.RemoteIntent;
import com.google.android.wearable.playstore.PlayStoreAvailability;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.utils.DrawingUtils;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.R;
import fr.beldelin.wear.watch.frameworkwear.utils.WatchFaceUtil;

public class WidgetNotSynchedActivity extends Activity {

    private static final String TAG = "WidgetNotSynchedActivity";
    public static final String CONFIG_KEY = "CONFIG_KEY";

    /** Handle responses from RemoteIntent. */
    private final ResultReceiver mResultReceiver =
            new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // RESULT_OK shows the default success overlay and RESULT_FAILED the failure
                    // animation; any other code throws IllegalStateException.
                    switch (resultCode) {
                        case RemoteIntent.RESULT_OK:
                            new ConfirmationOverlay().showOn(WidgetNotSynchedActivity.this);
                            break;
                        case RemoteIntent.RESULT_FAILED:
                            new ConfirmationOverlay()
                                    .setType(ConfirmationOverlay.FAILURE_ANIMATION)
                                    .showOn(WidgetNotSynchedActivity.this);
                            break;
                        default:
                            throw new IllegalStateException("Unexpected result " + resultCode);
                    }
                }
            };

    public void onClickOpen(View view){
        Logger.d(TAG, "Requested open on phone.");

        // Use the RemoteIntent to start the app in the play store.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            openAppInStoreOnPhone();
        }
    }

    public void onClickHide(View view){
        Logger.d(TAG, "Requested hide.");
        DataMap dataMap = new DataMap();
        // Sets WIDGET_HIDE_BATTERY_M to 1 and writes that key over the config data map stored for
        // this app's feature path.
        dataMap.putInt("WIDGET_HIDE_BATTERY_M", 1);
        WatchFaceUtil.overwriteKeysInConfigDataMap(
                this, ((AbstractWearApplication) getApplication()).getFeaturePath(), dataMap, null);

        ConfirmationOverlay confirmationOverlay = new ConfirmationOverlay();
        // The activity closes only when the confirmation animation has finished, so the overlay is
        // seen in full.
        confirmationOverlay.setOnAnimationFinishedListener(this::finishAfterTransition);
        confirmationOverlay.showOn(WidgetNotSynchedActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate:");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.w_activity_button);

        View scrollView = findViewById(R.id.scrollView);
        float verticalScrollFactor =
                ViewConfigurationCompat.getScaledVerticalScrollFactor(
                        ViewConfiguration.get(this), this);

        scrollView.requestFocus();
        scrollView.setOnGenericMotionListener((view, event) -> {

            if (event.getAction() == MotionEvent.ACTION_SCROLL &&
                    event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {

                // Don't forget the negation here
                float delta = -event.getAxisValue(MotionEvent.AXIS_SCROLL) * verticalScrollFactor;

                view.scrollBy( /* x = */ 0, /* y = */ Math.round(delta));
                return true;
            }
            return false;
        });

        // Builds the open-on-phone icon over a rounded colored background, as for the hide icon
        // below.
        RoundedDrawable roundedIcon = new RoundedDrawable();
        roundedIcon.setClipEnabled(false);
        roundedIcon.setRadius(DrawingUtils.dpToPx(this, 16.0f));
        roundedIcon.setBackgroundColor(0xFF0086D4);
        roundedIcon.setDrawable(getDrawable(R.drawable.ic_cc_open_on_phone));

        ImageView roundedIconView = findViewById(R.id.remote_open_button_circle);
        roundedIconView.setVisibility(View.VISIBLE);
        roundedIconView.setImageDrawable(roundedIcon);

        final View openButton = findViewById(R.id.remote_open_button);

        // Cuts the open button's drawing to the outline of its background.
        openButton.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        openButton.setClipToOutline(true);

        TextView informationText = findViewById(R.id.information_text_view);
        informationText.setText(getResources().getString(R.string.config_settings_missing));

        String configTag = getIntent().getStringExtra(CONFIG_KEY);

        final View hideButton = findViewById(R.id.remote_open_hide);
        // Only the exact tag "BATT_MOBILE" shows the hide button; any other value or a missing
        // extra sets it GONE so it takes no space.
        if ("BATT_MOBILE".equals(configTag)) {
            hideButton.setVisibility(View.VISIBLE);
            RoundedDrawable roundedHide = new RoundedDrawable();
            roundedHide.setClipEnabled(false);
            roundedHide.setRadius(DrawingUtils.dpToPx(this, 16.0f));
            roundedHide.setBackgroundColor(0xFF0086D4);
            roundedHide.setDrawable(getDrawable(R.drawable.ic_baseline_visibility_off));

            ImageView roundedHideView = findViewById(R.id.remote_open_hide_circle);
            roundedHideView.setVisibility(View.VISIBLE);
            roundedHideView.setImageDrawable(roundedHide);

            hideButton.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            hideButton.setClipToOutline(true);

            TextView hideText = findViewById(R.id.hideText);
            hideText.setText(R.string.hideBattM);
        } else {
            hideButton.setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            // INVISIBLE hides the open button but keeps its space in the layout, unlike the GONE
            // used for the hide button.
            openButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop: ");
        // Finishes this activity and those below it in its task once it is stopped.
        finishAffinity();
    }

    private void openAppInStoreOnPhone() {
        Logger.d(TAG, "openAppInStoreOnPhone: openAppInStoreOnPhone()");
        int result = PlayStoreAvailability.getPlayStoreAvailabilityOnPhone(getApplicationContext());
        // Only PLAY_STORE_ON_PHONE_AVAILABLE leads to a remote intent; the unavailable and
        // unknown-error results, and any other value, are only logged or ignored, so the user sees
        // no overlay in those cases.
        switch (result) {
            case PlayStoreAvailability.PLAY_STORE_ON_PHONE_UNAVAILABLE:
                Logger.d(TAG, "openAppInStoreOnPhone: \tPLAY_STORE_ON_PHONE_UNAVAILABLE");
                break;
            case PlayStoreAvailability.PLAY_STORE_ON_PHONE_AVAILABLE:
                Logger.d(TAG, "openAppInStoreOnPhone: \tPLAY_STORE_ON_PHONE_AVAILABLE");
                // A browsable VIEW intent for the app's Play Store URI, started on the phone;
                // RemoteIntent reports success or failure to mResultReceiver.
                Intent intent =
                        new Intent(Intent.ACTION_VIEW)
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                                .setData(Uri.parse(AbstractApplication.getInstance().getPlayStoreUri()));
                RemoteIntent.startRemoteActivity(getApplicationContext(), intent, mResultReceiver);
                break;
            case PlayStoreAvailability.PLAY_STORE_ON_PHONE_ERROR_UNKNOWN:
                Logger.d(TAG, "openAppInStoreOnPhone: \tPLAY_STORE_ON_PHONE_ERROR_UNKNOWN");
                break;
            default:
        }
    }
}
