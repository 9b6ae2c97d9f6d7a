/*
 * Holds the app id, user id and security token that identify a caller, built either directly or
 * from a Builder. The app id and token cannot change after construction, while the user id can be
 * reassigned. toString prints all three, with "N/A" for a missing user id or token.
 */
package com.fyber.offerwall;

import com.fyber.utils.StringUtils;

public class Credentials {
    /**
     * Has empty app and user ids and a null token.
     */
    public static Credentials EMPTY = new Credentials("", "", null);
    public final String appId;
    public String userId;
    public final String securityToken;

    public Credentials (String appId, String userId, String securityToken) {
        this.appId = appId;
        this.userId = userId;
        this.securityToken = securityToken;
    }

    /**
     * The Builder has no setter for the token, so it stays null unless the public field is
     * assigned directly before the Credentials(Builder) constructor reads it.
     */
    public static class Builder {
        public String appId;
        public String userId;
        public String securityToken;

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        /**
         * Only the app id is trimmed; the user id is stored as given.
         */
        public Builder(String appId) {
            this.appId = StringUtils.trim(appId);
        }

        public static String getAppId(Builder builder) {
            return builder.appId;
        }

        public static String getUserId(Builder builder) {
            return builder.userId;
        }

        public static String getSecurityToken(Builder builder) {
            return builder.securityToken;
        }
    }

    public Credentials(Builder builder) {
        this.appId = Builder.getAppId(builder);
        this.userId = Builder.getUserId(builder);
        this.securityToken = Builder.getSecurityToken(builder);
    }


    @Override
    public String toString() {
        // The app id is printed as is, even when null or empty, while a null or empty user id or
        // token prints "N/A".
        return String.format("AppId - %s\nUserId - %s\nSecurityToken - %s", this.appId, StringUtils.notNullNorEmpty(this.userId) ? this.userId : "N/A", StringUtils.notNullNorEmpty(this.securityToken) ? this.securityToken : "N/A");
    }
}
