package com.selvotro.interfaces;

import androidx.fragment.app.FragmentActivity;

/**
 * availableAdTypes and isDebugBuild are fixed at init. Each show call passes only adType and
 * customData.
 */
public interface AppodealInterface {
    void init(FragmentActivity activity, String bundleId, String appKey, String placementName, int availableAdTypes, boolean isDebugBuild);

    void show(int adType, int customData);

    /**
     * All five messages are Strings in a fixed order, so swapped arguments still compile.
     */
    void setRewardedVideoCallbacksMessages(String rvLoaded, String rvFailed,
                                           String rvShown, String rvFinished,
                                           String rvClosed);

    boolean isInitialized();
}
