/*
 * Tracks whether the user owns a premium in-app product and shows a dialog to buy it. The host
 * activity registers products with addSkuToBuy, sets the dialog layout, then calls startSetup,
 * which passes the product ids to BillingManager; resume asks it to query purchases again.
 * BillingManager calls back into the listener methods. Arriving product details enable the dialog.
 * Purchase updates set mIsPremium, save it in the default shared preferences and notify the
 * IInAppPremiumUser. A first switch to premium also starts SyncNowThread, which messages the
 * connected Wear nodes. onGoPremium checks the billing response code before showing
 * BuyPremiumDialogFragment, which reads the manager's products, prices and state directly.
 */
package fr.beldelin.wear.watch.framework;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewConfigurationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import fr.beldelin.wear.watch.framework.billing.BillingManager;
import fr.beldelin.wear.watch.framework.utils.Firebase;
import fr.beldelin.wear.watch.framework.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for In-App Purchase management.
 */
public class InAppPremiumManager implements BillingManager.BillingUpdatesListener {

    private static final String TAG = "InAppPremiumManager";
    /**
     * Passed as the attachToRoot argument when the dialog layout is inflated.
     */
    public static final boolean DEBUG_FRAGMENT = false;
    /**
     * When true, isInitialized and isPremium both report false, whatever billing says.
     */
    public static final boolean DEBUG_NOTPREMIUM = false;

    public interface IInAppPremiumUser {
        /**
         * Called with the premium state each time purchases are updated or forcePremium runs.
         */
        void onPremiumResult(boolean isPremium);
    }

    private final IInAppPremiumUser mPremiumUser;
    /**
     * Becomes true only after the first purchase update, so isInitialized tells whether billing
     * has answered yet.
     */
    private boolean mInitialized = false;
    /**
     * May start true from the cached preference before billing answers; this class only ever sets
     * it to true, never back to false.
     */
    private boolean mIsPremium = false;
    private final BillingManager mBillingManager;
    private final FragmentActivity mActivity;
    /**
     * Kept in registration order; startSetup sends their ids, and the dialog builds one button per
     * entry.
     */
    private final ArrayList<ProductToBuy> mProducts = new ArrayList<>();
    private int mFragmentLayout;
    /**
     * Set once product details have been queried; until then onGoPremium shows a toast instead of
     * the dialog.
     */
    private boolean mReadyToPurchase = false;

    public static final String PREMIUM_PREF = "PREMIUM_PREF";

    /**
     * With flagCacheValue, a previously saved premium flag is used at once, so features can unlock
     * before billing replies. The BillingManager is created last, with this object as its
     * listener, but its setup only begins in startSetup.
     */
    public InAppPremiumManager(@NonNull FragmentActivity activity, @NonNull IInAppPremiumUser user, String key, boolean flagCacheValue) {
        mPremiumUser = user;
        mActivity = activity;
        if (flagCacheValue) {
            boolean pref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getBoolean(PREMIUM_PREF, false);
            if (pref) {
                mIsPremium = true;
            }
            Logger.d(TAG, "InAppPremiumManager: " + PREMIUM_PREF + " from cache is " + mIsPremium);
        }
        mBillingManager = new BillingManager(activity, key, this);
    }

    @Override
    public void onBillingClientSetupFinished() {
        Logger.d(TAG, "Billing Manager setup finished");
    }

    @Override
    public void onQueryProductDetailsFinished(List<ProductDetails> productDetails) {
        // The list itself is ignored; the dialog later fetches each product's details from
        // BillingManager by id.
        Logger.d(TAG, "Billing Manager query details finished");
        mReadyToPurchase = true;
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        Logger.d(TAG, "Billing Manager purchase finished successfully.");

        // Any single purchase in the PURCHASED state makes the user premium; other states do not.
        // An empty list leaves mIsPremium as it was, for example a cached true.
        boolean premiumV = false;
        for (Purchase purchase : purchases) {
            Logger.d(TAG, "onPurchasesUpdated: '" + purchase.getProducts() + "' owned");
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                premiumV = true;
            }
        }

