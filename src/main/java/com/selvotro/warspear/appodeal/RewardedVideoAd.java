/*
 * Shows Appodeal rewarded videos and turns their callbacks into toast messages. The constructor
 * registers the callback listener. show arms mEnableCallbacksMsg, then either shows the failure
 * toast at once or calls Appodeal.show on the UI thread. The first callback whose message is
 * allowed shows it and disarms the flag, so each show call yields at most one toast. The loaded,
 * shown and closed messages appear only in debug builds, while the failure and finished messages
 * appear in any build. Messages come from setCallbacksMessages and are empty strings until it is
 * called.
 */
package com.selvotro.warspear.appodeal;

import androidx.fragment.app.FragmentActivity;

import com.selvotro.utils.LogEx;
import com.selvotro.utils.ToastMessage;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.RewardedVideoCallbacks;

import java.util.Locale;

/* package */ class RewardedVideoAd {
    private static final String TAG = "appodeal.RVideoAd";

    private final FragmentActivity mAppActivity;

    /**
     * The same ad-type bit that Implementation checks in its mask.
     */
    private final int       TARGET_AD_TYPE = 128;

    /**
     * Positions in mCallbacksMessages, matching the parameter order of setCallbacksMessages.
     */
    private final int       ON_LOADED_MSG_INDEX   = 0;
    private final int       ON_FAILED_MSG_INDEX   = 1;
    private final int       ON_SHOWN_MSG_INDEX    = 2;
    private final int       ON_FINISHED_MSG_INDEX = 3;
    private final int       ON_CLOSED_MSG_INDEX   = 4;

    /**
     * One message per callback, ordered by the index constants above.
     */
    private final String[]  mCallbacksMessages = new String[] {"", "", "", "", ""};

    /**
     * Armed by show and cleared by the first message shown; callbacks that arrive with it cleared
     * only log.
     */
    private boolean         mEnableCallbacksMsg = false;
    private boolean         mIsDebugBuild = false;

    RewardedVideoAd(FragmentActivity appActivity, boolean isDebugBuild) {
        mAppActivity = appActivity;

        mIsDebugBuild = isDebugBuild;

        registerCallbacks();
    }

    void setCallbacksMessages(String rvLoaded,
                              String rvFailed,
                              String rvShown,
                              String rvFinished,
                              String rvClosed) {
        mCallbacksMessages[ON_LOADED_MSG_INDEX] = rvLoaded;
        mCallbacksMessages[ON_FAILED_MSG_INDEX] = rvFailed;
        mCallbacksMessages[ON_SHOWN_MSG_INDEX] = rvShown;
        mCallbacksMessages[ON_FINISHED_MSG_INDEX] = rvFinished;
        mCallbacksMessages[ON_CLOSED_MSG_INDEX] = rvClosed;
    }

    public void show(final String placementName) {
        // Armed before the check so that the failure toast below can appear.
        mEnableCallbacksMsg = true;

        if (!canShow(placementName)) {
            // If the ad is not loaded, or this placement cannot show it, the failure message
            // appears right away and no show is attempted.
            showRewardedVideoFailedToLoadMessage();

            return;
        }

        mAppActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A false result means the SDK did not show the ad, and it is reported with the
                // same failure message.
                boolean result = Appodeal.show(mAppActivity, TARGET_AD_TYPE, placementName);

                onReceiveShowRewardedVideoResult(result);
            }
        });
    }

    private void onReceiveShowRewardedVideoResult(boolean result) {
        LogEx.d(TAG, "onReceiveShowRewardedVideoResult");

        if (!result) {
            showRewardedVideoFailedToLoadMessage();
        }
    }

    private boolean canShow(String placementName) {
        // Both checks must pass, because a loaded ad can still be refused for this placement.
        return Appodeal.isLoaded(TARGET_AD_TYPE) &&
               Appodeal.canShow(TARGET_AD_TYPE, placementName);
    }

    /**
     * Sets the Rewarded Video listener, which logs each event and shows the matching
     * message once after {@link #show(String)} was called.
     */
    private void registerCallbacks() {
        Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {
            @Override
            public void onRewardedVideoLoaded() {
                LogEx.d(TAG, "onRewardedVideoLoaded");
                showRewardedVideoLoadedMessage();
            }

            @Override
            public void onRewardedVideoFailedToLoad() {
                LogEx.d(TAG, "onRewardedVideoFailedToLoad");
                showRewardedVideoFailedToLoadMessage();
            }

            /**
             * <p>
             * Called when the Rewarded Video was shown to a user and is visible.
             */
            @Override
            public void onRewardedVideoShown() {
                LogEx.d(TAG, "onRewardedVideoShown");
                showRewardedVideoShownMessage();
            }

            /**
             * <p>
             * Called when the Rewarded Video was finished to be shown to a user.
             *
             * @param amount reward amount for watching the video
             * @param name reward name
             */
            @Override
            public void onRewardedVideoFinished(int amount, String name) {
                LogEx.d(TAG, String.format(Locale.ENGLISH,
                        "onRewardedVideoFinished: amount = %s; name = '%s'", amount, name));
                showRewardedVideoFinishedMessage();
            }

            /**
             * <p>
             * Called when the Rewarded Video is closed.
             *
             * @param finished a flag that indicates if the user has watched the current video
             *                 completely
             */
            @Override
            public void onRewardedVideoClosed(boolean finished) {
                LogEx.d(TAG, String.format(Locale.ENGLISH,
                        "onRewardedVideoClosed: finished = %s", finished));
                showRewardedVideoClosedMessage();
            }
        });
    }


    private void showRewardedVideoLoadedMessage() {
        // The loaded message is debug-only; in other builds the flag stays armed for a later
        // failed or finished callback.
        if (mIsDebugBuild && mEnableCallbacksMsg) {
            new ToastMessage(mAppActivity, mCallbacksMessages[ON_LOADED_MSG_INDEX], false);
            mEnableCallbacksMsg = false;
        }
    }

    private void showRewardedVideoFailedToLoadMessage() {
        if (mEnableCallbacksMsg) {
            new ToastMessage(mAppActivity, mCallbacksMessages[ON_FAILED_MSG_INDEX], false);
            mEnableCallbacksMsg = false;
        }
    }

    private void showRewardedVideoShownMessage() {
        if (mIsDebugBuild && mEnableCallbacksMsg) {
            new ToastMessage(mAppActivity, mCallbacksMessages[ON_SHOWN_MSG_INDEX], false);
            mEnableCallbacksMsg = false;
        }
    }

    private void showRewardedVideoFinishedMessage() {
        // The finished message shows in any build once the video completes.
        if (mEnableCallbacksMsg) {
            new ToastMessage(mAppActivity, mCallbacksMessages[ON_FINISHED_MSG_INDEX], false);
            mEnableCallbacksMsg = false;
        }
    }

    private void showRewardedVideoClosedMessage() {
        // The closed message is debug-only; if the finished callback already toasted, the flag is
        // cleared and nothing shows here.
        if (mIsDebugBuild && mEnableCallbacksMsg) {
            new ToastMessage(mAppActivity, mCallbacksMessages[ON_CLOSED_MSG_INDEX], false);
            mEnableCallbacksMsg = false;
        }
    }
}
