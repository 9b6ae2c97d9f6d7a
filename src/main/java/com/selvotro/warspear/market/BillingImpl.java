/*
 * Wraps the Play Billing client for one-time products and keeps owned purchases and product
 * details in an Inventory. initialize builds the client and registers this object as the purchase
 * listener. It allows pending one-time purchases and starts the connection, reporting setup on the
 * UI thread. queryInventory loads owned purchases and can then load product details.
 * launchPurchaseFlow reads those cached details, so they must be queried first. Purchase results
 * return through onPurchasesUpdated. Consume results return through onConsumeResponse and are
 * reposted to the UI thread for the listener set by the caller.
 */
package com.selvotro.warspear.market;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This object is the listener for client purchase updates and for every consume call, so both
 * kinds of result land in its override methods.
 */
public class BillingImpl implements PurchasesUpdatedListener, ConsumeResponseListener {
    private static final String TAG = "market.BillingImpl";

    /**
     * A lost connection is also reported here, as a built result with SERVICE_DISCONNECTED.
     */
    public interface OnBillingSetupFinishedListener {
        void onBillingSetupFinished(BillingResult result);
    }


    public interface OnConsumeFinishedListener {
        void onConsumeFinished(BillingResult result, String purchaseToken);
    }


    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }


    /**
     * Called once per queryInventory, carrying the result of its last step.
     */
    public interface OnInventoryListener {
        void OnInventoryQueryFinished(BillingResult result);
    }


    /** Holds all the information about owned items and available products*/
    public static class Inventory {
        /**
         * Keyed by product id; a later query with the same id replaces the entry.
         */
        Map<String, ProductDetails> mProductMap  = new HashMap<String, ProductDetails>();
        /**
         * Keyed by the first product id of each purchase, so a newer purchase for that id replaces
         * the older one.
         */
        Map<String, Purchase>       mPurchaseMap = new HashMap<String, Purchase>();

        Inventory() {}

        /**
         * Returns null for ids whose details were never loaded.
         */
        public ProductDetails getProductDetails(String sku) {  return (mProductMap.get(sku)); }
        public Purchase    getPurchase(String sku)       {  return (mPurchaseMap.get(sku)); }

        public  boolean hasPurchase(String sku) { return (mPurchaseMap.containsKey(sku)); }
        public boolean hasProductDetails(String sku) { return (mProductMap.containsKey(sku)); }

        public void erasePurchase(String sku) {
            if (hasPurchase(sku)) {
                mPurchaseMap.remove(sku);
            }
        }

        public  List<Purchase> getAllPurchases() {
            // Returns a new list, so changes to it do not touch the map. Its order follows the
            // HashMap, which is not defined.
            return new ArrayList<Purchase>(mPurchaseMap.values());
        }

        void addProductDetails(ProductDetails productDetails) {
            mProductMap.put(productDetails.getProductId(), productDetails);
        }

        public void addPurchase(Purchase purchase) {
            // Only the first product id is used as the key, so a purchase covering several
            // products can be found under that id alone.
            mPurchaseMap.put(purchase.getProducts().get(0), purchase);
        }
    }

    /**
     * Set by initialize; every method that uses the client or mActivity requires initialize to
     * have run.
     */
    private BillingClient                       mBillingClient;
    private final Inventory                     mInventory = new Inventory();
    private FragmentActivity                    mActivity;
    private com.selvotro.warspear.market.BillingImpl.OnPurchaseFinishedListener mPurchaseFinishedListener;
    private com.selvotro.warspear.market.BillingImpl.OnConsumeFinishedListener  mConsumeFinishedListener;


    public void setPurchaseFinishedListener(com.selvotro.warspear.market.BillingImpl.OnPurchaseFinishedListener listener) {
        mPurchaseFinishedListener = listener;
    }


    public void setConsumeFinishedListener(com.selvotro.warspear.market.BillingImpl.OnConsumeFinishedListener listener) {
        mConsumeFinishedListener = listener;
    }


    public void initialize(FragmentActivity activity, final com.selvotro.warspear.market.BillingImpl.OnBillingSetupFinishedListener listener) {
        mActivity = activity;

        mBillingClient = BillingClient.newBuilder(mActivity.getApplicationContext())
                .setListener(this)
                .enablePendingPurchases(
                    PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build()
                )
                .build();

        // The connection result arrives asynchronously, and both outcomes are handed to the caller
        // on the UI thread.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult billingResult) {
                logDebug("Billing service connected.");

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onBillingSetupFinished(billingResult);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                logDebug("Billing service disconnected.");

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The disconnect is reported through the setup callback, so the caller
                        // treats it like a failed setup.
                        listener.onBillingSetupFinished(
                                BillingResult.newBuilder()
                                        .setDebugMessage("Billing service disconnected")
                                        .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                                        .build()
                        );
                    }
                });
            }
        });
    }


    public void deinitialize() {
        mBillingClient.endConnection();
    }


    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // On OK with a list, the listener gets one call per purchase, all sharing the same result.
        // Any other code, or a null list, gives a single call with a null purchase. This callback
        // is not posted to the UI thread.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases!=null) {
            for (Purchase purchase : purchases) {
                if (mPurchaseFinishedListener != null) {
                    mPurchaseFinishedListener.onPurchaseFinished(result, purchase);
                }
            }

        } else {
            if (mPurchaseFinishedListener != null) {
                mPurchaseFinishedListener.onPurchaseFinished(result, null);
            }
        }
    }


    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // The result is posted to the UI thread; if no consume listener is set, it is dropped.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mConsumeFinishedListener != null) {
                    mConsumeFinishedListener.onConsumeFinished(billingResult, purchaseToken);
                }
            }
        });
    }


    /**
     * Each id becomes one INAPP product entry in a single details request.
     */
    private void queryProductDetails(List<String> moreSkus, final OnInventoryListener listener) {
        ImmutableList.Builder<QueryProductDetailsParams.Product> builder = ImmutableList.builder();
        for (String sku : moreSkus) {
            QueryProductDetailsParams.Product product =
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
            builder.add(product);
        }
        ImmutableList<QueryProductDetailsParams.Product> productList = builder.build();

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        logDebug( "isFeatureSupported( PRODUCT_DETAILS ) = "+mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS) );

        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         QueryProductDetailsResult queryProductDetailsResult) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only an OK result fills the inventory. Either way the listener
                                // is called, so the caller learns that the query ended. For
                                // example, querying ids a and b with OK adds whichever details the
                                // store returned.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    for (ProductDetails pd : queryProductDetailsResult.getProductDetailsList()) {
                                        mInventory.addProductDetails(pd);
                                    }
                                }

                                listener.OnInventoryQueryFinished(billingResult);
                            }
                        });
                    }
                }
        );
    }


    /**
     * Two asynchronous steps: owned purchases first, then product details when requested. When
     * needQueryProductDetails is false, moreSkus is never read, so null is accepted.
     */
    public void queryInventory(final boolean needQueryProductDetails, final List<String> moreSkus, final OnInventoryListener listener) {
        mBillingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // Entries are added or replaced by product id; nothing is
                                    // removed here.
                                    for (Purchase purchase : purchases) {
                                        mInventory.addPurchase(purchase);
                                    }
                                }

                                // When details are queried, the listener receives the details
                                // query's result instead of this purchases result.
                                if (needQueryProductDetails) {
                                    queryProductDetails(moreSkus, listener);
                                } else {
                                    listener.OnInventoryQueryFinished(billingResult);
                                }
                            }
                        });
                    }
                }
        );
    }


    /**
     * Uses details cached by queryProductDetails, so the id must have been queried before. The
     * purchase outcome comes back through onPurchasesUpdated.
     */
    public void launchPurchaseFlow(String sku) {
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(mInventory.getProductDetails(sku))
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Launch the billing flow
        mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
    }


    public void launchConsume(Purchase purchase) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        // Passing this object as the listener routes the outcome to onConsumeResponse.
        mBillingClient.consumeAsync(consumeParams, this);
    }

    /**
     * Returns the live inventory object, not a copy; GooglePlay reads and changes it directly.
     */
    Inventory getInventory() {
        return mInventory;
    }

    private void logDebug(String msg) {
    }
}
