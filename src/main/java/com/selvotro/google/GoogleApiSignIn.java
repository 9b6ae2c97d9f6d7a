/*
 * Signs the user in to Google through a GoogleApiClient that requests a Drive app-data scope and a
 * server auth code, and reports each outcome to the registered SignInListener objects. connect()
 * and requestAccessToken() claim a sign-in cycle through mInProgress and connect the client;
 * onConnected then runs a silent sign-in, whose result reaches onSignInResultsReceived, which
 * stores the auth code, disconnects and notifies listeners. When the silent attempt returns status
 * code 4, an interactive sign-in is started from the render thread, and the host activity must
 * forward its results to handleActivityResult to finish the cycle. Each one-element array is both
 * a mutable flag and the lock that guards it.
 */
package com.selvotro.google;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.selvotro.interfaces.IActivityWithRenderThread;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

// calling requestAccessToken() will ensure onAccessTokenReceived() is called even if connected
// calling connect() will connect and sign in without calling onAccessTokenReceived()
class GoogleApiSignIn implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "GoogleApiSignIn";
    /**
     * Request code for both the resolution activity in onConnectionFailed and the interactive
     * sign-in intent, so handleActivityResult handles both results the same way.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Time limit for blockingConnect in tryBlockingSignIn.
     */
    private static final int CONNECT_TIMEOUT_SEC = 5;

    private final FragmentActivity mActivity;
    private GoogleApiClient mClient = null;
    private final IActivityWithRenderThread mCallbackInterface;
    private final GoogleApiPreferences mPreferences;

    /**
     * Set by connect() when it claims a cycle, and reset when a sign-in result arrives or
     * cleanup() runs; while it is set, further connect() calls do nothing.
     */
    private final boolean[] mInProgress = { false };
    /**
     * Holds the server auth code from the last successful sign-in; it is set to null when sign-in
     * is reported as required.
     */
    private final String[] mAccessToken  = { null };
    /**
     * Set by requestAccessToken() and read-and-cleared on a successful sign-in, which decides
     * whether onAccessTokenReceived is fired.
     */
    private final boolean[] mAccessTokenRequested  = { false };
    /**
     * Stops a second resolution from starting while one is on screen; only handleActivityResult
     * clears it, for RC_SIGN_IN.
     */
    private boolean mIsResolvingConnectionFailure = false;

    interface SignInListener {
        void onSignInSuccess();
        void onSignInCancelled();
        void onSignInFailure();
        void onSignInRequired(); // silent sign-in failed
        void onAccessTokenReceived(); // new access token received from the server
    }
    /**
     * addListener skips duplicates, and every notification loop walks this list without a lock.
     */
    private ArrayList<SignInListener> mListeners = new ArrayList<SignInListener>();

    GoogleApiSignIn(@NonNull FragmentActivity activity,
                    @NonNull IActivityWithRenderThread callbackInterface,
                    @NonNull GoogleApiPreferences preferences ) {
        mActivity = activity;
        mCallbackInterface = callbackInterface;
        mPreferences = preferences;

        // The id passed to requestServerAuthCode, so a successful account carries an auth code for
        // that server.
        String serverClientId = mActivity.getString(com.selvotro.google.apihelper.R.string.google_server_client_id);

        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                .requestServerAuthCode(serverClientId)
                .build();

        GoogleApiClient.ConnectionCallbacks gApiClientCallbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                // Silent sign-in runs only if a cycle is still marked in progress.
                trySilentSingIn();
            }

            @Override
            public void onConnectionSuspended(int i) {
                disconnect();
            }
        };

        mClient = new GoogleApiClient.Builder(mActivity)
                .addConnectionCallbacks(gApiClientCallbacks)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
                .build();
    }

    /**
     * Claims the in-progress flag under its lock and then connects only if the client is idle; a
     * second call before the result arrives sees the flag set and returns.
     */
    void connect() {
        boolean doConnect = false;
        synchronized (mInProgress) {
            if (!mInProgress[0]) {
                mInProgress[0] = true;
                doConnect = true;
            }
        }
        if (doConnect) {
            if (mClient != null && !mClient.isConnected() && !mClient.isConnecting()) {
                mClient.connect();
                // Clears the logged-out preference, so later getAccessToken and requestAccessToken
                // calls are allowed to connect again.
                mPreferences.setUserLoggedOut(false);
            }
        }
    }

    /**
     * Does nothing while the user is marked logged out; otherwise the request flag makes the next
     * successful sign-in fire onAccessTokenReceived.
     */
    void requestAccessToken() {
        if (!mPreferences.getUserLoggedOut()) {
            synchronized (mAccessTokenRequested) {
                mAccessTokenRequested[0] = true;
            }
            connect();
        }
    }

    void disconnect() {
        if (mClient != null && mClient.isConnected()) {
            mClient.disconnect();
        }
    }

    /**
     * Resets both flags so a later connect() can start a new cycle and a stale token request does
     * not fire on it.
     */
    private void cleanup() {
        synchronized (mAccessTokenRequested) {
            mAccessTokenRequested[0] = false;
        }
        synchronized (mInProgress) {
            mInProgress[0] = false;
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // With no resolution this is a final failure; otherwise the resolution activity is started
        // and its result comes back through handleActivityResult with RC_SIGN_IN.
        if (!connectionResult.hasResolution()) {
            Log.e(TAG, "Connection failed: " + connectionResult.getErrorMessage());
            disconnect();
            cleanup();
            for (SignInListener listener : mListeners)
                listener.onSignInFailure();
        }
        else {
            // Further failures reported while a resolution is showing are ignored.
            if (!mIsResolvingConnectionFailure) {
                mIsResolvingConnectionFailure = true;
                try {
                    connectionResult.startResolutionForResult(mActivity, RC_SIGN_IN);
                } catch (IntentSender.SendIntentException e) {
                    Log.e(TAG, "Exception while starting resolution activity", e);
                    disconnect();
                    cleanup();
                    for (SignInListener listener : mListeners)
                        listener.onSignInFailure();
                }
            }
        }
    }

    void addListener(@NonNull SignInListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    /**
     * Returns the cached auth code, which may be null, and unless the user is logged out also
     * starts a connection, so a fresh code is ready for later calls.
     */
    String getAccessToken() {
        String ret;
        synchronized (mAccessToken) {
            ret = mAccessToken[0];
        }
        if (!mPreferences.getUserLoggedOut())
            connect();
        return ret;
    }

    /**
     * Reads the in-progress flag under its lock; a result that is already available is handled at
     * once, and otherwise it arrives through the callback, with both going to
     * onSignInResultsReceived.
     */
    private void trySilentSingIn() {
        boolean doSilentSignIn = false;
        synchronized (mInProgress) {
            doSilentSignIn = mInProgress[0];
        }
        if (doSilentSignIn) {
            OptionalPendingResult<GoogleSignInResult> pendingResult = Auth.GoogleSignInApi.silentSignIn(mClient);
            if (pendingResult.isDone()) {
                GoogleSignInResult results = pendingResult.get();
                onSignInResultsReceived(results);
            } else {
                pendingResult.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                    @Override
                    public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                        onSignInResultsReceived(googleSignInResult);
                    }
                });
            }
        }
    }

    // request sign-in from user
    private void tryBlockingSignIn() {
        // blockingConnect may not run on the main thread, so the connect and the launch of the
        // sign-in intent are posted to the render thread.
        mCallbackInterface.runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                // FIXME: blocking call from java render thread...

                ConnectionResult result = mClient.blockingConnect(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS);
                // On success the sign-in intent is started with RC_SIGN_IN; on failure the result
                // takes the same path as an asynchronous connection failure.
                if (result.isSuccess()) {
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mClient);
                    mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
                } else {
                    onConnectionFailed(result);
                }
            }
        });
    }

    /**
     * Returns true only for RC_SIGN_IN, so the caller can pass other request codes on; OK parses
     * the sign-in result, cancel notifies onSignInCancelled, and any other code notifies
     * onSignInFailure.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean ret = false;
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK) {
                onSignInResultsReceived(data);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                disconnect();
                cleanup();
                for (SignInListener listener : mListeners)
                    listener.onSignInCancelled();
            } else {
                Log.d(TAG, "handleActivityResult: " + resultCode);
                disconnect();
                cleanup();
                for (SignInListener listener : mListeners)
                    listener.onSignInFailure();
            }
            mIsResolvingConnectionFailure = false;
            ret = true;
        }
        return ret;
    }

    private void onSignInResultsReceived(Intent data) {
        GoogleSignInResult results = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        onSignInResultsReceived(results);
    }

    /**
     * Clears the in-progress flag and disconnects first, so the next connect() opens a new
     * connection and runs a new silent sign-in.
     */
    private void onSignInResultsReceived(GoogleSignInResult results) {
        synchronized (mInProgress) {
            mInProgress[0] = false;
        }

        disconnect();
        if (results != null) {
            if (results.isSuccess()) {
                GoogleSignInAccount acct = results.getSignInAccount();
                // With a null account, no listener is notified and the token request flag stays
                // set.
                if (acct != null) {
                    synchronized (mAccessToken) {
                        mAccessToken[0] = acct.getServerAuthCode();
                    }
                    for (SignInListener listener : mListeners)
                        listener.onSignInSuccess();
                    boolean doOnAccessTokenReceived;
                    // The read and the clear happen under one lock, so only one success consumes a
                    // pending request.
                    synchronized (mAccessTokenRequested) {
                        doOnAccessTokenReceived = mAccessTokenRequested[0];
                        mAccessTokenRequested[0] = false;
                    }
                    if (doOnAccessTokenReceived) {
                        for (SignInListener listener : mListeners)
                            listener.onAccessTokenReceived();
                    }
                }
            } else if (results.getStatus().getStatusCode() == 4) { // Sign in is required, request it from the user
                // The cached code is cleared before listeners hear that sign-in is required; then
                // the interactive flow starts.
                synchronized (mAccessToken) {
                    mAccessToken[0] = null;
                }
                for (SignInListener listener : mListeners)
                    listener.onSignInRequired();
                tryBlockingSignIn();
            } else {
                // Any other status ends the cycle as a failure.
                cleanup();
                for (SignInListener listener : mListeners)
                    listener.onSignInFailure();
            }
        }
        else if (mIsResolvingConnectionFailure) {
            // A null result while a resolution is in progress starts a new connection attempt.
            connect();
        }
    }

}
