// Stand-in for the Fyber SDK (not served): the player's consent.
package com.fyber.user;

import android.content.Context;

public final class User {
    /**
     * Consent is not stored in this stub, unlike the SDK.
     */
    public static void setGdprConsent(boolean consent, Context context) {
    }

    private User() {}
}
