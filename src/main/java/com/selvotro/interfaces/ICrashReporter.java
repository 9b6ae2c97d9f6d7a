package com.selvotro.interfaces;

import android.content.Context;

/**
 * Interface for initializing and using a crash analytics service.
 */
public interface ICrashReporter {
    void init(Context context);
    /**
     * Toggles reporting at runtime; isEnabled returns the current setting.
     */
    void setEnabled(boolean enabled);
    boolean isEnabled();
    void testCrash();
    void setKeyValue(String key, String value);
    void trackErrorMessage(Throwable exception);
}
