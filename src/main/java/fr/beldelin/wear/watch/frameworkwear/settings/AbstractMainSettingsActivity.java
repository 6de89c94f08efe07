/*
 * Builds the watch's main settings menu as a rotary-scrollable wearable list in which each row
 * opens an activity, with an optional premium row pinned first and a debug row appended last.
 * onCreate reads the platform and premium flags and lets the subclass fill the shared static
 * element list through initializeElements. It then adds the extra rows and hands the list to the
 * adapter, together with a Controller that routes taps back to itemSelected. When premium billing
 * applies, InAppPremiumManager reports status through onPremiumResult, which asks the subclass to
 * rebuild the elements. onResume re-syncs the debug row with the "DEBUG" preference each time the
 * screen returns.
 */
package fr.beldelin.wear.watch.frameworkwear.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.view.ViewConfigurationCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.wear.widget.WearableLinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import com.google.android.wearable.playstore.PlayStoreAvailability;

import fr.beldelin.wear.watch.framework.AbstractApplication;
import fr.beldelin.wear.watch.framework.InAppPremiumManager;
import fr.beldelin.wear.watch.framework.utils.Logger;
import fr.beldelin.wear.watch.frameworkwear.R;
import fr.beldelin.wear.watch.frameworkwear.activity.SettingsDebugActivity;

import java.util.ArrayList;

public abstract class AbstractMainSettingsActivity extends FragmentActivity implements IController, InAppPremiumManager.IInAppPremiumUser {
    /**
     * Row model holding the activity class to start plus drawable and string resource ids; the
     * premium row passes a null class and is never started, because itemSelected intercepts index
     * 0 while that row is present.
     */
    public static class MainSettingsElement {
        private final Class<?> mActivityClass;
        private final int mText;
        private final int mDrawable;

        /**
         * The argument order is drawable before text, unlike the field order, so callers must pass
         * the icon id second.
         */
        public MainSettingsElement(Class<?> mActivityClass, @DrawableRes int drawable, @StringRes int text) {
            this.mText = text;
            this.mDrawable = drawable;
            this.mActivityClass = mActivityClass;
        }

        public Class<?> getActivityClass() {
            return mActivityClass;
        }

        public int getDrawable() {
            return mDrawable;
        }

        public int getText() {
            return mText;
        }
    }

    private static final String TAG = "AbstractMainSettingsAct";

    /**
     * Sticky across instances: it is ORed with the SDK check in onCreate, so once true it stays
     * true for the process.
     */
    protected static boolean mIsWear2;
    public static boolean mIsPremiumBased = true;
    /**
     * Static so canAccessPremiumSettings can read them without an instance; mIsIphone is sticky
     * like mIsWear2.
     */
    public static boolean mIsPremium, mIsIphone;
    /**
     * True while the premium row sits at index 0; itemSelected relies on it to route position 0 to
     * the purchase flow.
     */
    private boolean mPremiumElementAdded = false;
    /**
     * True while the debug row is the last element; addDebugElement removes the last element on
     * that assumption alone.
     */
    private boolean mDebugElementAdded = false;
    /**
     * Static, so the list is shared by every instance and outlives any one activity; the adapter
     * holds this same list, so each change must be followed by notifyDataSetChanged.
     */
    protected static ArrayList<MainSettingsElement> mElements = new ArrayList<>();
    private MainSettingsRecyclerAdapter mAdapter;
    private WearableRecyclerView mWearableRecyclerView;
    protected InAppPremiumManager mInAppPremiumManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.d(TAG, "onCreate: ========================================================");

        setContentView(R.layout.w_activity_recycler);

        // Get a reference to the RecyclerView.
        mWearableRecyclerView = findViewById(R.id.recycler_view);

