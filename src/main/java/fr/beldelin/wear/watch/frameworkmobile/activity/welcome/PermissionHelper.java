/*
 * Interprets the results of permission requests, explains refused permissions in a dialog, and
 * lists what a watch face data mode still lacks. The two result handlers work the same way: they
 * return early on success, then split the refused permissions into those the system will still ask
 * for and those refused for good. They show displayInfoToUser for the first group and map the
 * outcome to RequestPermissionsResult. getMissingPermissions builds a message from string
 * resources by checking runtime permissions, GPS state and Google Fit access for one mode.
 */
package fr.beldelin.wear.watch.frameworkmobile.activity.welcome;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.util.TypedValue;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.FitnessOptions;

import fr.beldelin.wear.watch.framework.BaseConfig;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkmobile.R;
import fr.beldelin.wear.watch.frameworkmobile.activity.FitRequestActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper to check and handle permissions
 */
public class PermissionHelper {

    private final static String TAG = "PermissionHelper";

    /**
     * GRANTED means the handler's success rule held. REJECTED means the request was cancelled or
     * at least one refused permission can still be requested. REJECTEDPERMANENTLY means none of
     * the refused permissions can be requested again.
     */
    public enum RequestPermissionsResult {
        GRANTED, REJECTED, REJECTEDPERMANENTLY
    }

    /**
     * Triggered when using ActivityCompat to request permissions
     * @param activity activity on which resulting request is executed
     * @param permissions permissions to test
     * @param grantResults grant infos for permissions
     * @return result
     */
    public static RequestPermissionsResult onRequestPermissionsResult(Activity activity, String[] permissions, int[] grantResults) {
        Logger.d(TAG,"onRequestPermissionsResult: grantResults = " + grantResults.length);
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length <= 0) {
            // An empty array means the request was interrupted before the user answered; this is
            // reported as a plain rejection, with no dialog.
            return RequestPermissionsResult.REJECTED; // last request was rejected
        }

        // Here success needs every permission granted, whereas onRequestSomePermissionsResult
        // needs only one.
        boolean allGranted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        if (allGranted)
            return RequestPermissionsResult.GRANTED; // all permissions granted: success

