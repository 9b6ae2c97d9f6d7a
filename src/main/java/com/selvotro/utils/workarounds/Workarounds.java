/*
 * One entry point that runs NoSSLv3Factory.ENABLE, then AsyncTaskInit.ENABLE.
 */
package com.selvotro.utils.workarounds;

public class Workarounds
{
    public static void ENABLE()
    {
        NoSSLv3Factory.ENABLE();
        AsyncTaskInit.ENABLE();
    }
}