        // Scroll the list with the rotary input.
        mWearableRecyclerView.setOnGenericMotionListener((v, ev) -> {
            // Only rotary scroll events are consumed; any other event returns false so the view's
            // default handling still runs, e.g. an axis value of -1.0 with a scale factor of 64
            // gives delta 64 and scrollBy(0, 64).
            if (ev.getAction() == MotionEvent.ACTION_SCROLL &&
                    ev.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {

                // Don't forget the negation here
                float delta = -ev.getAxisValue(MotionEvent.AXIS_SCROLL) *
                        ViewConfigurationCompat.getScaledVerticalScrollFactor(
                                ViewConfiguration.get(this), AbstractMainSettingsActivity.this);

                // Swap these axes if you want to do horizontal scrolling instead.
                v.scrollBy(0, Math.round(delta));
                return true;
            }
            return false;
        });

        // To align the top and bottom items with the center, use EdgeItemsCenteringEnabled.
        mWearableRecyclerView.setEdgeItemsCenteringEnabled(true);

        ScalingScrollingLayoutCallback scalingScrollingLayoutCallback = new ScalingScrollingLayoutCallback();
        mWearableRecyclerView.setLayoutManager(new WearableLinearLayoutManager(AbstractMainSettingsActivity.this, scalingScrollingLayoutCallback));
        mWearableRecyclerView.setHasFixedSize(true);

        // Refreshed from the application on each create, so the static default of true holds only
        // until the first activity is built.
        mIsPremiumBased = AbstractApplication.getInstance().isPremiumBased();
        mIsWear2 = mIsWear2 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        // Treated as a non-Android phone when the Play Store is reported unavailable on the paired
        // phone; once set it is never cleared.
        mIsIphone = mIsIphone || PlayStoreAvailability.getPlayStoreAvailabilityOnPhone(getApplicationContext()) == PlayStoreAvailability.PLAY_STORE_ON_PHONE_UNAVAILABLE;

        // Billing runs only on Wear 2 or later in premium-based apps; otherwise
        // mInAppPremiumManager stays null, which onResume and onDestroy check for.
        if (mIsWear2 && mIsPremiumBased) {
            mInAppPremiumManager = new InAppPremiumManager(AbstractMainSettingsActivity.this, this, getInAppPurchasePublicKey(), true);
            mInAppPremiumManager.setFragmentlayout(R.layout.w_fragment_dialog_premium);
            addSkusToBuy();
            // SKUs are registered before the cached status is read, and startSetup runs only after
            // the list is built, so a later onPremiumResult finds the premium row in place.
            mIsPremium = mInAppPremiumManager.isPremium();

            // Build the list of elements
            initializeElements();
            if (!mIsPremium) {
                mPremiumElementAdded = true;
                // Inserted after the subclass elements, which shifts every subclass row down by
                // one; itemSelected compensates only through the index-0 check.
                mElements.add(0, new MainSettingsElement(null, R.drawable.config_premium, R.string.premium));
            }
            // Added after the premium insertion so the debug row ends up last, which the removal
            // in addDebugElement depends on.
            addDebugElement();
            mInAppPremiumManager.startSetup();
        } else {
            // Build the list of elements
            initializeElements();
            addDebugElement();
        }

        // The Controller wraps this activity as IController, so row taps reach itemSelected with
        // the adapter position.
        mAdapter = new MainSettingsRecyclerAdapter(mElements, new Controller(AbstractMainSettingsActivity.this));
        mWearableRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Initiates the list of elements for this main activity
     */
    protected abstract void initializeElements();

    protected abstract String getInAppPurchasePublicKey();

    /**
     * Set the skus products to buy
     */
    protected void addSkusToBuy() {
        // Each call pairs a product id with the layout, image and text view ids inside the premium
        // dialog, a label string and a displayed price; subclasses override the method to offer
        // other products.
        mInAppPremiumManager.addSkuToBuy("sku_wcandy", R.id.croissantLayout, R.id.croissant, R.id.textCroissant, R.string.croissant, "1 €");
        mInAppPremiumManager.addSkuToBuy("sku_wcheese", R.id.fromageLayout, R.id.fromage, R.id.textFromage, R.string.fromage, "2 €");
        mInAppPremiumManager.addSkuToBuy("sku_wbeer", R.id.saucissonLayout, R.id.saucisson, R.id.textSaucisson, R.string.saucisson, "5 €");
        mInAppPremiumManager.addSkuToBuy("sku_wwine", R.id.vinLayout, R.id.vin, R.id.textVin, R.string.vin, "10 €");
    }

    /**
     * Returns true only when the list changed, so callers notify the adapter only when needed:
     * with DEBUG on, the first call appends the row and returns true and the second returns false;
     * if DEBUG is then turned off, the last element is removed and the call returns true.
     */
    private boolean addDebugElement() {
        boolean debug = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("DEBUG", false);

        if (debug) {
            if (!mDebugElementAdded) {
                mElements.add(new MainSettingsElement(SettingsDebugActivity.class, R.drawable.config_debug, R.string.config_debug));
                mDebugElementAdded = true;
                return true;
            }
        } else {
            if (mDebugElementAdded) {
                mElements.remove(mElements.size() - 1);
                mDebugElementAdded = false;
                return true;
            }
        }

        return false;
    }

    @Override
    public void onPremiumResult(boolean isPremium) {
        Logger.d(TAG, "onPremiumResult: Premium status is " + isPremium);
        mIsPremium = isPremium;

        // Acts only when the premium row is showing and premium is confirmed; clearing the flag
        // first stops itemSelected from sending index 0 to the purchase flow.
        if (mPremiumElementAdded && isPremium) {
            mPremiumElementAdded = false;
            initializeElements();
            // Reset because the subclass rebuilt the elements, so addDebugElement must append a
            // fresh debug row rather than trust the old flag.
            mDebugElementAdded = false;
            addDebugElement();
            // The adapter is notified on the UI thread because RecyclerView changes must be made
            // there, whichever thread delivers the result.
            runOnUiThread(() -> {
                mAdapter.notifyDataSetChanged();
            });
        }
    }

    @Override
    public void onDestroy() {
        // The manager is disposed before super.onDestroy so its resources are released while the
        // activity is still valid.
        Logger.d(TAG, "onDestroy: ========================================================");
        if (mInAppPremiumManager != null) {
            mInAppPremiumManager.dispose();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resuming the manager each time the screen returns lets it refresh its state.
        if (mInAppPremiumManager != null) {
            mInAppPremiumManager.resume();
        }

        // The debug row is re-synced with the preference whenever the screen returns, so a change
        // to the DEBUG setting shows without restarting the activity.
        if (addDebugElement()) {
            mAdapter.notifyDataSetChanged();
        }
        // Focus is taken so the list receives rotary generic motion events.
        mWearableRecyclerView.requestFocus();
    }

    public void onGoPremiumClicked() {
        Logger.d(TAG, "onGoPremiumClicked: Go premium clicked.");

        // When the user is already premium, a toast is shown and the purchase flow is skipped.
        if (mIsPremiumBased && mInAppPremiumManager.isPremium()) {
            Toast.makeText(getBaseContext(), R.string.alreadypremium, Toast.LENGTH_SHORT).show();
            Logger.d(TAG, "onGoPremiumClicked: No need! You're already premium. Isn't that awesome?");
            return;
        }

        mInAppPremiumManager.onGoPremium();
    }

    /**
     * Starts the activity associated with the selected item from the list
     */
    @Override
    public void itemSelected(int position) {
        // Index 0 opens the purchase flow only while the premium row is present; other indexes
        // start the row's activity, and out-of-range positions are ignored.
        if (mIsWear2 && mPremiumElementAdded && position == 0) {
            onGoPremiumClicked();
        } else if (position < mElements.size()) {
            startActivity(new Intent(AbstractMainSettingsActivity.this, mElements.get(position).getActivityClass()));
        }
    }

    /**
     * True when the app is not premium-based or the user is premium; with the static defaults
     * (premium-based, not premium) it returns false until an instance sets the flags.
     */
    public static boolean canAccessPremiumSettings() {
        return !mIsPremiumBased || mIsPremium;
    }
}
