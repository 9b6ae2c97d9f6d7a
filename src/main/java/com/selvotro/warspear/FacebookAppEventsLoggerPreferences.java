/*
 * Stores the Facebook app-events opt-in as one boolean, default false, under a fixed key and a
 * store name handed to IActivityPreferences.
 */
package com.selvotro.warspear;

import android.content.Context;

import com.selvotro.interfaces.IActivityPreferences;

class FacebookAppEventsLoggerPreferences extends IActivityPreferences {

  private static final String PREFS_FILENAME = "FBAppEvntsLogPrefs";
  private static final String PREF_NAME = "FBAppEvntsLogEnabled";
  
  FacebookAppEventsLoggerPreferences(Context context) {
    super(context, PREFS_FILENAME);
  }

  boolean isEnabled()
  {
    return getPreference(PREF_NAME, false);
  }

  void setValue(boolean new_val)
  {
    setPreference(PREF_NAME, new_val);
  }
}
