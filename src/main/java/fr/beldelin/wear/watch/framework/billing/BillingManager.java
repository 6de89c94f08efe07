/*
 * Wraps the Play Billing client for one-time in-app products. startSetup stores the product ids
 * and connects, and a successful connection triggers a product details query and a purchases
 * query. Product details are cached by id so that initiatePurchaseFlow can launch a purchase for a
 * known product. Purchases from the flow and from queries both pass through handlePurchases, which
 * drops those whose signature fails to verify with the RSA public key, acknowledges purchased ones
 * not yet acknowledged, and reports the rest to the listener. The connection state is kept as the
 * last response code, and destroy ends the connection.
 */
package fr.beldelin.wear.watch.framework.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import fr.beldelin.wear.watch.framework.utils.Logger;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";
    /**
     * Purchases are verified with RSA over a SHA-1 digest of the purchase's original JSON.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onQueryProductDetailsFinished(List<ProductDetails> productDetails);

        void onPurchasesUpdated(List<Purchase> purchases);

        void onPurchaseAlreadyOwned(@NonNull String sku);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mListener;
    private final PublicKey mPublicKey;
    private final BillingClient mBillingClient;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Filled only by a successful product details query and keyed by product id; written from the
     * query callback and read by getProductDetail and initiatePurchaseFlow.
     */
    private final Map<String, ProductDetails> mProductDetails = new ConcurrentHashMap<>();
    private List<String> mProductIds = null;
    /**
     * Product of the last launched flow, never cleared, so an ITEM_ALREADY_OWNED reply is reported
     * against the most recent launch.
     */
    private String mPendingProductId = null;
    /**
     * Set by each setup result and by each disconnect; volatile so getBillingClientResponseCode
     * sees the latest write from any thread.
     */
    private volatile int mBillingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;

    public BillingManager(Activity activity, String base64PublicKey, BillingUpdatesListener listener) {
        mActivity = activity;
        mListener = listener;
        mPublicKey = decodePublicKey(base64PublicKey);
        // Purchase results are routed to this object's onPurchasesUpdated, and pending one-time
        // purchases are enabled, so a purchase can arrive in the PENDING state.
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    public void startSetup(List<String> productIds) {
        // The list is copied, so later changes to the caller's list do not change what
        // queryProductDetails asks for.
        mProductIds = new ArrayList<>(productIds);
        connect();
    }

    private void connect() {
        Logger.d(TAG, "connect: starting billing client connection");
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Stored before the listener is told, so the listener can read the result through
                // getBillingClientResponseCode.
                mBillingClientResponseCode = billingResult.getResponseCode();
                Logger.d(TAG, "onBillingSetupFinished: " + mBillingClientResponseCode + " " + billingResult.getDebugMessage());
                mListener.onBillingClientSetupFinished();
                if (mBillingClientResponseCode == BillingClient.BillingResponseCode.OK) {
                    queryProductDetails();
                    queryPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Logger.w(TAG, "onBillingServiceDisconnected");
                // Nothing here reconnects; connect runs again only through startSetup, and calls
                // that check isReady do nothing until then.
                mBillingClientResponseCode = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED;
            }
        });
    }

    public void destroy() {
        Logger.d(TAG, "destroy: ending billing client connection");
        mBillingClient.endConnection();
    }

    /**
     * Does nothing when the client is not ready, for example before the first successful setup or
     * after a disconnect.
     */
    public void queryPurchasesAsync() {
        if (mBillingClient.isReady()) {
            queryPurchases();
        }
    }

    @Nullable
    public ProductDetails getProductDetail(String productId) {
        return mProductDetails.get(productId);
    }

    /**
     * Returns false without launching when no details were loaded for this id or the client is not
     * ready; true only means the flow was launched, because the launch result is just logged.
     */
    public boolean initiatePurchaseFlow(String productId) {
        ProductDetails details = mProductDetails.get(productId);
        if (details == null || !mBillingClient.isReady()) {
            return false;
        }
        // Remembered before the launch so that onPurchasesUpdated can name the product if the
        // reply is ITEM_ALREADY_OWNED.
        mPendingProductId = productId;
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()))
                .build();
        // the outcome, errors included, comes back through onPurchasesUpdated
        BillingResult result = mBillingClient.launchBillingFlow(mActivity, params);
        Logger.d(TAG, "initiatePurchaseFlow: " + productId + " -> " + result.getResponseCode());
        return true;
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        Logger.d(TAG, "onPurchasesUpdated: " + code + " " + billingResult.getDebugMessage());
        // Only OK with a non-null list and ITEM_ALREADY_OWNED are acted on; every other code is
        // only logged.
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchases(purchases);
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Copied to a final local so the posted lambda keeps this reply's product even if
            // another launch changes the field before it runs.
            final String productId = mPendingProductId;
            if (productId != null) {
                // This listener call is posted to the main looper, while the other listener calls
                // run directly on the thread that delivers the billing callback.
                mMainHandler.post(() -> mListener.onPurchaseAlreadyOwned(productId));
            }
            // The refresh also delivers the owned purchase to the listener through
            // onPurchasesUpdated.
            queryPurchasesAsync();
        }
    }

    private void queryProductDetails() {
        // With no ids, nothing is queried and onQueryProductDetailsFinished is not called.
        if (mProductIds == null || mProductIds.isEmpty()) return;
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : mProductIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        mBillingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
            // On failure the cache keeps what earlier queries put in it, and the listener is not
            // called.
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Logger.w(TAG, "queryProductDetails: failed " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                return;
            }
            // Entries are only added or replaced here; none is ever removed.
            for (ProductDetails details : productDetailsList) {
                mProductDetails.put(details.getProductId(), details);
            }
            // Called after the cache is filled, so the listener can use getProductDetail from
            // inside the callback.
            mListener.onQueryProductDetailsFinished(productDetailsList);
        });
    }

    private void queryPurchases() {
        // Only INAPP purchases are queried, matching the product type used for the details query.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        mBillingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Logger.w(TAG, "queryPurchases: failed " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                return;
            }
            handlePurchases(purchases);
        });
    }

    /**
     * Keeps purchases whose signature verifies, pending ones included, and acknowledges purchased
     * ones first. An empty input still reaches the listener as an empty list, for example when
     * nothing is owned.
     */
    private void handlePurchases(@NonNull List<Purchase> purchases) {
        List<Purchase> verified = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (!isSignatureValid(purchase)) {
                Logger.w(TAG, "handlePurchases: bad signature for " + purchase.getProducts());
                continue;
            }
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                acknowledge(purchase);
            }
            // The purchase is reported without waiting for its acknowledgement, so it still reads
            // as unacknowledged at this point.
            verified.add(purchase);
        }
        mListener.onPurchasesUpdated(verified);
    }

    /**
     * The result is only logged, so a failed acknowledgement is tried again only when a later
     * handlePurchases sees the purchase still unacknowledged.
     */
    private void acknowledge(Purchase purchase) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        mBillingClient.acknowledgePurchase(params, billingResult ->
                Logger.d(TAG, "acknowledge: " + purchase.getProducts() + " -> " + billingResult.getResponseCode()));
    }

    @Nullable
    private static PublicKey decodePublicKey(String base64PublicKey) {
        try {
            byte[] encoded = Base64.decode(base64PublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isSignatureValid(Purchase purchase) {
        if (mPublicKey == null) return false;
        try {
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(mPublicKey);
            // The signed bytes are the UTF-8 encoding of the original JSON string exactly as
            // received.
            signature.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            // Any exception, such as a malformed signature string, counts as an invalid signature.
            return signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