        Logger.d(TAG, "onPurchasesUpdated: User is " + (premiumV ? "PREMIUM" : "NOT PREMIUM"));
        // Do we have the premium upgrade?
        if (premiumV) {
            // Only a change from not premium to premium starts the sync to the watches, so a
            // cached true value skips the thread.
            if (!mIsPremium) {
                mIsPremium = true;
                SyncNowThread thread = new SyncNowThread(this);
                thread.start();
            } else {
                Logger.d(TAG, "onPurchasesUpdated: cache value was already good, no need to send to devices");
            }
            // Saved on every premium result, including when the cached value was already true.
            savePremium(mActivity.getApplicationContext());
        }
        // Reached on every update, premium or not, so the user callback fires each time billing
        // answers.
        mInitialized = true;
        mPremiumUser.onPremiumResult(mIsPremium);
    }

    public void forcePremium() {
        // Sets premium in memory and notifies the user, but does not save the preference, sync
        // devices or mark the manager initialized.
        mIsPremium = true;
        mPremiumUser.onPremiumResult(true);
    }

    public static void savePremium(@NonNull Context context) {
        // Only ever writes true, and nothing in this class clears the stored flag; apply writes to
        // disk asynchronously.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREMIUM_PREF, true);
        editor.apply();
        Logger.d(TAG, "savePremium: YEAH!");
    }

    @Override
    public void onPurchaseAlreadyOwned(@NonNull String sku) {
        Logger.d(TAG, "onPurchaseAlreadyOwned: " + sku);
        Toast.makeText(mActivity.getBaseContext(), mActivity.getString(R.string.billing_already_owned), Toast.LENGTH_SHORT).show();
    }

    public void startSetup() {
        // Only products registered before this call reach BillingManager, so every addSkuToBuy
        // call must come first.
        ArrayList<String> list = new ArrayList<>();
        for (int i=0; i<mProducts.size(); i++) {
            list.add(mProducts.get(i).productId);
        }

        mBillingManager.startSetup(list);
    }

    public void dispose() {
        mBillingManager.destroy();
    }

    public void resume() {
        // The owned purchases found are reported back through onPurchasesUpdated.
        mBillingManager.queryPurchasesAsync();
    }

    /**
     * The manager and layout come through setters rather than fragment arguments, so after a
     * configuration change restoreState must set them again on the recreated fragment.
     */
    public static class BuyPremiumDialogFragment extends DialogFragment {

        private InAppPremiumManager mManager;
        private int mFragmentLayout;

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            Window window = dialog.getWindow();
            if (window != null) {
                // The no-title feature must be requested before any content is added, which is why
                // it is done on the newly created dialog.
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
            return dialog;
        }

        @Override
        public void onDestroy() {
            // Drops the manager reference so the destroyed fragment no longer keeps the manager,
            // and through it the activity, reachable.
            mManager = null;
            super.onDestroy();
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View rootView = inflater.inflate(mFragmentLayout, container, DEBUG_FRAGMENT);

            // Three sets of texts: apps that are not premium-based show donation wording;
            // otherwise the wording depends on whether the user already owns premium.
            if (!AbstractApplication.getInstance().isPremiumBased()) {
                // title
                ((TextView) rootView.findViewById(R.id.premium_title)).setText(R.string.paid_donate);

                // desc
                ((TextView) rootView.findViewById(R.id.premium_desc)).setText(R.string.paid_donate_desc);
            } else if (mManager.mIsPremium) {
                // title
                ((TextView) rootView.findViewById(R.id.premium_title)).setText(R.string.premium_already);

                // desc
                ((TextView) rootView.findViewById(R.id.premium_desc)).setText(R.string.premium_desc_already);
            } else {
                // title
                ((TextView) rootView.findViewById(R.id.premium_title)).setText(R.string.premium);

                // desc
                ((TextView) rootView.findViewById(R.id.premium_desc)).setText(R.string.premium_desc);
            }


            // wear handling
            boolean isWear = AbstractApplication.getInstance().isWear();
            if (isWear) {
                // On watches the scroll container takes focus so that rotary events reach its
                // generic motion listener.
                View container1 = rootView.findViewById(R.id.premium_container);
                // fix scroll
                container1.requestFocus();
                // Rotary scroll events become pixel scrolling: the axis value is negated and
                // multiplied by the device's vertical scroll factor. For example, an axis value of
                // -1 with a factor of 64 scrolls the view by 64 pixels. Other events return false,
                // so normal handling continues.
                container1.setOnGenericMotionListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_SCROLL &&
                            event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {

                        // Don't forget the negation here
                        float delta = -event.getAxisValue(MotionEvent.AXIS_SCROLL) *
                                ViewConfigurationCompat.getScaledVerticalScrollFactor(
                                        ViewConfiguration.get(getActivity()), getActivity());

                        // Swap these axes if you want to do horizontal scrolling instead
                        v.scrollBy(0, Math.round(delta));

                        return true;
                    }
                    return false;
                });
            }

            // Each registered product needs its text and button ids to exist in the inflated
            // layout.
            for (int i=0; i<mManager.mProducts.size(); i++) {
                ProductToBuy infoBuy = mManager.mProducts.get(i);

                ProductDetails details = mManager.mBillingManager.getProductDetail(infoBuy.productId);

                TextView txtView = rootView.findViewById(infoBuy.idText);
                // Uses the store's formatted one-time price once details are loaded, otherwise the
                // default price given at registration. Either price fills the placeholder in the
                // idResText string.
                String priceStr = details != null && details.getOneTimePurchaseOfferDetails() != null ? details.getOneTimePurchaseOfferDetails().getFormattedPrice() : infoBuy.defaultPrice;
                txtView.setText(rootView.getResources().getString(infoBuy.idResText, priceStr));

                View button = rootView.findViewById(infoBuy.idButton);
                if (isWear) {
                    // On watches the button, and the picture if there is one, are clipped to the
                    // outline of their background.
                    button.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
                    button.setClipToOutline(true);
                    // -1 is the value the shorter ProductToBuy constructor stores when no picture
                    // is given.
                    if (infoBuy.idPicture != -1) {
                        View picture = rootView.findViewById(infoBuy.idPicture);
                        picture.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
                        picture.setClipToOutline(true);
                    }
                }
                button.setOnClickListener(v -> {

                    // launch the purchase UI flow; completion is reported via onPurchasesUpdated
                    Logger.d(TAG, "onClick: Launching purchase flow for premium.");
                    Firebase.getInstance().logEvent("inapp", "start");

                    // A false result means the flow could not start; the outcome of a flow that
                    // does start arrives later through onPurchasesUpdated.
                    if (!mManager.mBillingManager.initiatePurchaseFlow(infoBuy.productId)) {
                        Firebase.getInstance().logEvent("inapp", "retry");
                        Toast.makeText(v.getContext(), R.string.billing_querydetails_unavailable, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            return rootView;
        }

        public void setManager(InAppPremiumManager manager) {
            mManager = manager;
        }

        public void setLayout(int fragmentLayout) {
            mFragmentLayout = fragmentLayout;
        }
    }

    /**
     * Links a product id to the view and string resources that show it in the dialog.
     */
    static class ProductToBuy{
        public ProductToBuy(@NonNull String productId, int idButton, int idText, int idResText, String defaultPrice) {
            this.productId = productId;
            this.idButton = idButton;
            // -1 marks that there is no picture view, which onCreateView checks before clipping.
            this.idPicture = -1;
            this.idText = idText;
            this.idResText = idResText;
            this.defaultPrice = defaultPrice;
        }

        public ProductToBuy(@NonNull String productId, int idButton, int idPicture, int idText, int idResText, String defaultPrice) {
            this.productId = productId;
            this.idButton = idButton;
            this.idPicture = idPicture;
            this.idText = idText;
            this.idResText = idResText;
            this.defaultPrice = defaultPrice;
        }

        final String productId;
        final int idButton;
        final int idPicture;
        final int idText;
        final int idResText;
        final String defaultPrice;
    }

    /**
     * Runs off the main thread because it blocks on Tasks.await. The activity is held weakly, so
     * the thread does not keep it alive.
     */
    public static class SyncNowThread extends Thread {
        private final WeakReference<Activity> mActivityRef;
        private final InAppPremiumManager mManager;

        public SyncNowThread(InAppPremiumManager manager) {
            mManager = manager;
            mActivityRef = new WeakReference<>(manager.mActivity);
        }

        /**
         * With no manager, run skips the premium-based and premium checks and sends the message as
         * long as the activity is still alive.
         */
        public SyncNowThread(Activity activity) {
            mManager = null;
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            if (mManager != null) {
                if (!AbstractApplication.getInstance().isPremiumBased()) {
                    // premium not needed for this app, so it's more a donation than real premium -> no need to send to devices
                    Logger.d(TAG, "sendPremiumToDevices: Not premium based, no need to send");
                    return;
                } else if (!mManager.mIsPremium) {
                    Logger.d(TAG, "sendPremiumToDevices: Not premium, no need to send");
                    return;
                }
            }
            Activity activity = mActivityRef.get();
            if (activity == null) return;

            if (activity.isDestroyed() || activity.isFinishing()) {
                Logger.d(TAG, "sendPremiumToDevices: activity not available anymore");
                return;
            }

            Logger.d(TAG, "sendPremiumToDevices: execute");

            try {
                // retrieve all devices
                Task<List<Node>> task = Wearable.getNodeClient(activity).getConnectedNodes();
                List<Node> connectedNodes;

                try {
                    // Blocks this thread until the list of connected nodes returns; a failure
                    // throws and is caught below.
                    connectedNodes = Tasks.await(task);
                    Logger.d(TAG, "sendPremiumToDevices: Nodes request succeeded.");

                    // Checked again after the wait, since the activity may have finished in the
                    // meantime.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }

                    // send instruction to all
                    if (connectedNodes != null) {
                        Logger.d(TAG, "sendPremiumToDevices: send on " + connectedNodes.size());
                        for (Node node : connectedNodes) {
                            // Sends an empty message on the feature path plus /watchfacepremium to
                            // each node; the returned tasks are not awaited.
                            Wearable.getMessageClient(activity)
                                    .sendMessage(node.getId(), AbstractApplication.getInstance().getFeaturePath() + "/watchfacepremium", null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onGoPremium() {
        // Each unavailable state logs its own event, shows its own toast and returns before the
        // dialog.
        int responseCode = mBillingManager.getBillingClientResponseCode();

        if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
            Firebase.getInstance().logEvent("inapp", "notsupported");
            Toast.makeText(mActivity.getBaseContext(),R.string.billing_feature_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }
        if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            Firebase.getInstance().logEvent("inapp", "unavailable");
            Toast.makeText(mActivity.getBaseContext(),R.string.billing_service_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
            Firebase.getInstance().logEvent("inapp", "no_account");
            Toast.makeText(mActivity.getBaseContext(),R.string.billing_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }

        Firebase.getInstance().logEvent("inapp", "ready");

        // The dialog is shown only after product details have arrived, because it reads prices and
        // ids from BillingManager.
        if (mReadyToPurchase) {
            BuyPremiumDialogFragment fragment = new InAppPremiumManager.BuyPremiumDialogFragment();
            fragment.setLayout(mFragmentLayout);
            fragment.setManager(this);
            // restoreState looks the dialog up by this same tag.
            fragment.show(mActivity.getSupportFragmentManager(), "premiumDialog");
        } else {
            Toast.makeText(mActivity.getBaseContext(),R.string.billing_querydetails_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Call it with the activity's saved state after setting the layout, so a restored dialog gets
     * this manager and the current layout.
     */
    public void restoreState(Bundle savedInstanceState) {
        // configuration change, set the fragment
        if (savedInstanceState != null) {
            BuyPremiumDialogFragment premiumDialogFragment = (BuyPremiumDialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag(
                    "premiumDialog");
            if (premiumDialogFragment != null) {
                premiumDialogFragment.setManager(this);
                premiumDialogFragment.setLayout(mFragmentLayout);
            }
        }
    }

    /**
     * Stays false until the first purchase update, or whenever DEBUG_NOTPREMIUM is set.
     */
    public boolean isInitialized() {
        return mInitialized && !DEBUG_NOTPREMIUM;
    }

    public boolean isPremium() {
        return mIsPremium && !DEBUG_NOTPREMIUM;
    }

    public void addSkuToBuy(@NonNull String sku, int viewButtonId, int viewPictureId, int idText, int idResText, String defaultPrice) {
        // Products should be added before startSetup; duplicates are not checked, so each call
        // adds another dialog entry.
        mProducts.add(new ProductToBuy(sku, viewButtonId, viewPictureId, idText, idResText, defaultPrice));
    }

    public void addSkuToBuy(@NonNull String sku, int viewButtonId, int idText, int idResText, String defaultPrice) {
        mProducts.add(new ProductToBuy(sku, viewButtonId, idText, idResText, defaultPrice));
    }

    /**
     * Must be set before onGoPremium or restoreState, which copy it into the dialog.
     */
    public void setFragmentlayout(int fragmentLayout) {
        mFragmentLayout = fragmentLayout;
    }
}
