package com.selvotro.interfaces;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

public interface IGoogleApiHelper {

    void init(FragmentActivity parent);
    boolean isAvailable();

    /**
     * Returned as Object, so callers cast to the client type before use.
     */
    Object getGoogleApiClient();
    IActivityPreferences getPreferences();

    void addListener(Listener listener);
    void onStart();
    void onStop();

    String getAccessToken();
    void requestValidAccessToken();

    /**
     * showSettingsWhenNoAccount chooses what happens when the device has no account.
     */
    void signIn(boolean showSettingsWhenNoAccount);
    boolean isSignedIn();

    /**
     * The boolean tells the activity whether the sign-in result was handled here.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    interface Listener {
        // Called when we are connected to the API and ready for queries.
        void onGoogleApiConnected();

        // Called when we are temporarily disconnected from the API.
        void onGoogleApiDisconnected();

        // Called when sign-in succeeded.
        void onSignInSuccess();

        // Called when sign-in failed.
        void onSignInFailure();

        //Called when we try to login with error
        void onSignInRequired();
        
        /**
         * Kept apart from onSignInFailure, so a user cancel is handled differently from an error.
         */
        void onSignInCancelled();
    }
}
