/*
 * Declares configuring with an app id and security id, showing for a user with a GDPR consent
 * flag, and a hook for activity results that returns a boolean.
 */
package com.selvotro.interfaces;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

public interface IFyber {
    void configure(String appId, String securityId);
    void show(FragmentActivity activity, String userId, boolean gdprConsent);

    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
