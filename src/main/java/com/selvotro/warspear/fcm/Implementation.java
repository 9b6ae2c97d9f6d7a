/*
 * Bridges Firebase Cloud Messaging registration tokens to native code. init registers a token
 * listener with RegistrationToken and starts a fetch. Each token the listener receives is kept in
 * mToken, and flushToken posts it to the activity's render thread, where TokenReceivedEvent passes
 * it to the native method.
 */
package com.selvotro.warspear.fcm;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.selvotro.interfaces.IActivityWithRenderThread;
import com.selvotro.interfaces.ICloudMessaging;
import com.selvotro.interfaces.IRegistrationTokenListener;
import com.selvotro.utils.LogEx;

public class Implementation implements ICloudMessaging {

    private static final String TAG = "fcm.Implementation";

    private boolean mIsInitialized = false;
    private IActivityWithRenderThread mCallbackInterface;
    private String mToken;
    // RegistrationToken holds its listeners weakly: this reference keeps the listener alive.
    private IRegistrationTokenListener mTokenListener;



    private boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Initializes cloud messaging
     * @param activity - Parent Activity
     */
    @Override
    public void init(FragmentActivity activity) {
        // Later calls return here, so init registers its listener at most once and keeps the first
        // activity.
        if (isInitialized()) {
            return;
        }

        LogEx.d(TAG, "init()");

        // The activity must implement IActivityWithRenderThread, or this cast throws
        // ClassCastException.
        mCallbackInterface = (IActivityWithRenderThread)activity;
        mIsInitialized = true;

        registerTokenListener(mTokenListener = new IRegistrationTokenListener() {
            @Override
            public void onTokenUpdate(String token) {
                LogEx.d(TAG, "onTokenUpdate()");
                mToken = token;
                flushToken();
            }
        });

        RegistrationToken.updateToken();
    }

    @Override
    public void destroy(Context context) {
    }

    @Override
    public void registerTokenListener(IRegistrationTokenListener listener) {
        RegistrationToken.registerListener(listener);
    }

    private class TokenReceivedEvent implements Runnable {
        /**
         * Captures the token at posting time, so a later change of the outer mToken does not alter
         * what this event delivers.
         */
        private final String mToken;

        TokenReceivedEvent(String token) {
            mToken = token;
        }

        @Override
        public void run() {
            NativeOnCloudMessagingTokenReceived(mToken);
        }
    }

    @Override
    public void flushToken() {
        // Before the first token arrives nothing is posted; the listener calls flushToken again
        // once a token does arrive.
        if (mToken == null) {
            return;
        }

        LogEx.d(TAG, "flushToken() -> Token: %s", mToken);

        mCallbackInterface.runOnRenderThread(new TokenReceivedEvent(mToken));
    }

    private static native void NativeOnCloudMessagingTokenReceived(String token);
}
