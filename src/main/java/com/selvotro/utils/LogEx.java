/*
 * Wraps android.util.Log with printf-style formatting under a fixed English locale, so output does
 * not follow the device locale. Each level has a plain variant and a Throwable variant. The
 * Throwable variant prefixes the exception's class name and, if present, its message on a
 * tab-indented line, but logs no stack trace. Each method returns the result of Log.println.
 */
package com.selvotro.utils;

import android.util.Log;

import java.util.Locale;

public final class LogEx {

  private LogEx() {}

  public static int v(String tag, String format, Object... args) {
    // Format is parsed even without args, so a stray percent sign throws; pass such text as the
    // argument to %s.
    return Log.println(Log.VERBOSE, tag, String.format(Locale.ENGLISH, format, args));
  }

  public static int d(String tag, String format, Object... args) {
    return Log.println(Log.DEBUG, tag, String.format(Locale.ENGLISH, format, args));
  }

  public static int i(String tag, String format, Object... args) {
    return Log.println(Log.INFO, tag, String.format(Locale.ENGLISH, format, args));
  }

  public static int w(String tag, String format, Object... args) {
    return Log.println(Log.WARN, tag, String.format(Locale.ENGLISH, format, args));
  }

  public static int e(String tag, String format, Object... args) {
    return Log.println(Log.ERROR, tag, String.format(Locale.ENGLISH, format, args));
  }

  public static int v(String tag, Throwable tr, String format, Object... args) {
    return println(Log.VERBOSE, tag, tr, format, args);
  }

  public static int d(String tag, Throwable tr, String format, Object... args) {
    return println(Log.DEBUG, tag, tr, format, args);
  }

  public static int i(String tag, Throwable tr, String format, Object... args) {
    return println(Log.INFO, tag, tr, format, args);
  }

  public static int w(String tag, Throwable tr, String format, Object... args) {
    return println(Log.WARN, tag, tr, format, args);
  }

  public static int e(String tag, Throwable tr, String format, Object... args) {
    return println(Log.ERROR, tag, tr, format, args);
  }

  private static int println(int priority, String tag, Throwable tr, String format, Object... args) {
    // tr must be non-null. For example, an IOException with message closed and format x logs
    // java.io.IOException, then a tab and closed, then x.
    String message = tr.getClass().getName() + '\n';
    String exception = tr.getMessage();
    if(exception != null) {
      message += "\t" + exception + '\n';
    }
    return Log.println(priority, tag, message + String.format(Locale.ENGLISH, format, args));
  }

}
