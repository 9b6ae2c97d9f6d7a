// Stand-in for the Fyber SDK (not served): requests the offer wall. Once the SDK is started it
// hands back the intent that opens the offer wall for the player; the wall itself is Fyber's.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;

import com.fyber.Fyber;

public final class OfferWallRequester {
    public static final String ACTION_OFFER_WALL = "com.fyber.ads.ofw.OFFER_WALL";

    private final RequestCallback callback;
    private boolean closeOnRedirect;

    private OfferWallRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static OfferWallRequester create(RequestCallback callback) {
        return new OfferWallRequester(callback);
    }

    public OfferWallRequester closeOnRedirect(boolean close) {
        closeOnRedirect = close;
        return this;
    }

    /**
     * Answers at once on the caller's thread, before request returns, unlike the Fyber SDK, which
     * answers later after asking its servers.
     */
    public void request(Context context) {
        Fyber.Settings settings = Fyber.getSettings();
        if (settings == null) {
            callback.onRequestError(new RequestError("The SDK is not started"));
            return;
        }
        callback.onAdAvailable(new Intent(ACTION_OFFER_WALL)
                .putExtra("app_id", settings.getAppId())
                .putExtra("user_id", settings.getUserId())
                .putExtra("close_on_redirect", closeOnRedirect));
    }
}
