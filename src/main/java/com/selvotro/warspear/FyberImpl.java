/*
 * Shows the offer wall on request and drives one display at a time through ShowState. show records
 * user info and triggers initialization, then either requests the offer wall at once or waits for
 * onFyberInitFinished if the SDK is not ready yet. The requester reports back through the
 * RequestCallback methods, and an available ad is launched for result with RequestCodes.FYBER.
 * onActivityResult for that code returns the state to IDLE, as do errors and no-ad answers.
 * configure must be called before show.
 */
package com.selvotro.warspear;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.selvotro.interfaces.IFyber;
import com.selvotro.interfaces.RequestCodes;
import com.selvotro.utils.LogEx;
import com.fyber.ads.AdFormat;
import com.fyber.requesters.OfferWallRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;

public final class FyberImpl implements IFyber, FyberContext.Callback, RequestCallback {
    private static final String TAG = "FyberImpl";

    /**
     * IDLE accepts a new show; each other value marks the stage that a show in progress is waiting
     * for.
     */
    private enum ShowState { IDLE, WAIT_INIT, WAIT_REQUEST, WAIT_ACTIVITY_RESULT }

    private FyberContext context = null;
    private final Object sync = new Object();
    private ShowState showState = ShowState.IDLE;
    /**
     * Time of the last accepted show call, in milliseconds.
     */
    private long lastOnShow = 0;

    @Override
    public void configure(String appId, String securityId) {
        this.context = FyberContext.configure(appId, securityId);
    }

    @Override
    public void show(final FragmentActivity activity, String userId, boolean gdprConsent) {
        final boolean reqAd;

        if (this.context == null) {
            throw new RuntimeException("not configured");
        }
        // Records user info before init, which requires it; repeated calls only refresh the
        // activity and push changes.
        this.context.updateUserInfo(activity, userId, gdprConsent).init(activity, this);

        synchronized (sync) {
            // reset a wait for the offer wall result that has lasted more than 3 seconds
            if (this.showState == ShowState.WAIT_ACTIVITY_RESULT &&
                Math.abs(System.currentTimeMillis() - this.lastOnShow) > 3000
            ) {
                // For example, a show accepted at 10000 ms and called again at 13500 ms while
                // still waiting gives 3500 > 3000, so a new show proceeds; abs also copes with a
                // clock set backwards.
                this.showState = ShowState.IDLE;
            }

            // Any other pending state makes this call do nothing; only WAIT_ACTIVITY_RESULT is
            // aged out.
            if (this.showState != ShowState.IDLE) {
                return;
            }

            // Ready means INITIALIZED; otherwise the request is put off until onFyberInitFinished.
            if (this.context.isReady()) {
                this.showState = ShowState.WAIT_REQUEST;
                reqAd = true;
            } else {
                this.showState = ShowState.WAIT_INIT;
                reqAd = false;
            }

            this.lastOnShow = System.currentTimeMillis();
        }

        // The request is made outside the lock.
        if (reqAd) {
            requestOfferwall();
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for RequestCodes.FYBER are claimed; others return false so another handler
        // can take them.
        if (requestCode == RequestCodes.FYBER) {
            synchronized (sync) {
                this.showState = ShowState.IDLE;
                return true;
            }
        }

        return false;
    }

    @Override
    public void onFyberInitFinished() {
        boolean reqAd = false;

        synchronized (sync) {
            // Proceeds only if a show is waiting for init; an init that finishes with no pending
            // show does nothing.
            if (this.showState == ShowState.WAIT_INIT) {
                this.showState = ShowState.WAIT_REQUEST;
                reqAd = true;
            }
        }

        if (reqAd) {
            requestOfferwall();
        }
    }

    @Override
    public void onAdAvailable(final Intent intent) {
        synchronized (sync) {
            showState = ShowState.WAIT_ACTIVITY_RESULT;
        }

        // The launch is posted to the UI thread of the most recently given activity; getActivity
        // throws if that activity has been collected.
        final FragmentActivity activity = this.context.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, RequestCodes.FYBER);
            }
        });
    }

    @Override
    public void onAdNotAvailable(AdFormat adFormat) {
        LogEx.e(TAG, "adNotAvailable: %s", adFormat.toString());

        synchronized (sync) {
            // Back to IDLE so the next show call can try again.
            this.showState = ShowState.IDLE;
        }
    }

    @Override
    public void onRequestError(RequestError requestError) {
        LogEx.e(TAG, "requestError: %s", requestError.getDescription());

        synchronized (sync) {
            this.showState = ShowState.IDLE;
        }
    }

    private void requestOfferwall() {
        // This object receives the requester's answers.
        final RequestCallback requestCallback = this;

        final FragmentActivity activity = this.context.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created and started on the UI thread of the current activity.
                final OfferWallRequester requester = OfferWallRequester.create(requestCallback);
                requester.closeOnRedirect(true).request(activity.getApplicationContext());
            }
        });
    }
}
