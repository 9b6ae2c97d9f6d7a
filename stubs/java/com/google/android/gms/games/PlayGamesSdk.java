// Stand-in for Play Games v2 (not served): only the members this project calls.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    /**
     * Does nothing in this stub, unlike the SDK.
     */
    public static void initialize(Context context) {
    }

    private PlayGamesSdk() {}
}
