/*
 * Forwards each error report to up to three sinks: an AppMetrica reportError method and a
 * crashlytics service method, both found by reflection, and LogEx at error priority. init runs the
 * lookups once, under a lock, before the first report. If a class is absent its Method stays null,
 * the invoke throws, and the catch skips that sink silently. The crashlytics receiver is held only
 * weakly, so a collected reporter is passed as null.
 */
package com.selvotro.utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class ErrorReporter {

  private final static String TAG = "ErrorReporter";
  
  /**
   * A one-element array serves as both lock and flag, so the reflection lookups run once for the
   * class.
   */
  private final static boolean[] initialized = new boolean[] { false };
  private static Method yandexMetricaReportError = null;
  private static Method crashlyticsExceptionReport = null;
  private static WeakReference<Object> mCrashlyticsReporter = new WeakReference<Object>(null);
 
  public static void setCrashlyticsReporter(Object crashlyticsReporter) {
    mCrashlyticsReporter = new WeakReference<Object>(crashlyticsReporter);
  }
 
  public static void report(String message) {
    init();
    // A fresh Throwable records the caller's stack for a report that carries only a message.
    reportYandexMetrica(message, new Throwable());
    reportLogEx(message, null);
    reportCrashlytics(message, null);
  }

  public static void report(Throwable error) {
    init();
    reportYandexMetrica("", error);
    reportLogEx(null, error);
    reportCrashlytics(null, error);
  }
  
  public static void report(String message, Throwable error) {
    init();
    reportYandexMetrica(message, error);
    reportLogEx(message, error);
    reportCrashlytics(message, error);
  }

  private static void init() {
    synchronized (initialized) {
      if(!initialized[0]) {
        initYandexMetrica();
        initCrashlytics();
        initialized[0] = true;
      }
    }
  }

  private static void initYandexMetrica() {
    try {
      yandexMetricaReportError = Class.forName("io.appmetrica.analytics.AppMetrica").getMethod("reportError", String.class, Throwable.class);
    } catch (Exception exception) {
      // nothing
    }
  }

  private static void initCrashlytics() {
    try {
      crashlyticsExceptionReport = Class.forName("com.selvotro.warspear.crashlytics.CrashlyticsService").getMethod("trackErrorMessage", Throwable.class);
    } catch (Exception exception) {
      // nothing
    }
  }

  private static void reportYandexMetrica(String message, Throwable error) {
    try {
      yandexMetricaReportError.invoke(null, message, error);
    } catch (Exception exception) {
      // nothing
    }
  }

  private static void reportLogEx(final String message, final Throwable error) {
    // With no message the throwable is logged with an empty format. With a message, it is passed
    // as the argument to %s so that percent signs in it are not read as format specifiers.
    if(message == null) {
      LogEx.e(TAG, error, "");
    } else if(error == null) {
      LogEx.e(TAG, "%s", message);
    } else {
      LogEx.e(TAG, error, "%s", message);
    }
  }

  private static void reportCrashlytics(String message, Throwable error) {
    try {
      // Message and throwable go as separate reports, the message wrapped in a new Exception; if
      // the first invoke throws, the catch skips the second.
      if(message != null) {
        crashlyticsExceptionReport.invoke(mCrashlyticsReporter.get(), new Exception(message));
      }
      if(error != null) {
        crashlyticsExceptionReport.invoke(mCrashlyticsReporter.get(), error);
      }
    } catch (Exception exception) {
      // nothing
    }
  }

}
