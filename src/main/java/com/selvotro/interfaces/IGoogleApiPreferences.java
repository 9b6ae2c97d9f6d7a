/*
 * Declares boolean preferences stored by name, together with the key names for the saves-enabled
 * and user-logged-out flags.
 */
package com.selvotro.interfaces;

public interface IGoogleApiPreferences {

    String PREF_SAVES_ENABLED = "savesEnabled";
    String PREF_USER_LOGGED_OUT = "userLoggedOut";

    // get boolean preference
    boolean    getPreference(String name, boolean defaultValue);

    // set boolean preference
    void       setPreference(String name, boolean value);

}
