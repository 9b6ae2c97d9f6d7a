/*
 * Callback that receives each updated registration token string;
 * ICloudMessaging.registerTokenListener accepts one.
 */
package com.selvotro.interfaces;

public interface IRegistrationTokenListener {
    void onTokenUpdate(String registrationToken);
}
