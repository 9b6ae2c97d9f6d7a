// Stand-in for the Appodeal SDK (not served): its log levels.
package com.appodeal.ads.utils;

public final class Log {
    public enum LogLevel { none, debug, verbose }

    private Log() {}
}
