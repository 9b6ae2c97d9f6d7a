// Stand-in for the Appodeal SDK (not served): only the members this project calls. No ad network
// is here, so no ad ever loads: the registered rewarded-video callbacks hear that loading failed,
// nothing can be shown, and nothing is granted.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appodeal.ads.utils.Log;

public final class Appodeal {
    private static final UserSettings userSettings = new UserSettings();
    private static RewardedVideoCallbacks rewardedVideoCallbacks;

    /**
     * Does nothing in this stub, unlike the Appodeal SDK, which stops using the named ad network.
     */
    public static void disableNetwork(Context context, String network) {
    }

    public static void disableLocationPermissionCheck() {
    }

    /**
     * Ignored in this stub; the SDK sets how much it logs.
     */
    public static void setLogLevel(Log.LogLevel level) {
    }

    /** Starts loading the ad types asked for; with no network here, loading fails. */
    public static void initialize(Activity activity, String appKey, int adTypes) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (rewardedVideoCallbacks != null)
                    rewardedVideoCallbacks.onRewardedVideoFailedToLoad();
            }
        });
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedVideoCallbacks = callbacks;
    }

    public static UserSettings getUserSettings(Context context) {
        return userSettings;
    }

    public static boolean isLoaded(int adType) {
        return false;
    }

    public static boolean canShow(int adType, String placementName) {
        return false;
    }

    public static boolean show(Activity activity, int adType, String placementName) {
        return false;
    }

    private Appodeal() {}
}
