/*
 * Wraps a runnable with a weakly held owner, so a queued task goes inert once its owner is garbage
 * collected. run() does the work only while the owner exists and returns whether the caller should
 * queue the task again.
 */
package com.selvotro.utils.worker;

import com.selvotro.utils.LogEx;

import java.lang.ref.WeakReference;

public final class RunnableTask
{
    private static final String TAG = "wrk.RunnableTask";

    // task owner holds weak reference to prevent runnable task holds strong link to owner object
    private final WeakReference<Object> mOwnerRef;
    private final Runnable mRunnable;
    private final boolean mIsContinuous;


    RunnableTask(final Object owner, final Runnable runnable, final boolean isContinuous)
    {
        mOwnerRef = new WeakReference<>(owner);
        mRunnable = runnable;
        mIsContinuous = isContinuous;

        // debug
        LogEx.d(TAG, (isContinuous ? "Continuous" : "Non-continuous") + " task created.");
    }


    public final boolean run()
    {
        if (hasOwner() == false) {
            return false;
        }

        mRunnable.run();

        // True only for a continuous task whose owner survived the run.
        return (mIsContinuous && hasOwner());
    }


    final boolean hasOwner()
    {
        return (mOwnerRef.get() != null);
    }
}
