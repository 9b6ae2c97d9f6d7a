package com.selvotro.mobiledragon;

import android.app.NotificationChannel;
import android.view.inputmethod.EditorInfo;

/**
 * Calls into newer platform APIs, kept out of line from their callers.
 */
public final class ApiHelpers {
    /**
     * contentMimeTypes needs API 25 and NotificationChannel API 26; only call on such devices.
     */
    public static void setContentMimeTypes(EditorInfo out, String[] mimeTypes) {
        out.contentMimeTypes = mimeTypes;
    }

    public static void noOp() {}

    public static NotificationChannel createNotificationChannel(
            String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
