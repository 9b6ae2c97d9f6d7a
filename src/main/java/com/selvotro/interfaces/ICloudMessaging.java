/*
 * Declares cloud messaging setup against an activity, teardown with a context, token flushing and
 * registration of a listener that receives token updates.
 */
package com.selvotro.interfaces;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

public interface ICloudMessaging {
    void init(FragmentActivity parent);

    void flushToken();

    void destroy(Context context);

    void registerTokenListener(IRegistrationTokenListener registrationTokenListener);
}
