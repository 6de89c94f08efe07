/*
 * Checks whether a paired phone advertises the companion capability named by the app. If it does
 * not, a button opens the app's store page on the phone. On resume the activity registers a
 * capability listener and also runs a one-off query. Both paths pick a node, then
 * verifyNodeAndUpdateUI sets the text, the button visibility and mPhoneAppInstalled, which
 * onClickOpen reads. On API level M or lower, all capability work is skipped and the "installed"
 * text is shown directly.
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

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.wearable.intent.RemoteIntent;
import com.google.android.wearable.playstore.PlayStoreAvailability;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.utils.DrawingUtils;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.R;

import java.util.Set;

public class CompanionCheckActivity extends Activity implements CapabilityClient.OnCapabilityChangedListener {

    private static final String TAG = "CompanionCheckActivity";

    private TextView mInformationTextView;
    private View mRemoteOpenButton;

    /**
     * The node that last reported the capability; null when none did, which leads to the install
     * prompt.
     */
    private Node mAndroidPhoneNodeWithApp;

    /**
     * Receives the outcome of the remote store launch. The Handler is created with the activity on
     * its creating thread, so overlays are shown from there. OK gives the success animation,
     * FAILED the failure animation, and any other code throws.
     */
    private final ResultReceiver mResultReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == RemoteIntent.RESULT_OK) {
                new ConfirmationOverlay().showOn(CompanionCheckActivity.this);
            } else if (resultCode == RemoteIntent.RESULT_FAILED) {
                new ConfirmationOverlay()
                        .setType(ConfirmationOverlay.FAILURE_ANIMATION)
                        .showOn(CompanionCheckActivity.this);
            } else {
                throw new IllegalStateException("Unexpected result " + resultCode);
            }
        }
    };

    /**
     * Written only by verifyNodeAndUpdateUI. It stays false until the first result arrives, so a
     * tap before then still goes to the store.
     */
    private boolean mPhoneAppInstalled = false;

    /**
     * Does nothing on M or lower. Otherwise it opens the store on the phone only when no phone
     * with the capability was found.
     */
    public void onClickOpen(View view) {
        Logger.d(TAG, "Requested open on phone.");

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                return;
        }

        if (!mPhoneAppInstalled) {
            openAppInStoreOnPhone();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(TAG, "onCreate:");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.w_activity_button);

        // Force focus to be on this view so that we can scroll
        View scrollView = findViewById(R.id.scrollView);
        scrollView.requestFocus();
        scrollView.setOnGenericMotionListener((v, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_SCROLL && ev.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
                // Scroll the scroll view
                v.scrollBy(0, Math.round(-ev.getAxisValue(MotionEvent.AXIS_SCROLL) * ViewConfigurationCompat.getScaledVerticalScrollFactor(ViewConfiguration.get(CompanionCheckActivity.this), CompanionCheckActivity.this)));
                return true;
            }
            return false;
        });

        RoundedDrawable
                drawable = new RoundedDrawable();
        drawable.setClipEnabled(false);
        // 16 dp is converted to pixels so the rounded corner keeps the same physical size on every
        // screen density.
        drawable.setRadius(DrawingUtils.dpToPx(this, 16));
        drawable.setBackgroundColor(0xFF0086D4);
        drawable.setDrawable(getDrawable(R.drawable.ic_cc_open_on_phone));
        ImageView openOnPhoneImageView = findViewById(R.id.remote_open_button_circle);
        openOnPhoneImageView.setVisibility(View.VISIBLE);
        openOnPhoneImageView.setImageDrawable(drawable);

        mInformationTextView = findViewById(R.id.information_text_view);
        mRemoteOpenButton = findViewById(R.id.remote_open_button);
        mRemoteOpenButton.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        mRemoteOpenButton.setClipToOutline(true);
        // Hidden until a capability result reports that the companion app is missing.
        mRemoteOpenButton.setVisibility(View.INVISIBLE);

        // On M or lower no capability check ever runs, so the installed message is set here.
        // Otherwise the text stays hidden until a result arrives.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            String txt = getResources().getString(R.string.config_settings_welcome) + getResources().getString(R.string.config_settings_installed);
            mInformationTextView.setText(txt);
        } else {
            mInformationTextView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(TAG, "onPause:");
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            return;
        }

        // Removes the listener that onResume added for the same capability, so no callbacks touch
        // the UI while paused.
        Wearable.getCapabilityClient(this)
                .removeListener(
                        this, AbstractWearApplication.getInstance().getCompanionCapability());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume:");

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            return;
        }

        // The listener catches later changes, and the query right after it gives the current
        // state, because adding a listener does not report the present value.
        Wearable.getCapabilityClient(this)
                .addListener(this, AbstractWearApplication.getInstance().getCompanionCapability());

        checkIfPhoneHasApp();
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        Logger.d(TAG, "onCapabilityChanged: " + capabilityInfo);

        // Each change replaces the chosen node; an empty node set gives null and switches the UI
        // to the install prompt.
        mAndroidPhoneNodeWithApp = pickBestNodeId(capabilityInfo.getNodes());
        verifyNodeAndUpdateUI();
    }

    private void checkIfPhoneHasApp() {
        Logger.d(TAG, "checkIfPhoneHasApp:");

        // FILTER_ALL asks for every known node with the capability, not only the nodes reachable
        // right now.
        Task<CapabilityInfo> capabilityInfoTask =
                Wearable.getCapabilityClient(this)
                        .getCapability(
                                AbstractWearApplication.getInstance().getCompanionCapability(),
                                CapabilityClient.FILTER_ALL);

        capabilityInfoTask.addOnCompleteListener(
                new OnCompleteListener<CapabilityInfo>() {
                    @Override
                    public void onComplete(Task<CapabilityInfo> task) {

                        // On failure nothing is updated: the text stays hidden, the button
                        // invisible and the flag false.
                        if (task.isSuccessful()) {
                            Logger.d(TAG, "Capability request succeeded.");
                            CapabilityInfo capabilityInfo = task.getResult();
                            mAndroidPhoneNodeWithApp = pickBestNodeId(capabilityInfo.getNodes());
                            verifyNodeAndUpdateUI();
                        } else {
                            Logger.d(TAG, "Capability request failed to return any results.");
                        }
                    }
                });
    }

    private void verifyNodeAndUpdateUI() {
        if (mAndroidPhoneNodeWithApp != null) {
            String txt = getResources().getString(R.string.config_settings_welcome) + getResources().getString(R.string.config_settings_installed);
            Logger.d(TAG, "verifyNodeAndUpdateUI: "+txt);
            mInformationTextView.setText(txt);
            mInformationTextView.setVisibility(View.VISIBLE);
            mPhoneAppInstalled = true;
            mRemoteOpenButton.setVisibility(View.INVISIBLE);
        } else {
            String txt = getResources().getString(R.string.config_settings_welcome) + getResources().getString(R.string.config_settings_install_companion);
            Logger.d(TAG, "verifyNodeAndUpdateUI: "+txt);
            mInformationTextView.setText(txt);
            mInformationTextView.setVisibility(View.VISIBLE);
            mPhoneAppInstalled = false;
            mRemoteOpenButton.setVisibility(View.VISIBLE);
        }
    }

    private void openAppInStoreOnPhone() {
        Logger.d(TAG, "openAppInStoreOnPhone: openAppInStoreOnPhone()");

        // Only the "available" case sends an intent. The unavailable and error cases just log, and
        // the user sees no feedback.
        switch (PlayStoreAvailability.getPlayStoreAvailabilityOnPhone(getApplicationContext())) {
            case PlayStoreAvailability.PLAY_STORE_ON_PHONE_AVAILABLE:
                Logger.d(TAG, "openAppInStoreOnPhone: \tPLAY_STORE_ON_PHONE_AVAILABLE");
                // A browsable VIEW intent for the app's store URI; RemoteIntent runs it on the
                // phone and reports to mResultReceiver.
                final Intent intent =
                        new Intent(Intent.ACTION_VIEW)
                                .addCategory(Intent.CATEGORY_BROWSABLE)
                                .setData(Uri.parse(AbstractApplication.getInstance().getPlayStoreUri()));

                RemoteIntent.startRemoteActivity(
                        getApplicationContext(),
                        intent,
                        mResultReceiver);

                break;

            case PlayStoreAvailability.PLAY_STORE_ON_PHONE_UNAVAILABLE:
                Logger.d(TAG, "openAppInStoreOnPhone: \tPLAY_STORE_ON_PHONE_UNAVAILABLE");
                break;
            case PlayStoreAvailability.PLAY_STORE_ON_PHONE_ERROR_UNKNOWN:
                Logger.d(TAG, "openAppInStoreOnPhone: \tPLAY_STORE_ON_PHONE_ERROR_UNKNOWN");
                break;

        }
    }

    /**
     * Returns the last node iterated, or null for an empty set. With several phones, which one
     * wins depends on the set's iteration order.
     */
    private Node pickBestNodeId(Set<Node> nodes) {
        Logger.d(TAG, "pickBestNodeId: " + nodes);

        Node bestNodeId = null;
        // Pick one arbitrarily (the last one). Realistically, there is only one phone.
        for (Node node : nodes) {
            bestNodeId = node;
        }
        return bestNodeId;
    }

}
