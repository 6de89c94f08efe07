/*
 * Drives the Google User Messaging Platform consent flow for an activity.
 * checkConsentFormAvailable refreshes the consent status, and when a form exists loadForm fetches
 * it. The form is kept only while consent is REQUIRED, and it is shown at once if requested. After
 * each dismissal the form is dropped and reloaded, so it is kept again only if consent is still
 * required. The consent information and the loaded form are static and shared by all instances.
 */
package fr.beldelin.wear.watch.frameworkmobile.utils;

import android.app.Activity;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import fr.beldelin.wear.watch.framework.utils.Logger;

/*
 * Helper pour consent/TCF/GDPR
 */
public class IABHelper {
    private final static String TAG = "IABHelper";

    /**
     * Decides whether the form loaded after the first status update is shown at once or left for
     * showConsentForm.
     */
    private final boolean mImmediateDisplay;
    private static ConsentInformation consentInformation = null;
    private static ConsentForm mConsentForm = null;
    private final Activity mActivity;

    public IABHelper(Activity activity, boolean immediateDisplay){
        mActivity = activity;
        mImmediateDisplay = immediateDisplay;
    }

    public void resetConsent(){
        // Needs a prior checkConsentFormAvailable call, the only place where consentInformation is
        // assigned.
        consentInformation.reset();
    }

    public void checkConsentFormAvailable() {
        // Every request declares the user not under the age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(mActivity);
        // The callbacks run later. On failure only a log line is written and no form is loaded.
        consentInformation.requestConsentInfoUpdate(
                mActivity,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        Logger.d(TAG, "onConsentInfoUpdateSuccess");
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        if (consentInformation.isConsentFormAvailable()) {
                            Logger.d(TAG, "onConsentInfoUpdateSuccess: consent form available");
                            // load consent form
                            loadForm(mImmediateDisplay);
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        Logger.d(TAG, "onConsentInfoUpdateFailure: formError = " + formError);
                    }
                });
    }

    public void showConsentForm(){
        // Does nothing until loadForm has stored a form, that is, until a status update and a load
        // have both succeeded with consent REQUIRED.
        if (mConsentForm!=null) {
            mConsentForm.show(
                    mActivity,
                    new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            Logger.d(TAG, "onConsentFormDismissed: formError = " + formError);
                            // Handle dismissal by reloading form.
                            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                                Logger.d(TAG, "onConsentFormDismissed: ConsentStatus = OBTAINED !");
                            } else {
                                Logger.d(TAG, "onConsentFormDismissed: ConsentStatus = "+consentInformation.getConsentStatus());
                            }
                            // Cleared before reloading so hasConsentForm reports false until a new
                            // form is stored. The reload passes true, so if consent is still
                            // REQUIRED the form reappears at once.
                            mConsentForm = null;
                            loadForm(true);
                        }
                    });
     }
    }

    private void loadForm(final boolean displayNow){
        UserMessagingPlatform.loadConsentForm(
                mActivity,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        // keeps the form only when consent is required
                        Logger.d(TAG, "onConsentFormLoadSuccess: ConsentStatus = "+consentInformation.getConsentStatus());
                        // With any other status the loaded form is dropped and mConsentForm keeps
                        // its earlier value.
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            mConsentForm = consentForm;
                            if (displayNow)
                                showConsentForm();
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        Logger.d(TAG, "onConsentFormLoadFailure: formError = " + formError);
                    }
                }
        );
    }

    public boolean hasConsentForm(){
        // True only while a form loaded under REQUIRED status is stored and has not yet been
        // dismissed.
        return mConsentForm!=null;
    }
}
