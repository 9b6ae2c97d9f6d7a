/*
 * Lets code hand a Runnable to the activity to run on its render thread rather than on the
 * caller's thread.
 */
package com.selvotro.interfaces;

public interface IActivityWithRenderThread {
    void runOnRenderThread(Runnable runnable);
}
