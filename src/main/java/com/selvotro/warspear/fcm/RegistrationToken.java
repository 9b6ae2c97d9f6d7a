/*
 * Fetches the Firebase Cloud Messaging registration token and passes it to every listener still
 * alive. Listeners are kept in a static deque of weak references, so registration alone does not
 * keep one reachable. registerListener first drops cleared entries, then skips a listener already
 * present. updateToken starts an asynchronous fetch whose completion calls each live listener with
 * the new token.
 */
package com.selvotro.warspear.fcm;

import com.selvotro.interfaces.IRegistrationTokenListener;
import com.selvotro.utils.LogEx;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;

public class RegistrationToken {
    private static final String TAG = "fcm.RegistrationToken";


    private static final Deque<WeakReference<IRegistrationTokenListener>> mListeners
            = new ArrayDeque<>();


    private static boolean hasRegisteredListener(IRegistrationTokenListener listener) {
        for (WeakReference<IRegistrationTokenListener> item : mListeners) {
            // Identity, not equals, decides duplicates, so two distinct objects that compare equal
            // are both registered.
            if ((item.get() != null) && (listener == item.get())) {
                return true;
            }
        }

        return false;
    }

    // Drops references to listeners that have been garbage collected
    private static void defragmentListeners() {
        // Rotates the deque once: each entry counted in the starting size is polled from the head
        // and re-offered at the tail only if still alive, so live listeners keep their order and
        // cleared ones fall out.
        for (int i = mListeners.size(); i > 0; i--) {
            WeakReference<IRegistrationTokenListener> item = mListeners.poll();

            if (item.get() != null)
                mListeners.offer(item);
        }
    }

    private static void onTokenUpdate(String token) {
        LogEx.d(TAG, "onTokenUpdate()");

        for (WeakReference<IRegistrationTokenListener> item : mListeners) {
            IRegistrationTokenListener listener = item.get();

            if (listener != null) {
                listener.onTokenUpdate(token);
            }
        }
    }

    /**
     * Fetches token from Firebase Cloud Messaging service
     */
    public static void updateToken() {
        LogEx.d(TAG, "updateToken()");

        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // On failure no listener is called and the fetch is not retried here; when the
                    // task carries no exception, nothing is logged either.
                    if (!task.isSuccessful()) {
                        if (task.getException() != null) {
                            LogEx.e(TAG, "Fetching FCM registration token failed", task.getException());
                        }
                        return;
                    }

                    String newToken = task.getResult();
                    onTokenUpdate(newToken);
                }
            });
    }

    /**
     * Registers new token listener Interface
     * @param listener - Token listener Interface
     */
    public static void registerListener(IRegistrationTokenListener listener) {
        defragmentListeners();

        if (hasRegisteredListener(listener)) {
            return;
        }

        mListeners.offer(new WeakReference<>(listener));

        LogEx.d(TAG, "registerListener() -> Total listeners: %d", mListeners.size());
    }
}
