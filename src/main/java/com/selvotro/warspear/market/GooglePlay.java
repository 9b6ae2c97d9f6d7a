/*
 * Implements the game's Google Play purchase interface on top of BillingImpl and tracks readiness
 * in mInitState. init casts the activity to CallbackGooglePlay and starts billing. A successful
 * setup triggers a purchases-only inventory query, whose listener sets the state to initialized or
 * failed. queryProductIds, startPurchase and consume act only in the initialized state. Purchase
 * outcomes are forwarded to the activity callback, either as the purchase JSON and signature or as
 * an error flag. The getters read product details and purchases cached in the shared inventory.
 */
package com.selvotro.warspear.market;

import androidx.fragment.app.FragmentActivity;

import com.selvotro.interfaces.CallbackGooglePlay;
import com.selvotro.interfaces.PurchaseInterfaceGooglePlay;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GooglePlay implements PurchaseInterfaceGooglePlay {
    private static final String TAG = "market.GooglePlay";

    private final BillingImpl mBilling = new BillingImpl();

    private FragmentActivity mActivity        = null;
    private CallbackGooglePlay mCallback = null;
    /**
     * Not initialized also while a query is running.
     */
    private int                mInitState = GOOGLE_PLAY_NOT_INITIALIZED;


    /**
     * Ends both the startup query and each queryProductIds query. An OK result sets the state to
     * initialized; any other result sets it to failed.
     */
    private final BillingImpl.OnInventoryListener mInventoryListener = new BillingImpl.OnInventoryListener() {
        @Override
        public void OnInventoryQueryFinished(BillingResult result) {
            logDebug("Query inventory finished.");

            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                logDebug("Query inventory was successful.");

                mInitState = GOOGLE_PLAY_INITIALIZED;
            }
            else {
                logDebug("Failed to query inventory.");
                logDebug(result.getDebugMessage());

                mInitState = GOOGLE_PLAY_INITIALIZATION_FAILED;
            }
        }
    };



    // Listener that's called when we finish a purchase flow.
    private final BillingImpl.OnPurchaseFinishedListener mPurchaseFinishedListener = new BillingImpl.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            logDebug("Purchase finished: " + result + ", purchase: " + purchase);

            // Pending purchases are not filtered out. They are stored and reported through
            // onGooglePlayEndTransaction like completed ones.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchase != null) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING )
                {
                    logDebug("Pending purchase detected.");
                }

                logDebug("Purchase successful.");
                // Storing it lets consume find the purchase by product id later.
                mBilling.getInventory().addPurchase(purchase);

                String originalJson = purchase.getOriginalJson();
                String signature    = purchase.getSignature();

                mCallback.onGooglePlayEndTransaction(originalJson, signature);
            }
            else {
                logDebug("Error purchasing: " + result);

                // The flag is true only for USER_CANCELED; an OK result with a null purchase also
                // lands here, with false.
                mCallback.onGooglePlayTransactionError( result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED );
            }

        }
    };


    /**
     * Consume results are only logged; the inventory entry was already erased when the consume was
     * launched.
     */
    private final BillingImpl.OnConsumeFinishedListener mConsumeFinishedListener = new BillingImpl.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(BillingResult result, String purchaseToken) {
            logDebug("Consumption finished. Purchase token: " + purchaseToken + ", result: " + result);
        }
    };


    @Override
    public void init(FragmentActivity activity) {
        mActivity = activity;
        // The cast throws ClassCastException if the activity does not implement
        // CallbackGooglePlay.
        mCallback = (CallbackGooglePlay)mActivity;

        mBilling.initialize(activity, new BillingImpl.OnBillingSetupFinishedListener() {
            @Override
            public void onBillingSetupFinished(final BillingResult result) {
                // A later disconnect also arrives here as SERVICE_DISCONNECTED, moving even an
                // initialized instance to the failed state.
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    logDebug("Problem setting up in-app billing");
                    logDebug(result.getDebugMessage());

                    mInitState = GOOGLE_PLAY_INITIALIZATION_FAILED;
                }
                else {

                    logDebug("Setup successful. Querying inventory.");

                    // Billing is set up; now get an inventory of owned purchases.
                    mBilling.queryInventory(false, null, mInventoryListener);
                }
            }
        });

        mBilling.setPurchaseFinishedListener(mPurchaseFinishedListener);
        mBilling.setConsumeFinishedListener(mConsumeFinishedListener);
    }


    @Override
    public void queryProductIds(String[] ids) {
        if (mInitState == GOOGLE_PLAY_INITIALIZED) {
            // The state drops to not initialized while the query runs, so repeated queries,
            // purchases and consumes are ignored until it finishes. A failed query leaves the
            // failed state, which blocks later calls.
            mInitState = GOOGLE_PLAY_NOT_INITIALIZED;

            ArrayList<String>  moreSkus = new ArrayList<String>();

            // Copies the ids in order; for example, {"a","b"} becomes the list [a, b].
            Collections.addAll(moreSkus, ids);

            // Reloads owned purchases as well, then details for these ids. The listener restores
            // initialized only on an OK details result.
            mBilling.queryInventory(true, moreSkus, mInventoryListener);
        }
    }


    @Override
    public void startPurchase(String productId) {
        // Ignored unless initialized, including while a query is running.
        if (mInitState == GOOGLE_PLAY_INITIALIZED) {
            mBilling.launchPurchaseFlow(productId);
        }
    }


    @Override
    public int getInitState() {
        return mInitState;
    }


    @Override
    public void consume(String productId) {
        if (mInitState == GOOGLE_PLAY_INITIALIZED) {
            logDebug("GooglePlay::consume");

            Purchase purchase = mBilling.getInventory().getPurchase(productId);

            if (purchase!=null) {
                logDebug("GooglePlay::consume purchase!=null");
                mBilling.launchConsume(purchase);
                // The entry is erased right after launching, before the result arrives. A second
                // consume for the same id then finds no purchase and does nothing.
                mBilling.getInventory().erasePurchase(productId);
            }
        }
    }


    @Override
    public void destroy() {
        mBilling.deinitialize();
    }


    @Override
    public boolean hasProduct(String productId) {
        // True only once a details query has returned that id.
        return mBilling.getInventory().hasProductDetails(productId);
    }


    @Override
    public String getPrice(String productId) {
        BillingImpl.Inventory inventory = mBilling.getInventory();

        ProductDetails details = inventory.getProductDetails(productId);

        if (details==null) {
            logDebug("aProductId = "+productId+" getPrice = null (product details not found)");
            return null;
        }

        // Null when the details carry no one-time purchase offer.
        ProductDetails.OneTimePurchaseOfferDetails offerDetails = details.getOneTimePurchaseOfferDetails();

        if (offerDetails==null) {
            logDebug("aProductId = "+productId+" getPrice = null (purchase details not found)");
            return null;
        }

        logDebug("aProductId = "+productId+"getPrice = "+offerDetails.getFormattedPrice());

        return offerDetails.getFormattedPrice();
    }


    @Override
    public String getTitle(String productId) {
        BillingImpl.Inventory inventory = mBilling.getInventory();

        ProductDetails details = inventory.getProductDetails(productId);

        if (details==null)
            return null;

        return details.getTitle();
    }


    @Override
    public String getDescription(String productId) {
        BillingImpl.Inventory inventory = mBilling.getInventory();

        ProductDetails details = inventory.getProductDetails(productId);

        if (details==null)
            return null;

        return details.getDescription();
    }


    @Override
    public String[] getAllOwnedJsonAndSignature() {
        BillingImpl.Inventory  inventory = mBilling.getInventory();

        if (inventory==null)
            return new String[0];

        List<Purchase> purchases = mBilling.getInventory().getAllPurchases();
        // Two slots per purchase, with JSON first and signature second. For example, three
        // purchases give six entries: json0, sig0, json1, sig1, json2, sig2. The order of
        // purchases follows the inventory map.
        String[]       foreignPurchases     = new String[purchases.size() * 2];

        logDebug("getAllOwnedJsonAndSignature");

        int writeIdx = 0;

        for (Purchase purchase : purchases) {
            foreignPurchases[writeIdx * 2]     = purchase.getOriginalJson();
            foreignPurchases[writeIdx * 2 + 1] = purchase.getSignature();
            writeIdx++;

            logDebug(purchase.getOriginalJson());
            logDebug("signature="+purchase.getSignature());
        }

        logDebug("getAllOwnedJsonAndSignature end");

        return foreignPurchases;
    }


    private void logDebug(String msg) {
    }
}
