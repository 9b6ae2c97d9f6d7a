package com.selvotro.warspear.crashlytics;

import android.content.Context;

import com.selvotro.interfaces.IActivityPreferences;

/**
 * Persistent preferences for keeping the Crashlytics state between application runs.
 */

class CrashlyticsPreferences extends IActivityPreferences {
    private static final String PREFS_FILENAME = "CrashlyticsPrefs";
    private static final String PREF_NAME = "CrashlyticsEnabled";


    /**
     * Values live in their own preferences file, separate from other settings.
     */
    CrashlyticsPreferences(Context context) {
        super(context, PREFS_FILENAME);
    }

    /**
     * Method to request current value of setting.
     *
     * @return true if enabled false otherwise
     */
    boolean isEnabled() {
        // A missing stored value reads as false, so collection stays off until setValue(true) has
        // been written once.
        return getPreference(PREF_NAME, false);
    }

    /**
     * Writes state of corresponding value
     *
     * @param isEnabled new value
     */
    void setValue(boolean isEnabled) {
        setPreference(PREF_NAME, isEnabled);
    }
}
