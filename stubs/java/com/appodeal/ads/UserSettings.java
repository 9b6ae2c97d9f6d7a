// Stand-in for the Appodeal SDK (not served): what the game tells of its player.
package com.appodeal.ads;

public class UserSettings {
    /**
     * The id is ignored in this stub, unlike the SDK, which keeps it.
     */
    public UserSettings setUserId(String userId) {
        return this;
    }
}
