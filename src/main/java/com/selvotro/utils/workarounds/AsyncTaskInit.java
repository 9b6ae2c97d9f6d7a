/*
 * Loads and initializes AsyncTask on the calling thread, ignoring any failure.
 */
package com.selvotro.utils.workarounds;

class AsyncTaskInit
{
    static void ENABLE()
    {
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
    }
}
