/*
 * Tells the user that a widget lacks a permission and lets them ask the companion phone app to
 * request it. onCreate builds the screen from the widget id extra, registers for changes of the
 * companion capability and asks asynchronously for reachable nodes; both paths store a chosen node
 * id in mPhoneNodeId. Tapping the open button sends a message with the widget id to that node,
 * shows the open-on-phone confirmation and closes. The capability listener added in onCreate is
 * removed in onStop, which also finishes the task's activities.
 */
package fr.beldelin.wear.watch.frameworkwear.activity;

import android.app.Activity;
import android.content.Intent;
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
import androidx.wear.activity.ConfirmationActivity;
import androidx.wear.widget.RoundedDrawable;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.utils.DrawingUtils;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.AbstractWearApplication;
import fr.beldelin.wear.watch.frameworkwear.R;

import java.util.Set;

/**
 * This activity explains to the user that the widget has currently no permission. It can then launch
 * the app on the phone requesting the permission.
 */
public class RequestPermissionOnPhoneActivity extends Activity
    implements CapabilityClient.OnCapabilityChangedListener {

    private static final String TAG = "RequestPermissionOnPhon";

    /**
     * Serves both as the intent extra key for the incoming widget id and as the DataMap key in the
     * message sent to the phone.
     */
    public static final String EXTRA_WIDGET_ID = "widget_id";
    /** The node ID of the phone where to send messages (if nearby or connected node). */
    private String mPhoneNodeId;

    /**
     * Stays WIDGET_TYPE_NONE when the extra is missing; the value is forwarded to the phone
     * unchanged.
     */
    private int mWidgetId = BaseConfig.WIDGET_TYPE_NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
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

                // Same rotary handling as elsewhere: the negated axis value times the pixel
                // factor, rounded, scrolls the content vertically.
                view.scrollBy( /* x = */ 0, /* y = */ Math.round(delta));
                return true;
            }
            return false;
        });

        TextView textView = findViewById(R.id.openOnPhone);
        textView.setText(getResources().getString(R.string.
            open_on_phone_message_activity_request_permission_on_phone));

        mWidgetId = getIntent().getIntExtra(EXTRA_WIDGET_ID, BaseConfig.WIDGET_TYPE_NONE);

        // Builds the open-on-phone icon over a rounded colored background.
        RoundedDrawable roundedIcon = new RoundedDrawable();
        roundedIcon.setClipEnabled(false);
        roundedIcon.setRadius(DrawingUtils.dpToPx(this, 16.0f));
        roundedIcon.setBackgroundColor(0xFF0086D4);
        roundedIcon.setDrawable(getDrawable(R.drawable.ic_cc_open_on_phone));

        ImageView roundedIconView = findViewById(R.id.remote_open_button_circle);
        roundedIconView.setVisibility(View.VISIBLE);
        roundedIconView.setImageDrawable(roundedIcon);

        final View button = findViewById(R.id.remote_open_button);

        // Cuts the button's drawing to the outline of its background.
        button.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        button.setClipToOutline(true);

        // Only five widget ids map to a name; any other id leaves the name empty, and the
        // permission message is then formatted with an empty string.
        String widget = "";
        switch (mWidgetId) {
            case BaseConfig.WIDGET_TYPE_WEATHER:
                widget = getResources().getString(R.string.widget1);
                break;
            case BaseConfig.WIDGET_TYPE_RUNNER:
                widget = getResources().getString(R.string.widget4);
                break;
            case BaseConfig.WIDGET_TYPE_GMAIL:
                widget = getResources().getString(R.string.widget6);
                break;
            case BaseConfig.WIDGET_TYPE_CALORIES:
                widget = getResources().getString(R.string.widget11);
                break;
            case BaseConfig.WIDGET_TYPE_DISTANCE:
                widget = getResources().getString(R.string.widget12);
                break;
            default:
        }

        TextView informationText = findViewById(R.id.information_text_view);
        widget = widget.toUpperCase();
        informationText.setText(getResources().
                getString(R.string.permission_message_activity_request_permission_on_phone, widget));

        // Registers this activity for later changes of the companion capability, so mPhoneNodeId
        // follows the phone as it becomes reachable or not.
        Wearable.getCapabilityClient(this).addListener(
                this, AbstractWearApplication.getInstance().getCompanionCapability());
        // The first lookup is asynchronous, so mPhoneNodeId stays null until it succeeds, and a
        // tap before then only shows the not-available toast; on failure the stored id is left as
        // it was.
        Wearable.getCapabilityClient(this).getCapability(
                AbstractWearApplication.getInstance().getCompanionCapability(), CapabilityClient.FILTER_REACHABLE)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        Logger.d(TAG, "Capability request succeeded.");
                        Set<Node> capableNodes = task.getResult().getNodes();
                        // Pick best node to use for sending messages.
                        mPhoneNodeId = pickBestNodeId(capableNodes);
                    } else {
                        Logger.d(TAG, "Capability request failed to return any results.");
                    }
                });
    }
    /**
     * Returns the id of the first nearby node met in iteration; if none is nearby it returns the
     * last node visited, and null for an empty set. Example: nodes X (not nearby) then Y (nearby)
     * give Y; X and Z, both not nearby, give Z.
     */
    private String pickBestNodeId(Set<Node> nodes) {
        String bestNodeId = null;
        // Find a nearby node or pick one arbitrarily
        for (Node node : nodes) {
            if (node.isNearby()) {
                return node.getId();
            }
            bestNodeId = node.getId();
        }
        return bestNodeId;
    }

    /**
     * Request the permission on the phone and close the activity.
     * @param view the button clicked.
     */
    public void onClickOpen(View view) {
        Logger.d(TAG, "Requested permission on phone.");
        DataMap dataMap = new DataMap();
        dataMap.putInt(EXTRA_WIDGET_ID, mWidgetId);
        // Sending is asynchronous and its outcome is only logged, so the confirmation and closing
        // below happen whether or not the message reaches the phone.
        sendMessage(dataMap);

        Intent intent = new Intent(this, ConfirmationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The confirmation activity plays the open-on-phone animation while this activity
        // finishes.
        intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
        startActivity(intent);
        finishAfterTransition();
    }

    /**
     * Sends the map as bytes to the stored node on the feature path plus "/permission"; with no
     * node it logs and shows a toast instead, and nothing is retried.
     */
    private void sendMessage(DataMap dataMap) {
        Logger.d(TAG, "" + mPhoneNodeId);
        if (mPhoneNodeId != null) {
            Wearable.getMessageClient(this).sendMessage(
                    mPhoneNodeId,
                    AbstractApplication.getInstance().getFeaturePath() + "/permission",
                    dataMap.toByteArray()).
                    addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Logger.d(TAG, "Message sent successfully");
                        } else {
                            Logger.d(TAG, "Message failed.");
                        }
                    });
        } else {
            Logger.d(TAG, "Phone not available to send message.");
            Toast.makeText(
                    this, "Phone not available to send message", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        Logger.d(TAG, "" + capabilityInfo);
        // Replaces the stored node with the best of the capability's current nodes; if none
        // remain, this stores null and later taps show the toast.
        mPhoneNodeId = pickBestNodeId(capabilityInfo.getNodes());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop: ");
        // Unregisters with the same capability name used by addListener in onCreate, then finishes
        // this activity and those below it in its task.
        Wearable.getCapabilityClient(this).removeListener(
                this, AbstractWearApplication.getInstance().getCompanionCapability());
        finishAffinity();
    }
}
