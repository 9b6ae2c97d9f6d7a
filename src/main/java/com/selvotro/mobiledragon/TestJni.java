/*
 * Provides simple fields and methods with fixed, predictable results: string length, constant and
 * formatted strings, logging, and integer sums. For example, sum(2, 3) returns 5 and
 * testbool(true, 7) returns "b=true i=7".
 */
package com.selvotro.mobiledragon;

import android.util.Log;

public class TestJni
{
    public static final String TAG = "mobiledragon";
    public String stringField = "stringField";
    public int    intField    = 12345;
    public boolean boleanField = false;

    public int strlen(String s)
    {
        Log.i(TAG, "strlen s=" + s);
        // A null s throws NullPointerException here, after the log line has already printed
        // "null".
        return s.length();
    }
    public String teststr()
    {
        return "This is test str!";
    }
    public String testbool(boolean b, int i)
    {
        return "b="+b+" i="+i;
    }
    public String floatToString(float f)
    {
        Log.i(TAG, "float=" + f);
        return ""+f;
    }
    public void strArray(String[] args)
    {
        // Each element is followed by a comma, so {"a","b"} is logged as "{a,b,}" and an empty
        // array as "{}".
        String str = "{";
        for(String s: args)
        {
            str+=s+",";
        }
        str += "}";
        Log.i(TAG, "strArray=" + str);
    }
    public void itsVoid()
    {
        Log.i(TAG, "VOID!");
    }

    public void printDoubleNumber(Double n)
    {
        Log.i(TAG, "printDoubleNumber=" + n);
    }

    public int sum(int a, int b)
    {
        return a+b;
    }

}
