package com.selvotro.interfaces;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

public interface IHuaweiApiHelper {
    void init(FragmentActivity parent);
    boolean isAvailable();

    /**
     * Returned as Object, so callers cast to the client type before use.
     */
    Object getHuaweiApiClient();
    IActivityPreferences getPreferences();

    void addListener(Listener listener);
    void onStart();
    void onStop();

    String getAccessToken();
    void requestValidAccessToken();

    /**
     * Unlike the Google helper, signIn takes no flag for the no-account case.
     */
    void signIn();

    boolean isSignedIn();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Unlike the Google listener, there are no connect or disconnect callbacks, only sign-in
     * outcomes.
     */
    interface Listener {

        // Called when sign-in succeeded.
        void onSignInSuccess();

        // Called when sign-in failed.
        void onSignInFailure();

        //Called when we try to login with error
        void onSignInRequired();
        
        void onSignInCancelled();
    }
}
