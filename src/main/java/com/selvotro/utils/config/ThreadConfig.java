/*
 * Makes a thread a minimum-priority daemon and returns it for chaining.
 */
package com.selvotro.utils.config;

public final class ThreadConfig {

    public static Thread lowPriority(final Thread thread) {
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setDaemon(true);
        return thread;
    }
}
