/*
 * Asks for the runtime permissions that one feature needs and then starts that feature's refresh.
 * The feature (weather, Gmail or notifications) is picked by the widget id in the intent. onCreate
 * works out the missing permissions once; the connect buttons then either request them or, if none
 * are missing, start the update at once. Permission results go through PermissionHelper and lead
 * to performUpdate on a grant or to endPermanent on a permanent refusal. performUpdate shows a
 * spinner, and a delayed Runnable on mHandler moves the buttons to a finish state after four
 * seconds; in between, mPerforming blocks the back button.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.PermissionHelper;
import fr.beldelin.wear.watch.frameworkmobile.data.GmailSequence;
import fr.beldelin.wear.watch.frameworkmobile.data.WeatherSequence;
import fr.beldelin.wear.watch.frameworkmobile.utils.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequestActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Exactly 23 characters, the longest tag that older Android Log versions accept.
     */
    private static final String TAG = "PermissionRequestActivi";
    public static final String EXTRA_WIDGET_ID = "widget_id";
    /**
     * Code 101 is used only for widget 0, whose permissions are recommended ones, and its results
     * go to onRequestSomePermissionsResult. Every other id uses 100 and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_ID_ALL_PERMISSIONS = 100;
    private static final int REQUEST_ID_SOME_PERMISSIONS = 101;

    /**
     * The fallback 7 matches no case in checkPermissionForWidget, getFeatureName or updateNow. A
     * launch without the extra therefore needs no permission, shows an empty feature name and
     * refreshes nothing.
     */
    private int mWidgetId = BaseConfig.WIDGET_TYPE_NONE;

    private TextView mTxtDesc;
    private Button mBtnSkip;
    private Button mBtnNext;
    private Button mBtnDiscover;
    private ProgressBar mProgressBar;
    /**
     * A single Runnable instance is kept so that removeCallbacks can cancel an earlier post of
     * that same object.
     */
    final Handler mHandler = new Handler();
    final Runnable mRunUpdate = this::endUpdate;
    /**
     * Set by performUpdate and cleared by endUpdate; while it is true, back presses are ignored.
     */
    private boolean mPerforming = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate: ");

        if (CorruptedInstallActivity.isInstallCorrupted(this)) {
            startActivity(new Intent(this, CorruptedInstallActivity.class));
            finish();
            return;
        }

        mWidgetId = getIntent().getIntExtra(EXTRA_WIDGET_ID, BaseConfig.WIDGET_TYPE_NONE);

        // Computed only once, here. The click handler reuses this list, so a permission granted
        // elsewhere while the screen is open is not seen until the activity is created again.
        final List<String> listPermissionsNeeded = checkPermissionForWidget(this, mWidgetId);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_perm);

        changeStatusBarColor();

        // Unknown ids give an empty string, which leaves the feature name blank in the
        // description.
        final String name = getFeatureName();

        final TextView txtTitre = findViewById(R.id.title);
        mTxtDesc = findViewById(R.id.desc);

        txtTitre.setText(getString(R.string.slide_perm_title, AbstractApplication.getInstance().getAppName()));
        mTxtDesc.setText(getString(R.string.slide_perm_desc, name.toUpperCase()));

        mBtnSkip = findViewById(R.id.btn_skip);
        mBtnNext = findViewById(R.id.btn_next);
        mBtnDiscover = findViewById(R.id.btn_connect);
        mProgressBar = findViewById(R.id.progress_pending);

        mBtnNext.setText(R.string.slide_perm_button);
        mBtnDiscover.setText(R.string.slide_perm_button);

        mBtnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionRequestActivity.this.finish();
            }
        });


        final View.OnClickListener connectClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When nothing is missing, the click skips the system dialog and updates at once.
                if(listPermissionsNeeded.size()==0) {
                    Logger.d(TAG, "All permissions required are already granted...");
                    performUpdate();
                } else {
                    ActivityCompat.requestPermissions(PermissionRequestActivity.this,
                            listPermissionsNeeded.toArray(new String[0]),
                            mWidgetId == BaseConfig.WIDGET_TYPE_WEATHER ? REQUEST_ID_SOME_PERMISSIONS : REQUEST_ID_ALL_PERMISSIONS);
                }
            }
        };
        mBtnNext.setOnClickListener(connectClick);
        mBtnDiscover.setOnClickListener(connectClick);
    }

    @Override
    public void onBackPressed() {
        if(mPerforming) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Hides every button, shows an indeterminate spinner and schedules endUpdate 4000 ms later,
     * whether or not the refresh has finished. Removing any earlier post first stops a second call
     * from scheduling it twice.
     */
    private void performUpdate() {
        Logger.d(TAG, "Launching an update now.");
        mPerforming = true;

        mBtnDiscover.setVisibility(View.GONE);
        mBtnNext.setVisibility(View.GONE);
        mBtnSkip.setVisibility(View.GONE);

        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(View.VISIBLE);

        mHandler.removeCallbacks(mRunUpdate);
        mHandler.postDelayed(mRunUpdate, 4000);
        // Runs after the timer is posted; the timer alone decides when the finish buttons appear.
        updateNow();
    }

    /**
     * Changes both connect buttons to a finish label whose click closes the screen. The skip
     * button stays hidden from performUpdate.
     */
    private void endUpdate() {
        mPerforming = false;

        final View.OnClickListener homeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionRequestActivity.this.finish();
            }
        };

        mBtnNext.setText(R.string.slide_perm_button_finish);
        mBtnNext.setVisibility(View.VISIBLE);
        mBtnNext.setOnClickListener(homeClick);

        mBtnDiscover.setText(R.string.slide_perm_button_finish);
        mBtnDiscover.setVisibility(View.VISIBLE);
        mBtnDiscover.setOnClickListener(homeClick);

        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Used after a permanent refusal. It explains the situation and offers either to close the
     * screen or to open this app's system settings page, where the permission can be granted by
     * hand.
     */
    private void endPermanent() {
        mTxtDesc.setText(getString(R.string.slide_perm_permanent_desc));
        mBtnSkip.setVisibility(View.GONE);
        mBtnNext.setText(R.string.slide_perm_button_finish);
        mBtnNext.setVisibility(View.VISIBLE);
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionRequestActivity.this.finish();
            }
        });
        mBtnDiscover.setText(R.string.slide_perm_button_permission);
        mBtnDiscover.setVisibility(View.VISIBLE);
        mBtnDiscover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen needs a package URI naming this app. With NEW_TASK and the
                // finish() below, the settings page ends up in front and this screen is closed.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                Toast.makeText(getApplicationContext(), R.string.permission_explain, Toast.LENGTH_LONG).show();
                PermissionRequestActivity.this.finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback, so a pending endUpdate cannot touch the
        // views after the activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    private String getFeatureName() {
        switch (mWidgetId){
            case BaseConfig.WIDGET_TYPE_WEATHER: // weather widget
                return getString(R.string.widget1);
            case BaseConfig.WIDGET_TYPE_GMAIL: // gmail widget
                return getString(R.string.widget6);
            case BaseConfig.PERMISSION_TYPE_NOTIFICATION: // notifications
                return getString(R.string.notification);
        }
        return "";
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.d(TAG, "Request code: " + requestCode);
        // Codes other than 100 and 101 are ignored. Both routes act only on GRANTED and
        // REJECTEDPERMANENTLY; any other result leaves the screen as it is so the user can try
        // again.
        if(requestCode != REQUEST_ID_ALL_PERMISSIONS) {
            if(requestCode == REQUEST_ID_SOME_PERMISSIONS) {
                final PermissionHelper.RequestPermissionsResult result = PermissionHelper.onRequestSomePermissionsResult(this, permissions, grantResults);
                Logger.d(TAG, "onRequestPermissionsResult :" + result.name());
                switch (result) {
                    case GRANTED:
                        performUpdate();
                        break;
                    case REJECTEDPERMANENTLY:
                        endPermanent();
                        break;
                }
            }
            return;
        }

        final PermissionHelper.RequestPermissionsResult result = PermissionHelper.onRequestPermissionsResult(this, permissions, grantResults);
        Logger.d(TAG, "onRequestPermissionsResult :" + result.name());
        switch (result) {
            case GRANTED:
                performUpdate();
                break;
            case REJECTEDPERMANENTLY:
                endPermanent();
                break;
        }
    }

    /**
     * Matches getFeatureName: ids 0, 4 and 1000 each refresh one feature, and any other id does
     * nothing.
     */
    private void updateNow() {
        switch (mWidgetId){
            case BaseConfig.WIDGET_TYPE_WEATHER: // weather widget
                WeatherSequence.updateNow();
                break;
            case BaseConfig.WIDGET_TYPE_GMAIL: // gmail widget
                GmailSequence.updateNow();
                break;
            case BaseConfig.PERMISSION_TYPE_NOTIFICATION: // notifications
                new NotificationHelper().activate(true);
                break;
        }
    }

    /**
     * Returns the permissions to request for a widget. Recommended permissions form a group in
     * which any single grant is enough. Example: for weather with coarse location granted and fine
     * location missing, the to-check list holds 1 against 2 recommended, so nothing is requested;
     * with both missing, both are asked for. Each necessary permission is added whenever it is not
     * granted. An id with neither list returns an empty list.
     */
    public static List<String> checkPermissionForWidget(final Context context, final int widgetId) {
        final List<String> listNecessaryPermissions = new ArrayList<>();
        final List<String> listRecommendedPermissions = new ArrayList<>();
        switch (widgetId){
            case BaseConfig.WIDGET_TYPE_WEATHER: // weather widget
                listRecommendedPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                listRecommendedPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case BaseConfig.WIDGET_TYPE_GMAIL: // gmail widget
                listNecessaryPermissions.add("com.google.android.gm.permission.READ_CONTENT_PROVIDER");
                listNecessaryPermissions.add(Manifest.permission.GET_ACCOUNTS);
                listNecessaryPermissions.add(Manifest.permission.READ_CONTACTS);
                break;
            case BaseConfig.PERMISSION_TYPE_NOTIFICATION: // notifications
                listRecommendedPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
                break;
        }

        final List<String> listPermissionsToCheck = new ArrayList<>();
        final List<String> listPermissionsNeeded = new ArrayList<>();

        for(final String permission:listRecommendedPermissions) {
            Logger.d(TAG, "Check for permission " + permission);
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                Logger.d(TAG, "... request");
                listPermissionsToCheck.add(permission);
            } else {
                Logger.d(TAG, "... granted");
            }
        }
        // Recommended permissions are only requested when none of them is granted
        if(listPermissionsToCheck.size() == listRecommendedPermissions.size()) {
            listPermissionsNeeded.addAll(listPermissionsToCheck);
        }
        for(final String permission:listNecessaryPermissions) {
            Logger.d(TAG, "Check for permission " + permission);
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                Logger.d(TAG, "... request");
                listPermissionsNeeded.add(permission);
            } else {
                Logger.d(TAG, "... granted");
            }
        }
        return listPermissionsNeeded;
    }

    /**
     * Returns true when nothing is missing. Otherwise it opens this activity and returns false, so
     * false means the permissions are being asked for, not that they were refused.
     */
    public static boolean checkAndAskIfNeeded(final Context context, final int widgetId) {
        final List<String> listPermissionsNeeded = checkPermissionForWidget(context, widgetId);

        if(listPermissionsNeeded.size()==0) {
            Logger.d(TAG, "All permissions required are already granted...");
            return true;
        }
        askForPermission(context, widgetId);
        return false;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows a non-activity context to start this screen; the widget id
     * travels in EXTRA_WIDGET_ID.
     */
    public static void askForPermission(final Context context, final int widgetId) {
        final Intent intent = new Intent(context, PermissionRequestActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_WIDGET_ID, widgetId);
        context.startActivity(intent);
    }


    /**
     * Makes the status bar transparent over the full-screen layout set up in onCreate. The window
     * must carry FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS for the bar colour to take effect.
     */
    private void changeStatusBarColor() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }
}
