package com.selvotro.warspear.market;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * A PurchaseObserver is used to get callbacks about in-app billing events.
 */
public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";
    // Signature of Activity.startIntentSender, looked up via reflection.
    private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
        IntentSender.class, Intent.class, int.class, int.class, int.class
    };

    private final Activity mActivity;
    private final Handler mHandler;
    private Method mStartIntentSender;
    /**
     * One argument array is shared by all calls. Each call overwrites every slot before invoking,
     * in the order of START_INTENT_SENDER_SIG.
     */
    private Object[] mStartIntentSenderArgs = new Object[5];
    
    /**
     * Starts the buy page. Uses {@link Activity#startIntentSender} when it is
     * available, otherwise sends the pending intent directly.
     */
    void startBuyPageActivity(PendingIntent intent, Intent intentToStart) {
        if (mStartIntentSender != null) {
            // Call Activity.startIntentSender with reflection.
            try {
                mStartIntentSenderArgs[0] = intent.getIntentSender();
                mStartIntentSenderArgs[1] = intentToStart;
                // The three ints are flagsMask, flagsValues and extraFlags of startIntentSender. A
                // zero mask leaves the intent's flags unchanged.
                mStartIntentSenderArgs[2] = Integer.valueOf(0);
                mStartIntentSenderArgs[3] = Integer.valueOf(0);
                mStartIntentSenderArgs[4] = Integer.valueOf(0);
                mStartIntentSender.invoke(mActivity, mStartIntentSenderArgs);
            } catch (Exception e) {
                // A failed invoke is only logged and does not fall back to sending the pending
                // intent.
                Log.e(TAG, "error starting activity", e);
            }
        } else {
            // startIntentSender is unavailable, send the pending intent directly.
            try {
              // Request code 0, with intentToStart as the fill-in intent.
              intent.send(mActivity, 0, intentToStart);
            } catch (PendingIntent.CanceledException e) {
                Log.e(TAG, "error starting activity", e);
            }
        }
    }

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
        // This must run in the constructor so mStartIntentSender is settled before any buy page
        // starts. activity must not be null here.
        initCompatibilityLayer();
    }

    /**
     * Looks up the startIntentSender() API of the Activity class via reflection.
     * If it is not available, the pending intent is invoked directly instead.
     */
    private void initCompatibilityLayer() {
        try {
                // getMethod finds only public methods, searching the activity's runtime class and
                // its superclasses.
                mStartIntentSender = mActivity.getClass().getMethod("startIntentSender",
                        START_INTENT_SENDER_SIG);
        } catch (SecurityException e) {
            // Both failures leave null, which selects the direct send path.
            mStartIntentSender = null;
        } catch (NoSuchMethodException e) {
            mStartIntentSender = null;
        }
    }
    
    /**
     * Called to report whether in-app billing is supported.
     * 
     * @param supported true if in-app billing is supported.
     */
    public abstract void onBillingSupported(boolean supported);
    
    /**
     * Called when a response to an in-app purchase request has been received.
     * 
     * @param request the request that was sent to the server.
     * @param responseCode the response code that was received from the server.
     */
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);
    
    /**
     * Called when the state of an in-app purchase has changed.
     * 
     * @param purchaseState the state of the purchase
     * @param productId the product ID of the item being purchased
     * @param purchaseTime the time the product was purchased, in milliseconds since the epoch (Jan 1, 1970)
     * @param developerPayload the developer provided "payload" associated with the order
     * @param signedData in-app purchase information in JSON format
     * @param signature RSA signature
     * @param nonce Nonce to compare
     */
    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String productId,
            long purchaseTime, String developerPayload, String signedData, String signature, Long nonce);
    
    /**
     * Called when a response to a restore transactions request has been received.
     * 
     * @param request the request that was sent to the server.
     * @param responseCode the response code that was received from the server.
     */
    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    /**
     * Posts the purchase state change to the handler so that
     * {@link #onPurchaseStateChange} is called on the handler's thread.
     * @param purchaseState the purchase state
     * @param productId the product identifier
     * @param purchaseTime the purchase time
     * @param developerPayload the developer provided payload
     * @param signedData the signed purchase data
     * @param signature the signature of the data
     * @param nonce the nonce
     */    
    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String productId,
            final long purchaseTime, final String developerPayload,
            final String signedData, final String signature, final Long nonce) {
        // Returns at once. The callback runs later on the handler's thread, using the arguments
        // captured as final values.
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, productId, purchaseTime, developerPayload,
                        signedData, signature, nonce);
            }
        });
    }
}
