// Stand-in for the Appodeal SDK (not served): what the game tells of its player.
package com.appodeal.ads;

public class UserSettings {
    private String userId;

    public UserSettings setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }
}
