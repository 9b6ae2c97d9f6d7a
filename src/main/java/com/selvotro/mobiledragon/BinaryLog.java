/*
 * Collects formatted log lines in one shared, lock-guarded buffer and writes them to the Android
 * log only after forceEnable() has been called. push() appends under the singleton's monitor.
 * Until forceEnable() has run, flush() returns without writing, so lines keep piling up. After
 * that, the next flush() emits every non-empty line at info level, including lines pushed before
 * enabling, and then clears the buffer.
 */
package com.selvotro.mobiledragon;

import android.util.Log;

import java.util.Locale;

public class BinaryLog
{
    /**
     * Adds one line, "tag: " and the formatted text, to what flush() writes out.
     */
    public static void push(String tag, String format, Object... args)
    {
        BinaryLog binLog = BinaryLog.instance;
        synchronized(binLog)
        {
            binLog.stringBuilder.append(tag).append(": ").append(String.format(Locale.US, format, args)).append('\n');
        }
    }

    /**
     * Once enabled, writes the gathered lines to the log and starts afresh; until then they are
     * kept.
     */
    public static void flush()
    {
        BinaryLog binLog = BinaryLog.instance;
        synchronized(binLog)
        {
            if (!binLog.forceEnable)
                return;
            // Splitting on newlines and skipping empty pieces drops the trailing newline that
            // push() adds. A pushed text that itself contains newlines comes out as several log
            // lines, and only its first carries the tag.
            for (String line : binLog.stringBuilder.toString().split("\n"))
                if (!line.isEmpty())
                    Log.i(TAG, line);
            // clear() locks the same instance again, which is allowed because Java monitors are
            // re-entrant for the thread already holding them.
            clear();
        }
    }
    public static void forceEnable()
    {
        BinaryLog binLog = BinaryLog.instance;
        synchronized(binLog)
        {
            binLog.forceEnable = true;
        }
    }
    public static void clear()
    {
        BinaryLog binLog = BinaryLog.instance;
        synchronized(binLog)
        {
            binLog.stringBuilder = new StringBuilder(BinaryLog.INITIAL_CAPACITY);
        }
    }
    private BinaryLog() { }
    private static final String TAG = "BinaryLog";
    private static final int INITIAL_CAPACITY = 64 * 1024;
    private static final BinaryLog instance = new BinaryLog();
    private StringBuilder stringBuilder = new StringBuilder(BinaryLog.INITIAL_CAPACITY);
    private boolean forceEnable = false;
}
