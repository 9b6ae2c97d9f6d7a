/*
 * Sets up the Appodeal SDK and routes show requests to a rewarded video wrapper. init runs once:
 * it refuses a bundle ID that differs from the app's package, disables a fixed list of ad
 * networks, initializes the SDK with the given ad-type bitmask, and creates RewardedVideoAd only
 * when bit 128 is in that mask. show passes customData as the user ID and acts only for type 128.
 */
package com.selvotro.warspear.appodeal;

import androidx.fragment.app.FragmentActivity;

import com.selvotro.interfaces.AppodealInterface;
import com.selvotro.utils.LogEx;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.utils.Log;

public class Implementation implements AppodealInterface {
    private static final String TAG = "appodeal.Impl";

    private FragmentActivity    mAppActivity = null;
    private RewardedVideoAd     mRewardedVideoAd;
    private String              mPlacementName = "";

    private boolean             mIsInitialized = false;

    /**
     * Each of these networks is passed to Appodeal.disableNetwork before initialize is called.
     */
    private final String[] mDisabledNetworks = new String[]{
            "adcolony", "amazon_ads", "facebook","flurry", "tapjoy", "yandex"
    };

    @Override
    public void init(FragmentActivity activity,
                     String bundleId,
                     String appKey,
                     String placementName,
                     int availableAdTypes,
                     boolean isDebugBuild) {
        if (mIsInitialized) {
            LogEx.e(TAG, "init() call on already initialized instance!");
            return;
        }

        mAppActivity = activity;

        // On a mismatch the instance stays uninitialized, so show and the message setter do
        // nothing, and init can be called again.
        if (!bundleId.equals(mAppActivity.getApplicationContext().getPackageName())) {
            LogEx.w(TAG, "Couldn't be initialized!");
            mIsInitialized = false;
            return;
        }

        for (String network : mDisabledNetworks) {
            Appodeal.disableNetwork(mAppActivity.getApplicationContext(), network);
        }
        Appodeal.disableLocationPermissionCheck();

        Appodeal.initialize(mAppActivity, appKey, availableAdTypes);

        // 128 is the rewarded video ad type
        if (HasAdType(availableAdTypes, 128)) {
            mRewardedVideoAd = new RewardedVideoAd(mAppActivity, isDebugBuild);
        }

        if (isDebugBuild) {
            // Log level that will be visible in the LogCat
            Appodeal.setLogLevel(Log.LogLevel.debug);
        }

        mPlacementName = placementName;
        mIsInitialized = true;
    }

    @Override
    public void show(int adType, int customData) {
        if (!mIsInitialized) {
            LogEx.e(TAG, "show() call on non-initialized instance!");
            return;
        }
        LogEx.d(TAG, "show(" + adType + ", " + customData + ") call");
        // customData becomes the SDK user ID as a decimal string; for example, 42 becomes 42 in
        // text form.
        Appodeal.getUserSettings(mAppActivity.getApplicationContext())
                .setUserId(String.valueOf(customData));

        // Any type other than 128 only sets the user ID.
        switch (adType) {
            case 128:
                showRewardedVideoAd();
                break;
        }
    }

    @Override
    public boolean isInitialized() {
        return mIsInitialized;
    }

    @Override
    public void setRewardedVideoCallbacksMessages(String rvLoaded,
                                                  String rvFailed,
                                                  String rvShown,
                                                  String rvFinished,
                                                  String rvClosed) {
        // The messages are dropped when rewarded video was not in the init mask, since no wrapper
        // exists then.
        if (mIsInitialized && (mRewardedVideoAd != null)) {
            mRewardedVideoAd.setCallbacksMessages(rvLoaded, rvFailed, rvShown,
                                                  rvFinished, rvClosed);
        }
    }


    private boolean HasAdType(int availableAdTypes, int targetAdType) {
        // Every bit of the target must be set. For example, a mask of 131 with target 128 gives
        // 131 & 128 = 128, which is true; a mask of 3 gives 3 & 128 = 0, which is false.
        return ((availableAdTypes & targetAdType) == targetAdType);
    }

    private void showRewardedVideoAd() {
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.show(mPlacementName);
        }
    }

}
