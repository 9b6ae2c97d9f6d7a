/*
 * Wraps the Tapjoy SDK to show one offerwall placement and report earned currency. init stores the
 * activity and placement name, then connects on a background thread. The connect listener routes
 * to onConnectSuccess, which builds the placement and registers the currency and video listeners
 * before it sets the initialized flag, or to onConnectFail, which sets the failed flag. showTapjoy
 * does nothing until that flag is set. It then shows the placement at once if it is loaded;
 * otherwise it requests the content and leaves showOfferWhenReady set, so that onContentReady
 * shows it. Flags are atomic and messages volatile because they are written from callbacks that
 * may run on other threads and read by callers.
 */
package com.selvotro.warspear;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.selvotro.interfaces.InterfaceTapJoy;
import com.selvotro.utils.ToastMessage;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyLog;

import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class OfferwallTapJoy implements InterfaceTapJoy, TJGetCurrencyBalanceListener, TJPlacementListener {
    private static final String TAG = "tapjoy";
    private FragmentActivity activity;
    private String placementName;
    /**
     * Set only by onConnectSuccess, after the placement and listeners exist; showTapjoy relies on
     * this to use offerwallPlacement without a null check.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Set by onConnectFail; while it is set, isInitialized reports false even if initialized is
     * also true.
     */
    private AtomicBoolean failed = new AtomicBoolean(false);
    /**
     * Marks a pending show: set when showTapjoy had to request content, and cleared once the
     * content is shown.
     */
    private AtomicBoolean showOfferWhenReady = new AtomicBoolean(false);
    /**
     * Format pattern for the earned-currency toast; while it is empty, no toast is shown.
     */
    private volatile String messages = "";

    private TJPlacement offerwallPlacement;

    /**
     * Returns true at once; the connect outcome is only known later through isInitialized and
     * isInitializationFailed.
     */
    @Override
    public boolean init(final FragmentActivity context, final String sdkKey, String placementName, boolean consumeRewardOnDismiss) {
        this.activity = context;
        this.placementName = placementName;

        // Makes isInitialized report false until this connect attempt succeeds, and drops the
        // failure of an earlier attempt.
        initialized.set(false);
        failed.set(false);

        // Connecting runs on its own thread so init returns without waiting; the listener forwards
        // to this object's private handlers.
        Thread tapjoyConnectTask = new Thread() {
            @Override
            public void run() {
                // Empty table: no connect options are passed.
                Hashtable<String, String> flags = new Hashtable<String, String>();

                Tapjoy.setDebugEnabled(true);
                Tapjoy.connect(context.getApplicationContext(), sdkKey, flags, new TJConnectListener() {

                    @Override
                    public void onConnectSuccess() {
                        OfferwallTapJoy.this.onConnectSuccess();
                    }

                    @Override
                    public void onConnectFailure() {
                        OfferwallTapJoy.this.onConnectFail();
                    }
                });
            }
        };
        tapjoyConnectTask.start();

        return true;
    }

    private void onConnectSuccess() {
        Log.i(TAG, "onConnectSuccess");

        // The placement is created only after a successful connect, and it reports its events to
        // this object's TJPlacementListener methods.
        offerwallPlacement = new TJPlacement(activity, placementName, OfferwallTapJoy.this);

        Tapjoy.setEarnedCurrencyListener(new TJEarnedCurrencyListener() {
            @Override
            public void onEarnedCurrency(String currencyName, int amount) {
                TapjoyLog.i(TAG, "You've just earned " + amount + " " + currencyName);
                // The engine's pattern (setMessages) tells the player, e.g. "You've earned %d %s".
                if (!messages.isEmpty())
                    new ToastMessage(activity, String.format(Locale.ENGLISH, messages, amount, currencyName), false);
            }
        });

        Tapjoy.setVideoListener(new TJVideoListener() {

            @Override
            public void onVideoStart() {
                Log.i(TAG, "video has started");
            }

            @Override
            public void onVideoError(int statusCode) {
                Log.i(TAG, "there was an error with the video: " + statusCode);
            }

            @Override
            public void onVideoComplete() {
                Log.i(TAG, "video has completed");

                // After a video completes, the balance is fetched; the result only reaches the
                // log, through onGetCurrencyBalanceResponse.
                Tapjoy.getCurrencyBalance(OfferwallTapJoy.this);
            }
        });

        // Set last so showTapjoy never sees the flag while offerwallPlacement is still null.
        initialized.set(true);
    }

    private void onConnectFail() {
        Log.e(TAG, "onConnectFail");
        failed.set(true);
    }


    @Override
    public void showTapjoy(String userId) {
        // Until a connect succeeds, the call is dropped without any message.
        if (initialized.get()) {

            // The user ID is set on every call, before the content is shown or requested.
            Tapjoy.setUserID(userId);

            if (offerwallPlacement.isContentAvailable() && offerwallPlacement.isContentReady()){
                // Clearing the flag keeps a later onContentReady from showing the offerwall a
                // second time.
                showOfferWhenReady.set(false);
                offerwallPlacement.showContent();

            } else {
                // Content is shown from onContentReady once it has been loaded
                showOfferWhenReady.set(true);
                offerwallPlacement.requestContent();
            }
        }
    }

    @Override
    public void completeTapjoyAction(String id) {
        // Passes the ID to the SDK unchanged.
        Tapjoy.actionComplete(id);
    }

    @Override
    public void onStart() {
        // Uses the activity stored by init, so init must have run before the lifecycle is
        // forwarded.
        Tapjoy.onActivityStart(activity);
    }

    @Override
    public void onStop() {
        Tapjoy.onActivityStop(activity);
    }


    public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
        Log.i(TAG, "currencyName: " + currencyName);
        Log.i(TAG, "balance: " + balance);

    }

    public void onGetCurrencyBalanceResponseFailure(String error) {
        Log.e(TAG, "getCurrencyBalance error: " + error);
    }


    @Override
    public void onRequestSuccess(TJPlacement placement) {
        TapjoyLog.i(TAG, "onRequestSuccess for placement " + placement.getName());

        // A successful request can still carry no content; showOfferWhenReady then stays set until
        // content is shown.
        if(!placement.isContentAvailable()) {
            TapjoyLog.w(TAG, "No Offerwall content available");
        }
    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError tjError) {
        // A failed request also leaves showOfferWhenReady set.
        TapjoyLog.e(TAG, "Offerwall error: " + tjError.message);
    }

    @Override
    public void onContentReady(TJPlacement placement) {
        TapjoyLog.i(TAG, "onContentReady for placement " + placement.getName());

        // Shows only when a showTapjoy call is waiting. Content that arrives otherwise stays
        // loaded, and the next showTapjoy finds it ready.
        if (showOfferWhenReady.get()) {
            placement.showContent();
            showOfferWhenReady.set(false);
        }
    }

    @Override
    public void onContentShow(TJPlacement placement) {
        TapjoyLog.i(TAG, "onContentShow for placement " + placement.getName());
    }

    @Override
    public void onContentDismiss(TJPlacement placement) {
        TapjoyLog.i(TAG, "onContentDismiss for placement " + placement.getName());
    }

    /**
     * Purchase requests from the placement get no handling.
     */
    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest tjActionRequest, String productId) {

    }

    /**
     * Reward requests from the placement get no handling.
     */
    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest tjActionRequest, String itemId, int quantity) {

    }

    @Override
    public void setMessages(String msgPattern) {
        messages = msgPattern;
    }

    @Override
    public boolean isInitialized() {
        // True only after a successful connect while no failure is recorded; init clears both
        // flags at the start of each attempt.
        return this.initialized.get() && !this.failed.get();
    }

    @Override
    public boolean isInitializationFailed() {
        return this.failed.get();
    }
}
