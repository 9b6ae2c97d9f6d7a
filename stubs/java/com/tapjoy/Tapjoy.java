// Stand-in for the Tapjoy SDK (not served): only the members this project calls. Connecting
// succeeds at once; no currency is ever earned here, so no balance changes.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

public final class Tapjoy {
    private static TJEarnedCurrencyListener earnedCurrencyListener;

    public static void setDebugEnabled(boolean enabled) {
    }

    /**
     * Reports success at once, inside this call; the real SDK connects in the background and may
     * fail.
     */
    public static void connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        listener.onConnectSuccess();
    }

    /** Told when the player has earned currency on the offer wall (never, with no offer wall here). */
    public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
        earnedCurrencyListener = listener;
    }

    public static void setVideoListener(TJVideoListener listener) {
    }

    public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        listener.onGetCurrencyBalanceResponse("", 0);
    }

    public static void setUserID(String id) {
    }

    public static void actionComplete(String actionId) {
        TapjoyLog.i("Tapjoy", "action complete: " + actionId);
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    private Tapjoy() {}
}
