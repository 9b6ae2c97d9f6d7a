/*
 * Drives Google sign-in through the Credential Manager API and reports the resulting connection
 * state to native code on the render thread. init must run first so that the activity, the
 * preferences and the manager are bound; onStart then unpauses and calls signIn. signIn tries
 * silently when the preferences say the user was signed in before, and interactively otherwise.
 * Both paths end either in handleSignIn, which stores the ID token and tells listeners of success,
 * or in signInFailed. Persisted flags decide whether automatic attempts are allowed, while
 * in-memory flags track pause, progress and the current session.
 */
package com.selvotro.google;

import android.content.Intent;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.fragment.app.FragmentActivity;

import com.selvotro.google.apihelper.R;
import com.selvotro.interfaces.IActivityPreferences;
import com.selvotro.interfaces.IActivityWithRenderThread;
import com.selvotro.interfaces.IGoogleApiHelper;
import com.selvotro.utils.ErrorReporter;
import com.selvotro.utils.LogEx;
import com.selvotro.utils.ToastMessage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.ArrayList;
import java.util.UUID;

public class GoogleApiHelper implements IGoogleApiHelper
{
    /**
     * Results carrying this request code are consumed in onActivityResult without any further
     * action.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final String TAG = "GoogleApiHelper";

    /**
     * Set by createGoogleSignInClient and null until init runs, so every sign-in and sign-out path
     * needs init first.
     */
    private CredentialManager mCredentialManager;
    private FragmentActivity mActivity = null;
    /**
     * Holds the activity itself after a cast, so init throws ClassCastException when the activity
     * doesn't implement IActivityWithRenderThread.
     */
    private IActivityWithRenderThread mCallbackInterface = null;
    private GoogleApiPreferences mPreferences = null;
    private final ArrayList<Listener> mListeners = new ArrayList<Listener>();

    /**
     * One-element arrays serve both as mutable holders and as monitors for the synchronized
     * blocks. Paused starts out true, so connect events that run before onStart are dropped.
     */
    private final boolean[] mIsPaused = {true};
    private final boolean[] mInProgress = {false};
    private final String[] mAccessToken = {null};
    private boolean mForceUpdateAccessToken = false;
    /**
     * Index 0 belongs to the interactive path and index 1 to the silent path; each path shows at
     * most one error toast for the lifetime of this object.
     */
    private final boolean[] mErrorToastShowed = {false, false};
    /**
     * Signed-in flag for the current session only, unlike the persisted userLoggedOut preference
     * that wasSignedIn reads.
     */
    private final boolean[] mUserLoggedInCurrent = {false};

    @Override
    public void init(FragmentActivity activity)
    {
        mActivity = activity;
        mCallbackInterface = (IActivityWithRenderThread) activity;

        mPreferences = new GoogleApiPreferences(activity.getApplicationContext());

        createGoogleSignInClient(false);
    }

    private void createGoogleSignInClient(boolean forceUpdateAccessToken)
    {
        mForceUpdateAccessToken = forceUpdateAccessToken;
        mCredentialManager = CredentialManager.create(mActivity);
    }

    @Override
    public void addListener(Listener listener)
    {
        mListeners.add(listener);
    }

    @Override
    public IActivityPreferences getPreferences()
    {
        return mPreferences;
    }

    @Override
    public String getAccessToken()
    {
        synchronized (mAccessToken)
        {
            return mAccessToken[0];
        }
    }

    @Override
    public void requestValidAccessToken()
    {
        // Uses the non-interactive path, so it does nothing while signed in or after a cancel was
        // persisted; it returns before any token arrives, and the token is read later through
        // getAccessToken.
        signIn(false);
    }

    @Override
    public Object getGoogleApiClient()
    {
        // No GoogleApiClient is used.
        return null;
    }

    @Override
    public boolean isSignedIn()
    {
        return mUserLoggedInCurrent[0];
    }

    /**
     * userLoggedOut defaults to true, so on a first run this returns false and signIn takes the
     * interactive path.
     */
    public boolean wasSignedIn()
    {
        return !mPreferences.getUserLoggedOut();
    }

