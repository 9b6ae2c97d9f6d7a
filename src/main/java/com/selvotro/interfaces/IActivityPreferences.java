/*
 * Stores and reads boolean flags in one named SharedPreferences file, bound to a context and file
 * name at construction; the three key constants name flags for login cancellation, logout and
 * whether saves are enabled.
 */
package com.selvotro.interfaces;

import android.content.Context;
import android.content.SharedPreferences;

public class IActivityPreferences {

    public static final String PREF_USER_LOGIN_CANCELED = "userLoginCanceled";
    public static final String PREF_USER_LOGGED_OUT = "userLoggedOut";
    public static final String PREF_SAVES_ENABLED = "savesEnabled";

    private String mFilename;
    private Context mContext;

    public IActivityPreferences(Context context, String filename) {
        mContext = context;
        mFilename = filename;
    }

    public boolean getPreference(String key, boolean defaultValue) {
        // Mode 0 is Context.MODE_PRIVATE; the file is looked up by name on every call rather than
        // held in a field, so get and set always address the same file.
        SharedPreferences pref = mContext.getSharedPreferences(mFilename, 0);
        return pref.getBoolean(key, defaultValue);
    }

    public void setPreference(String key, boolean value) {
        SharedPreferences pref = mContext.getSharedPreferences(mFilename, 0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        // apply() writes to disk asynchronously and returns nothing, but the in-memory preferences
        // are updated at once, so a following getPreference in the same process sees the new
        // value.
        editor.apply();
    }
}
