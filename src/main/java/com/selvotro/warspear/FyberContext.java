/*
 * Holds the offer-wall SDK state shared across the process. configure returns a single instance
 * held through a weak reference, so a new one is created only after the previous one has been
 * collected. Callers must record user info with updateUserInfo before init, which starts the SDK
 * once on the UI thread. init moves the state from UNKNOWN through INITIALIZING to INITIALIZED,
 * stores the returned settings and notifies the Callback. Later user id or consent changes are
 * pushed to the SDK only after initialization, and every state change is made under the static
 * sync lock.
 */
package com.selvotro.warspear;

import androidx.fragment.app.FragmentActivity;

import com.fyber.Fyber;
import com.fyber.user.User;

import java.lang.ref.WeakReference;

final class FyberContext {
    private FyberContext(String appId, String securityId) {
        this.appId = appId;
        this.securityId = securityId;
    }

    /**
     * Called once SDK initialization has finished, on the UI thread.
     */
    interface Callback {
        void onFyberInitFinished();
    }

    /**
     * Ids passed in a later call are ignored while an earlier instance is still alive.
     */
    static FyberContext configure(String appId, String securityId) {
        synchronized (sync) {
            if (instance.get() == null) {
                instance = new WeakReference<FyberContext>(new FyberContext(appId, securityId));
            }
        }
        return instance.get();
    }

    public FyberContext updateUserInfo(final FragmentActivity activity, final String userId, final boolean gdprConsent) {
        // One-element arrays let the Runnable below read values that were decided inside the lock.
        final boolean[] updateUserId = { false };
        final boolean[] updateGdprConsent = { false };

        synchronized (sync) {
            // A change counts only when a previous value existed and differs; the first call just
            // records the values.
            updateUserId[0] = this.userId != null && !this.userId.equals(userId);
            updateGdprConsent[0] = this.gdprConsent != null && this.gdprConsent != gdprConsent;
            this.userId = userId;
            this.gdprConsent = gdprConsent;

            // Before initialization nothing is sent to the SDK, because init reads the stored
            // values instead.
            if (this.initState != InitState.INITIALIZED || !updateUserId[0] && !updateGdprConsent[0]) {
                return this;
            }
        }

        // The caller's activity: the one init was given may be gone by now.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (updateUserId[0]) {
                    settings.updateUserId(userId);
                }

                if (updateGdprConsent[0]) {
                    User.setGdprConsent(gdprConsent, activity.getApplicationContext());
                }
            }
        });

        return this;
    }

    public FyberContext init(final FragmentActivity activity, final Callback callback) {
        final String[] userId = { "" };
        final boolean[] gdprConsent = { false };
        synchronized (sync) {
            // Init runs at most once. A later call only takes the new activity and returns.
            this.activity = new WeakReference<FragmentActivity>(activity);
            if (this.initState != InitState.UNKNOWN) {
                return this;
            }

            // updateUserInfo must have been called first.
            if (this.userId == null || this.gdprConsent == null) {
                throw new RuntimeException("no user info");
            }

            // Set under the lock so a concurrent call returns early instead of starting the SDK
            // twice.
            this.initState = InitState.INITIALIZING;
            // Values are copied under the lock, and the UI-thread task uses this snapshot.
            userId[0] = this.userId;
            gdprConsent[0] = this.gdprConsent;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Consent is set before the SDK is started.
                User.setGdprConsent(gdprConsent[0], activity.getApplicationContext());
                final Fyber.Settings settings = Fyber.with(appId, activity)
                        .withSecurityToken(securityId)
                        .withUserId(userId[0])
                        .start();

                synchronized (sync) {
                    // Settings are stored under the lock together with the state, so
                    // updateUserInfo sends updates only once they exist.
                    initState = InitState.INITIALIZED;
                    FyberContext.this.settings = settings;
                }

                // Invoked outside the lock.
                callback.onFyberInitFinished();
            };
        });

        return this;
    }

    public boolean isReady() {
        synchronized (sync) {
            return this.initState == InitState.INITIALIZED;
        }
    }

    // throws when activity is gone
    public FragmentActivity getActivity() {
        synchronized (sync) {
            final FragmentActivity activity = this.activity.get();
            if (activity == null) {
                throw new RuntimeException("activity gone");
            }
            return activity;
        }
    }

    private enum InitState { UNKNOWN, INITIALIZING, INITIALIZED }

    private final String appId;
    private final String securityId;

    //synchronized access start
    private static final Object sync = new Object();
    /**
     * Weak, so the singleton lives only while some caller, such as FyberImpl through its field,
     * holds it strongly.
     */
    private static WeakReference<FyberContext> instance = new WeakReference<FyberContext>(null);

    private InitState initState = InitState.UNKNOWN;
    private String userId = null;
    private Boolean gdprConsent = null;
    /**
     * Replaced on every init call, so UI-thread work uses the latest activity.
     */
    private WeakReference<FragmentActivity> activity = null;
    private Fyber.Settings settings = null;
    //synchronized access end
}
