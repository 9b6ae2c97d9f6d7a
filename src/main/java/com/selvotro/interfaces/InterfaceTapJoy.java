package com.selvotro.interfaces;

import androidx.fragment.app.FragmentActivity;

public interface InterfaceTapJoy {
    boolean init(FragmentActivity parent, String _appKey, String _prefix, boolean consumeRewardOnDismiss);

    /**
     * Failure is tracked apart from isInitialized, so false there may mean still pending.
     */
    boolean isInitializationFailed();

    boolean isInitialized();

    void onStart();

    void onStop();

    void completeTapjoyAction(String actionId);

    void showTapjoy(String placementName);

    void setMessages(String msgPattern);
}
