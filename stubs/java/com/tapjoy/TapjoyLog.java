// Stand-in for the Tapjoy SDK (not served): its log goes to the Android log.
package com.tapjoy;

import android.util.Log;

public final class TapjoyLog {
    public static void i(String tag, String message) { Log.i(tag, message); }
    public static void w(String tag, String message) { Log.w(tag, message); }
    public static void e(String tag, String message) { Log.e(tag, message); }

    private TapjoyLog() {}
}
