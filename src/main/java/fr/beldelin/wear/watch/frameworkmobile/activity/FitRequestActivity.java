/*
 * Leads the user through linking Google Fit for a widget. It checks whether the Fit app is
 * installed, asks for the activity-recognition runtime permission, then asks through Google
 * Sign-In for read access to step, distance and calorie data. Control goes from a button click to
 * checkFitPermission, then through the permission callback to checkFitAuth, then through the
 * sign-in result to accessGoogleFit. accessGoogleFit refreshes the widget named in the launching
 * intent and closes the screen. The static helpers let other code start this flow, or test the
 * permission, without an activity instance.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.DataType;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.activity.welcome.PermissionHelper;
import fr.beldelin.wear.watch.frameworkmobile.data.CaloriesSequence;
import fr.beldelin.wear.watch.frameworkmobile.data.DistanceSequence;
import fr.beldelin.wear.watch.frameworkmobile.data.FitSequence;

import java.util.Arrays;

public class FitRequestActivity extends AppCompatActivity {

    /**
     * Intent extra that carries the widget id; askForConnection writes it and onCreate reads it.
     */
    private static final String EXTRA_WIDGET_ID = "widget_id";
    private static final String TAG = "FitRequestActivity";

    /**
     * These two codes keep the callbacks apart: 100 comes back in onRequestPermissionsResult, 101
     * in onActivityResult.
     */
    private static final int REQUEST_ID_ACTIVITY_RECOGNITION = 100;
    private static final int REQUEST_ID_FIT_AUTH = 101;

    /**
     * The fallback 7 matches no case in updateNow, so a launch without the extra finishes without
     * refreshing anything.
     */
    private int mWidgetId = BaseConfig.WIDGET_TYPE_NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "onCreate: ");

        // Sends the user to the re-install screen when bundled resources are missing, before any
        // layout is inflated or any view is looked up.
        if(CorruptedInstallActivity.isInstallCorrupted(this)) {
            startActivity(new Intent(this, CorruptedInstallActivity.class));
            finish();
            return;
        }

        mWidgetId = getIntent().getIntExtra(EXTRA_WIDGET_ID, BaseConfig.WIDGET_TYPE_NONE);

        // Lets the layout extend under the status bar, which changeStatusBarColor then makes
        // transparent.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_fit);

        changeStatusBarColor();

        final TextView txtTitre = findViewById(R.id.title);
        final TextView txtDesc = findViewById(R.id.desc);

        txtTitre.setText(getString(R.string.slide_fit_title, AbstractApplication.getInstance().getAppName()));
        txtDesc.setText(getString(R.string.slide_fit_desc, getString(R.string.widget4)));

        final Button btnSkip = findViewById(R.id.btn_skip);
        final Button btnNext = findViewById(R.id.btn_next);
        final Button btnNextInstall = findViewById(R.id.btn_nextinstall);
        final Button btnDiscover = findViewById(R.id.btn_connect);
        final Button btnInstall = findViewById(R.id.btn_install);

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Shared by both install buttons. It opens the Fit app's store listing and shows a toast
        // if the store app cannot handle the intent.
        View.OnClickListener installClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.d(TAG, "Install Google Account");
                try {
                    final Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
                    playStoreIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.fitness"));
                    playStoreIntent.setPackage("com.android.vending");
                    startActivity(playStoreIntent);
                } catch (final Exception e) {
                    Toast.makeText(getApplicationContext(), R.string.toastErrorAccessPlayStore, Toast.LENGTH_SHORT).show();
                }
            }
        };
        btnNextInstall.setOnClickListener(installClick);
        btnInstall.setOnClickListener(installClick);

        View.OnClickListener connectClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkFitPermission();
            }
        };
        btnNext.setOnClickListener(connectClick);
        btnDiscover.setOnClickListener(connectClick);
    }

    /**
     * Runs every time the screen returns to the front. So after the user installs Fit from the
     * store and comes back, the install buttons are swapped for the connect ones.
     */
    @Override
    protected void onStart() {
        super.onStart();

        final Button btnDiscover = findViewById(R.id.btn_connect);
        final Button btnInstall = findViewById(R.id.btn_install);
        final Button btnNext = findViewById(R.id.btn_next);
        final Button btnNextInstall = findViewById(R.id.btn_nextinstall);

        final PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // exception is the only signal used here.
            pm.getPackageInfo("com.google.android.apps.fitness", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }

        btnNext.setVisibility(app_installed ? View.VISIBLE : View.GONE);
        btnNextInstall.setVisibility(app_installed ? View.GONE : View.VISIBLE);
        btnInstall.setVisibility(app_installed ? View.GONE : View.VISIBLE);
        btnDiscover.setEnabled(app_installed);
    }

    /**
     * Only ids 2, 9 and 10 start a refresh; any other id does nothing.
     */
    private void updateNow() {
        switch (mWidgetId) {
            case BaseConfig.WIDGET_TYPE_RUNNER:
                FitSequence.updateNow();
                break;
            case BaseConfig.WIDGET_TYPE_CALORIES:
                CaloriesSequence.updateNow();
                break;
            case BaseConfig.WIDGET_TYPE_DISTANCE:
                DistanceSequence.updateNow();
                break;
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity context,
     * so callers may pass any Context.
     */
    public static void askForConnection(final Context context, final int widgetId) {
        final Intent intent = new Intent(context, FitRequestActivity.class);
        intent.putExtra(EXTRA_WIDGET_ID, widgetId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void changeStatusBarColor() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Goes straight to Fit authorization when the runtime permission is held (or not needed before
     * Android 10). Otherwise it asks for the permission and carries on in
     * onRequestPermissionsResult.
     */
    private void checkFitPermission() {
        if(hasFitPermissionAccess(this)) {
            checkFitAuth();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, REQUEST_ID_ACTIVITY_RECOGNITION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_ID_ACTIVITY_RECOGNITION) {
            // A denial shows an explanation only when the system would still show the prompt
            // again. An empty grantResults array (request cancelled) is no grant.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkFitAuth();
            } else if (permissions.length > 0 && grantResults.length > 0
                    && ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                PermissionHelper.displayInfoToUser(this, Arrays.asList(permissions));
            } else {
                Logger.d(TAG, "onRequestPermissionsResult: Really not granted, don't ask for more");
            }
        }
    }

    /**
     * The same options serve both the account lookup and hasPermissions, so the check and the
     * request cover the same three read-only data types.
     */
    public static FitnessOptions getFitnessOptionsForRequest() {
        return FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ).build();
    }

    /**
     * ACTIVITY_RECOGNITION became a runtime permission in Android 10 (API 29, Q), so on older
     * devices this always returns true.
     */
    public static boolean hasFitPermissionAccess(final Context context) {
        return Build.VERSION.SDK_INT<Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED ;
    }

    private void checkFitAuth() {
        final FitnessOptions fitnessOptions = getFitnessOptionsForRequest();
        final GoogleSignInAccount account = GoogleSignIn.getAccountForExtension(this, fitnessOptions);

        // When the account lacks these scopes, the library shows its consent screen, and the
        // outcome comes back in onActivityResult with code 101.
        if (!GoogleSignIn.hasPermissions(account, fitnessOptions)) {
            GoogleSignIn.requestPermissions(
                    this,
                    REQUEST_ID_FIT_AUTH,
                    account,
                    fitnessOptions);
        } else {
            accessGoogleFit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(TAG,"onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");

        // Only a successful result for code 101 moves on; a cancel leaves the screen open so the
        // user can retry or skip.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ID_FIT_AUTH:
                    accessGoogleFit();
                    break;
            }
        }
    }

    /**
     * Confirms with a toast, refreshes the matching widget's data and closes the screen, which
     * ends the flow.
     */
    private void accessGoogleFit() {
        Toast.makeText(this, R.string.toastConnectGoogleAccount, Toast.LENGTH_SHORT).show();
        Logger.d(TAG, "Launching an update now.");
        updateNow();
        finish();
    }
}
