/*
 * Declares Tapjoy setup with an SDK key, placement and consume-on-dismiss flag, separate failed
 * and initialized checks, start and stop hooks, showing for a user, completing actions by id and
 * setting a message pattern.
 */
package com.selvotro.interfaces;

import androidx.fragment.app.FragmentActivity;

public interface InterfaceTapJoy {
    boolean init(FragmentActivity parent, String sdkKey, String placementName, boolean consumeRewardOnDismiss);

    boolean isInitializationFailed();

    boolean isInitialized();

    void onStart();

    void onStop();

    void completeTapjoyAction(String actionId);

    void showTapjoy(String userId);

    void setMessages(String msgPattern);
}
