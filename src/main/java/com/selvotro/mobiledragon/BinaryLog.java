package com.selvotro.mobiledragon;

/**
 * Holds its state in one private instance; the static methods lock on that instance so threads do
 * not change the builder or flag at the same time.
 */
public class BinaryLog
{
    public static void push(String tag, String format, Object... args)
    {

    }

    public static void flush()
    {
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
            // Replaces the builder instead of emptying it, so capacity goes back to
            // INITIAL_CAPACITY (65536 chars).
            binLog.stringBuilder = new StringBuilder(BinaryLog.INITIAL_CAPACITY);
        }
    }
    private BinaryLog() { }
    private static final int INITIAL_CAPACITY = 64 * 1024;
    private static final BinaryLog instance = new BinaryLog();
    private StringBuilder stringBuilder = new StringBuilder(BinaryLog.INITIAL_CAPACITY);
    private boolean forceEnable = false;
}
