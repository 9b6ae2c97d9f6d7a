package com.selvotro.interfaces;

import androidx.fragment.app.FragmentActivity;

/**
 * showMask and consumeRewardOnDismiss are fixed at init. Each show call passes only hideCorner and
 * placementMask.
 */
public interface AppodealInterface {
    void init(FragmentActivity parent, String appodealKey, String placementName, String extide, int showMask, boolean consumeRewardOnDismiss);

    void show(int hideCorner, int placementMask);

    /**
     * All five messages are Strings in a fixed order, so swapped arguments still compile.
     */
    void setRewardedVideoCallbacksMessages(String onRewardedVideoLoadedFailedMessage, String onRewardedVideoFinishedMessage,
                                           String onRewardedVideoLoadedMessage, String onRewardedVideoShownMessage,
                                           String onRewardedVideoFailedToShowMessage);

    boolean isInitialized();
}
