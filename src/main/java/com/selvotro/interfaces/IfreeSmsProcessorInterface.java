/*
 * Declares lifecycle hooks: onResume receives the activity and whether it was paused, while
 * onPause takes nothing.
 */
package com.selvotro.interfaces;

import androidx.fragment.app.FragmentActivity;

public interface IfreeSmsProcessorInterface {
    void onResume(FragmentActivity activity, boolean isActivityPaused);

    void onPause();
}
