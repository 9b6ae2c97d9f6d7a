// Stand-in for the Fyber SDK (not served): only the members this project calls.
package com.fyber;

import android.app.Activity;

public final class Fyber {
    private static Settings settings;

    private final String appId;
    private String userId;

    private Fyber(String appId) {
        this.appId = appId;
    }

    public static Fyber with(String appId, Activity activity) {
        return new Fyber(appId);
    }

    /**
     * The token is ignored in this stub; the Fyber SDK keeps it for its requests.
     */
    public Fyber withSecurityToken(String securityToken) {
        return this;
    }

    public Fyber withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public Settings start() {
        settings = new Settings(appId, userId);
        return settings;
    }

    /** The started SDK's settings; null until start(). */
    public static Settings getSettings() {
        return settings;
    }

    public static final class Settings {
        private final String appId;
        private String userId;

        Settings(String appId, String userId) {
            this.appId = appId;
            this.userId = userId;
        }

        public String getAppId() { return appId; }
        public String getUserId() { return userId; }

        public Settings updateUserId(String userId) {
            this.userId = userId;
            return this;
        }
    }
}