        // check if permanently blocked or can re-ask
        StringBuilder allPer = new StringBuilder();
        List<String> notGrantedButCanAskListPermissions = new ArrayList<>();
        // Indexes grantResults by the position in permissions, treating the two arrays as
        // parallel, the way the framework delivers them.
        for (int i=0; i<permissions.length; i++) {
            String per = permissions[i];
            allPer.append("\n");
            allPer.append(per);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                // After a refusal, shouldShowRequestPermissionRationale returns false once the
                // user has chosen not to be asked again, so such permissions stay out of the
                // re-askable list.
                Logger.d(TAG,"onRequestPermissionsResult: NotGranted = " + per);
                // for each permission required and not accepted, determine if user can re-accept it
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, per)) {
                    // if not, user pressed on "deny" and "never ask again"
                    Logger.d(TAG, "onRequestPermissionsResult: ...and permanently");
                } else {
                    Logger.d(TAG, "onRequestPermissionsResult: ...but not permanently");
                    notGrantedButCanAskListPermissions.add(per);
                }
            }
        }
        Logger.d(TAG,"onRequestPermissionsResult: allPer = " + allPer);

        // Example: contacts refused for good and location refused once leaves one entry, so the
        // dialog explains location and REJECTED is returned. With both refused for good the list
        // is empty and no dialog appears.
        if (notGrantedButCanAskListPermissions.size() == 0) // means all these permissions were completely rejected and user told system to never ask again
            return RequestPermissionsResult.REJECTEDPERMANENTLY;

        // we can still display permission descriptions if asked by the user
        displayInfoToUser(activity, notGrantedButCanAskListPermissions);
        return RequestPermissionsResult.REJECTED; // last request was at least partially rejected
    }


    /**
     * Triggered when using ActivityCompat to request permissions
     * @param activity activity on which resulting request is executed
     * @param permissions permissions to test
     * @param grantResults grant infos for permissions
     * @return result
     */
    public static RequestPermissionsResult onRequestSomePermissionsResult(Activity activity, String[] permissions, int[] grantResults) {
        Logger.d(TAG,"onRequestSomePermissionsResult: grantResults = " + grantResults.length);
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0) {
            // Example: fine location refused and coarse location granted returns GRANTED at once,
            // because one granted entry is enough here.
            for (int grantResult : grantResults)
                if (grantResult == PackageManager.PERMISSION_GRANTED)
                    return RequestPermissionsResult.GRANTED; // at least 1 permission granted: success

            // check if permanently blocked or can re-ask
            StringBuilder allPer = new StringBuilder();
            List<String> notGrantedButCanAskListPermissions = new ArrayList<>();
            for (int i=0; i<permissions.length; i++) {
                String per = permissions[i];
                allPer.append("\n");
                allPer.append(per);
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Logger.d(TAG,"onRequestSomePermissionsResult: NotGranted = " + per);
                    // for each permission required and not accepted, determine if user can re-accept it
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, per)) {
                        // if not, user pressed on "deny" and "never ask again"
                        Logger.d(TAG, "onRequestSomePermissionsResult: ...and permanently");
                    } else {
                        Logger.d(TAG, "onRequestSomePermissionsResult: ...but not permanently");
                        notGrantedButCanAskListPermissions.add(per);
                    }
                }
            }
            Logger.d(TAG,"onRequestSomePermissionsResult: allPer = " + allPer);

            if (notGrantedButCanAskListPermissions.size() == 0) // means all these permissions were completely rejected and user told system to never ask again
                return RequestPermissionsResult.REJECTEDPERMANENTLY;

            // we can still display permission descriptions if asked by the user
            displayInfoToUser(activity, notGrantedButCanAskListPermissions);
            return RequestPermissionsResult.REJECTED; // last request was at least partially rejected
        }

        // Reached only when the result array is empty, which is the cancelled case.
        return RequestPermissionsResult.REJECTED; // last request was rejected
    }

    /**
     * Shows an alert with infos about permissions themselves (see string resources)
     * @param activity activity used to display the alert
     * @param permissions permissions to describe
     */
    public static void displayInfoToUser(Activity activity, List<String> permissions) {
        // The texts are joined with a blank line between them; the separator is added only when
        // something has already been written.
        StringBuilder dialogText = new StringBuilder();
        boolean locationTextAdded = false;

        for (int i=0; i<permissions.size(); i++) {
            // A permission that matches no case adds nothing, so a list holding only such
            // permissions produces an empty message.
            switch (permissions.get(i)) {
                case Manifest.permission.POST_NOTIFICATIONS:
                    if (i > 0 && dialogText.length() > 0) dialogText.append("\n\n");
                    dialogText.append(activity.getString(R.string.permission_required_notifications));
                    break;

                case Manifest.permission.READ_CONTACTS:
                    if (i > 0 && dialogText.length() > 0) dialogText.append("\n\n");
                    dialogText.append(activity.getString(R.string.permission_required_contacts));
                    break;

                case "com.google.android.gm.permission.READ_CONTENT_PROVIDER":
                    if (i > 0 && dialogText.length() > 0) dialogText.append("\n\n");
                    dialogText.append(activity.getString(R.string.permission_required_emails));
                    break;

                // Fine and coarse location share one explanation; locationTextAdded stops it from
                // appearing twice when both are listed.
                case Manifest.permission.ACCESS_FINE_LOCATION:
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    if (!locationTextAdded) {
                        if (i > 0 && dialogText.length() > 0) dialogText.append("\n\n");
                        dialogText.append(activity.getString(R.string.permission_required_location));
                        locationTextAdded = true;
                    }
                    break;
            }
        }

        // get themed app icon
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();
        // Resolves the icLauncher theme attribute to a drawable resource id, so the dialog icon
        // follows the activity's theme.
        theme.resolveAttribute(R.attr.icLauncher, typedValue, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Permissions description")
                .setMessage(dialogText.toString())
                .setPositiveButton(activity.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setIcon(typedValue.resourceId)
                .show();
    }


    /**
     * Detect missing permissions for the requirements of the given data mode
     * @param context context from which method was called
     * @param watchFaceDataMode current subscribed type
     * @return string describing stuff to do after displaying the message, if needed
     */
    public static String getMissingPermissions(Context context, int watchFaceDataMode) {
        Resources res = context.getResources();
        String permError = "";
        int nbAddedPermissions = 0;

        // Each case appends its texts to permError and counts the missing permissions in
        // nbAddedPermissions; after the switch, that count chooses the singular or plural closing
        // text.
        switch (watchFaceDataMode) {
            case BaseConfig.WIDGET_TYPE_WEATHER: { // location
                // GPS state is checked apart from the permission. With GPS off and no location
                // permission, the result is the no-GPS text, a newline, the location text and the
                // singular closing text. With GPS off and the permission granted, only the no-GPS
                // text is returned, since the count stays at 0.
                boolean isGPSEnabled = isGPSEnabled(context);

                // running permissions
                if (!isGPSEnabled) {
                    permError = permError + res.getString(R.string.permission_required_spin_nogps);
                }

                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (!isGPSEnabled) {
                        permError = permError + "\n";
                    }
                    nbAddedPermissions++;
                    permError = permError + res.getString(R.string.permission_required_spin_location);
                }
            } break;

            case BaseConfig.WIDGET_TYPE_RUNNER:
            case BaseConfig.WIDGET_TYPE_CALORIES:
            case BaseConfig.WIDGET_TYPE_DISTANCE: { // google fit

                // Fit access needs both the app-level check in FitRequestActivity and a signed-in
                // account that holds the requested fitness options. Failing either returns one
                // fixed message without the closing text.
                FitnessOptions fitnessOptions = FitRequestActivity.getFitnessOptionsForRequest();
                GoogleSignInAccount googleSignInAccount = GoogleSignIn.getAccountForExtension(context, fitnessOptions);
                if (!FitRequestActivity.hasFitPermissionAccess(context) || !GoogleSignIn.hasPermissions(googleSignInAccount, fitnessOptions))
                    return context.getResources().getString(R.string.permission_step_required_spin_base);
            } break;

            case BaseConfig.WIDGET_TYPE_GMAIL: { // emails
                if (ContextCompat.checkSelfPermission(context, "com.google.android.gm.permission.READ_CONTENT_PROVIDER") != PackageManager.PERMISSION_GRANTED) {
                    nbAddedPermissions++;
                    permError = permError + res.getString(R.string.permission_required_spin_emails);
                }

                // Example: with both permissions missing, the result is the email text, the
                // separator text, the contacts text and then the plural closing text, because the
                // count reaches 2.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    if (nbAddedPermissions > 0) {
                        permError = permError + res.getString(R.string.permission_required_spin_count);
                    }
                    nbAddedPermissions++;
                    permError = permError + res.getString(R.string.permission_required_spin_contacts);
                }
            } break;

            // Returned without any permission check, so this mode always gets that message.
            case BaseConfig.WIDGET_TYPE_HEART: // always-on
                return res.getString(R.string.permission_required_require_alwayson);

            // Modes with no case need nothing, and the empty string tells the caller that no
            // message is needed.
            default:
                return "";
        }

        if (nbAddedPermissions == 1)
            permError = permError + res.getString(R.string.permission_required_spin_base);
        else if (nbAddedPermissions > 1)
            permError = permError + res.getString(R.string.permission_required_spin_base_mult);

        return permError;
    }

    /**
     * Only the GPS provider is checked, so location available from the network provider alone
     * still counts as disabled.
     */
    public static boolean isGPSEnabled(Context context){
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

}
