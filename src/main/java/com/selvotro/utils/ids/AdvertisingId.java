/*
 * Fetches the advertising ID from AdvertisingIdClient once per process on a low-priority daemon
 * thread and lets callers wait a bounded time for it. All instances share static state: the first
 * constructor call moves it from IDLE to WORK and starts the lookup, and later calls do nothing.
 * The thread stores the ID, keeping the empty string on failure, sets READY and wakes any waiters.
 */
package com.selvotro.utils.ids;

import android.content.Context;

import com.selvotro.utils.LogEx;
import com.selvotro.utils.config.ThreadConfig;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public final class AdvertisingId {

    public static final long DEFAULT_WAIT_TIMEOUT_MSEC = 200;

    private enum State {
        IDLE,
        WORK,
        READY,
    }
    private final static String TAG = "AdvertisingId";

    private static String value = "";
    /**
     * One-element array that serves as the monitor for both state and value.
     */
    private static final State[] state = new State[] { State.IDLE };

    public AdvertisingId(final Context context) {
        synchronized (AdvertisingId.state) {
            if (AdvertisingId.state[0] != State.IDLE) {
                return;
            }
            AdvertisingId.state[0] = State.WORK;
        }
        Thread getAdvertisingIdThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                try {
                    id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (Exception e) {
                    LogEx.w(TAG, e, "");
                }
                synchronized (AdvertisingId.state) {
                    if (id != null) {
                        AdvertisingId.value = id;
                    }
                    AdvertisingId.state[0] = State.READY;
                    AdvertisingId.state.notifyAll();
                }
            }
        });
        ThreadConfig.lowPriority(getAdvertisingIdThread);
        getAdvertisingIdThread.start();
    }

    /**
     * Returns "" when the lookup failed or did not finish within the timeout; a timeout of zero or
     * less returns at once without waiting.
     */
    public String getValue(final long timeoutMilliseconds) {
        synchronized (AdvertisingId.state) {
            if (AdvertisingId.state[0] == State.READY) {
                return AdvertisingId.value;
            }
            if (timeoutMilliseconds > 0) {
                try {
                    AdvertisingId.state.wait(timeoutMilliseconds);
                } catch (InterruptedException e) {
                    LogEx.w(TAG, e, "");
                }
            }
            return AdvertisingId.value;
        }
    }
}
