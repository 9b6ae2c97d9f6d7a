/*
 * Keeps the two persisted sign-in flags in a preference store named GoogleApiPrefs, through the
 * base class's getPreference and setPreference. userLoggedOut defaults to true and
 * userLoginCanceled to false, so a fresh install counts as logged out but not canceled, and the
 * first signIn goes interactive.
 */
package com.selvotro.google;

import android.content.Context;

import com.selvotro.interfaces.IActivityPreferences;

class GoogleApiPreferences extends IActivityPreferences
{
    private static final String PREFS_FILE_NAME = "GoogleApiPrefs";

    GoogleApiPreferences(Context context)
    {
        super(context, PREFS_FILE_NAME);
    }

    boolean getUserLoggedOut()
    {
        return getPreference("userLoggedOut", true);
    }

    void setUserLoggedOut(boolean newValue)
    {
        setPreference("userLoggedOut", newValue);
    }

    void setUserLoginCanceled(boolean newValue)
    {
        setPreference("userLoginCanceled", newValue);
    }

    boolean getUserLoginCanceled()
    {
        return getPreference("userLoginCanceled", false);
    }
}