    @Override
    public boolean isAvailable()
    {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mActivity.getApplicationContext()) == ConnectionResult.SUCCESS;
    }

    @Override
    public void onStart()
    {
        synchronized (mIsPaused)
        {
            mIsPaused[0] = false;
        }

        // This is an automatic attempt: it is skipped when a cancel was persisted, when an attempt
        // is already running or when the session is already signed in.
        signIn(false);
    }

    @Override
    public void onStop()
    {
        synchronized (mIsPaused)
        {
            mIsPaused[0] = true;
        }

        // The pause flag is set before posting, and the event drops only connects while paused, so
        // this disconnect still reaches native code.
        notifyConnectionStateChanged(false);
    }

    @Override
    public boolean onActivityResult(int i_requestCode, int i_resultCode, Intent i_data)
    {
        // Any other request code that comes back with result 10001 signs out.
        if (i_requestCode == RC_SIGN_IN)
        {
            return true;
        }
        else if (i_resultCode == 10001)
        {
            // Sign-out result code.
            signOut();

            return true;
        }

        return false;
    }

    private void trySignInInteractive()
    {
        // The client id is read from a string resource on every attempt.
        final String googleOAuthWebClientId = mActivity.getString(R.string.google_server_client_id);

        // The Sign in with Google option shows the account picker, unlike the silent path, which
        // filters by accounts already authorized.
        GetSignInWithGoogleOption signInWithGoogleOption =
                new GetSignInWithGoogleOption.Builder(googleOAuthWebClientId)
                        .build();

        GetCredentialRequest request =
                new GetCredentialRequest.Builder()
                        .addCredentialOption(signInWithGoogleOption).build();

        // If this signal is cancelled, credential state is cleared and the canceled flag is
        // persisted, so later signIn(false) calls stop until an interactive request resets the
        // flag.
        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener()
        {
            public void onCancel()
            {
                // User canceled sign in screen
                signOut(); // may be wrap this with a dialog
                mPreferences.setUserLoginCanceled(true);
            }
        });

        // Using Runnable::run as the executor runs each callback directly on the thread that
        // delivers it, without switching to the UI thread.
        mCredentialManager.getCredentialAsync(
                mActivity,
                request,
                cancellationSignal,
                Runnable::run,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(@NonNull GetCredentialResponse credentialResponse) {
                        handleSignIn(credentialResponse);
                    }

                    @Override
                    public void onError(@NonNull GetCredentialException e) {
                        // Only once.
                        if (!mErrorToastShowed[0])
                        {
                            mErrorToastShowed[0] = true;

                            showErrorToast(e.getMessage());
                        }

                        // signInFailed releases the in-progress guard and persists userLoggedOut,
                        // so the next attempt goes interactive; the canceled flag set next blocks
                        // the automatic attempts.
                        signInFailed();

                        // Not need try to signIn automatically.
                        mPreferences.setUserLoginCanceled(true);
                    }
                }
        );
    }

    private void trySignInSilently()
    {
        final String googleOAuthWebClientId = mActivity.getString(R.string.google_server_client_id);

        // Enable automatic account picker for authorized accounts that have previously been used for sign-in.
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(true)
                .setServerClientId(googleOAuthWebClientId)
                .setAutoSelectEnabled(true)
                // A fresh nonce for each request, so that an ID token is bound to it.
                .setNonce(UUID.randomUUID().toString())
                .build();

        GetCredentialRequest request =
                new GetCredentialRequest.Builder()
                        .addCredentialOption(googleIdOption)
                        .build();

        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener()
        {
            public void onCancel()
            {
                // User canceled sign in screen
                signOut(); // may be wrap this with a dialog
                mPreferences.setUserLoginCanceled(true);
            }
        });

        // Same executor and callbacks as the interactive path, except that the toast flag used
        // here is index 1.
        mCredentialManager.getCredentialAsync(
                mActivity,
                request,
                cancellationSignal,
                Runnable::run,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(@NonNull GetCredentialResponse credentialResponse)
                    {
                        handleSignIn(credentialResponse);
                    }

                    @Override
                    public void onError(@NonNull GetCredentialException e)
                    {
                        // Only once.
                        if (!mErrorToastShowed[1])
                        {
                            mErrorToastShowed[1] = true;

                            showErrorToast(e.getMessage());
                        }

                        // A silent failure persists both flags, so the next automatic signIn
                        // returns early and only signIn(true) tries again, this time
                        // interactively.
                        signInFailed();

                        // Not need try to signIn automatically.
                        mPreferences.setUserLoginCanceled(true);
                    }
                }
        );
    }

    private void showErrorToast(String error) {
        // Errors without a message show no toast.
        if (error == null) {
            return;
        }
        new ToastMessage(mActivity, error, false);
    }

    @Override
    public void signIn(boolean userInteraction)
    {
        // Order matters: an active session is checked first, then the persisted cancel flag, then
        // the in-progress guard, so a user request clears the cancel flag even while an attempt is
        // already running.
        if (isSignedIn())
            return;

        // Do nothing if the user interaction is set
        // to false and the user manually canceled.
        if (mPreferences.getUserLoginCanceled())
        {
            // An explicit user request resets the flag, so a cancel only ever blocks automatic
            // calls such as the ones from onStart and requestValidAccessToken.
            if (userInteraction)
            {
                mPreferences.setUserLoginCanceled(false);
            }
            else return;
        }

        if (isSignInStarted())
            return;

        // The guard stays set until signInFailed or signOut clears it; handleSignIn leaves it set,
        // and isSignedIn then makes signIn return before it reaches this guard.
        setSignInStarted(true);

        // Example: on a fresh install userLoggedOut defaults to true, so the picker is shown;
        // after one success it is stored as false, so the next launch tries silently.
        if (wasSignedIn())
        {
            trySignInSilently();
        }
        else
        {
            trySignInInteractive();
        }
    }

    /**
     * Only a CustomCredential of the Google ID token type is processed; any other credential
     * returns with no callbacks and no change of state.
     */
    public void handleSignIn(GetCredentialResponse result)
    {
        Credential credential = result.getCredential();
        if (credential instanceof CustomCredential) {
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                // Use googleIdTokenCredential and extract the ID to validate and
                // authenticate on your server.
                GoogleIdTokenCredential googleIdTokenCredential =
                        GoogleIdTokenCredential.createFrom(credential.getData());

                String accessToken = googleIdTokenCredential.getIdToken();
                // An empty token is only reported; it is still stored, and the session still
                // counts as signed in.
                if (accessToken.isEmpty())
                {
                    ErrorReporter.report(new Throwable("Invalid Google Access Token received."));
                }

                synchronized (mAccessToken)
                {
                    mAccessToken[0] = accessToken;
                }

                // Storing userLoggedOut as false sends future attempts through the silent path.
                mPreferences.setUserLoggedOut(false);
                mUserLoggedInCurrent[0] = true;

                notifyConnectionStateChanged(true);

                for (Listener listener : mListeners)
                {
                    listener.onSignInSuccess();
                }
            }
        }
    }

    /**
     * Shared failure tail for both paths: the in-progress guard is released and the stored state
     * flips to logged out before native code and listeners are told.
     */
    private void signInFailed()
    {
        setSignInStarted(false);

        mPreferences.setUserLoggedOut(true);
        mUserLoggedInCurrent[0] = false;

        notifyConnectionStateChanged(false);

        for (Listener listener : mListeners)
            listener.onSignInFailure();
    }

    private boolean isSignInStarted()
    {
        synchronized (mInProgress)
        {
            return mInProgress[0];
        }
    }

    private void setSignInStarted(boolean value)
    {
        synchronized (mInProgress)
        {
            mInProgress[0] = value;
        }
    }

    private void signOut()
    {
        // The guard is released at once, before the asynchronous clear completes, while the
        // session and the preference change only if the clear succeeds.
        setSignInStarted(false);

        // With a null cancellation signal, this clear can't be cancelled.
        mCredentialManager.clearCredentialStateAsync(
                new ClearCredentialStateRequest(),
                null,
                Runnable::run,
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    @Override
                    public void onResult(@NonNull Void result)
                    {
                        mPreferences.setUserLoggedOut(true);
                        mUserLoggedInCurrent[0] = false;

                        notifyConnectionStateChanged(false);

                        // Listeners get onSignInCancelled here, whereas signInFailed sends
                        // onSignInFailure.
                        for (Listener listener : mListeners)
                            listener.onSignInCancelled();
                    }

                    @Override
                    public void onError(@NonNull ClearCredentialException e)
                    {
                        // A failed clear is only logged, so the session and the stored flags stay
                        // as they were.
                        LogEx.e(TAG, "%s", e.getMessage());
                    }
                }
        );
    }

    /**
     * The event is always posted to the render thread. The pause check runs when the event
     * executes, not when it is posted, so a connect queued before onStop that runs afterwards is
     * dropped.
     */
    private void notifyConnectionStateChanged(boolean isConnected)
    {
        mCallbackInterface.runOnRenderThread(new NativeGoogleApiConnectionChangedEvent(isConnected));
    }

    public static native void NativeOnGoogleApiConnectionChanged(boolean isConnected);

    /**
     * The class is non-static so that run can reach the outer mIsPaused; each event carries the
     * single state value it was created with.
     */
    private class NativeGoogleApiConnectionChangedEvent implements Runnable
    {
        private boolean mIsConnected;

        NativeGoogleApiConnectionChangedEvent(boolean isConnected)
        {
            mIsConnected = isConnected;
        }

        public void run()
        {
            // While paused only a disconnect is told, such as the one that onStop sends.
            synchronized (mIsPaused)
            {
                if (mIsPaused[0] && mIsConnected)
                    return;
            }

            NativeOnGoogleApiConnectionChanged(mIsConnected);
        }
    }
}
