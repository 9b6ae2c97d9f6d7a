/*
 * Keeps one process-wide timestamp and one flag, both volatile, so input threads can write them
 * while the render thread polls needToSleep without taking a lock.
 */
package com.selvotro.mobiledragon.input;

import android.os.SystemClock;

/**
 * Idle throttle for the render loop. Input and the activity's create and destroy call update();
 * once nothing has called it for IDLE_TIMEOUT ms, needToSleep() asks the renderer to slow down.
 * It is disabled while the screen is kept on.
 */
public final class EventTimer
{
    /**
     * One minute in milliseconds on the elapsedRealtime clock, which keeps counting through deep
     * sleep.
     */
    private static final long IDLE_TIMEOUT = 60000;

    private static volatile long lastEventTime = SystemClock.elapsedRealtime();
    private static volatile boolean enabled = true;

    public static void update()
    {
        lastEventTime = SystemClock.elapsedRealtime();
    }

    public static void enable()
    {
        // The timestamp is refreshed before enabling, so a long disabled spell doesn't make the
        // very next poll report idle.
        update();
        enabled = true;
    }

    public static void disable()
    {
        enabled = false;
    }

    public static boolean needToSleep()
    {
        // The comparison is strict: exactly 60000 ms after the last event it still returns false.
        return enabled && SystemClock.elapsedRealtime() - lastEventTime > IDLE_TIMEOUT;
    }

    private EventTimer() {}
}
