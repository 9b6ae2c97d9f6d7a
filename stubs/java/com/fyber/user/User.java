// Stand-in for the Fyber SDK (not served): the player's consent.
package com.fyber.user;

import android.content.Context;

public final class User {
    private static Boolean gdprConsent;

    public static void setGdprConsent(boolean consent, Context context) {
        gdprConsent = consent;
    }

    public static Boolean getGdprConsent() {
        return gdprConsent;
    }

    private User() {}
}
