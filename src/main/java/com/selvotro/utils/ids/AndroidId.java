/*
 * Reads Settings.Secure.ANDROID_ID once per process into static storage shared by all instances;
 * getValue returns null until some instance has been constructed.
 */
package com.selvotro.utils.ids;

import android.content.Context;
import android.provider.Settings;

import com.selvotro.utils.LogEx;

public final class AndroidId {

    private final static String TAG = "AndroidId";
    private static final String[] value = new String[] { null };

    public AndroidId(final Context context) {
        synchronized (AndroidId.value) {
            if (AndroidId.value[0] != null) {
                return;
            }
            // Set to "" before reading, so a missing setting or failed read still marks the value
            // as loaded and it is never retried.
            AndroidId.value[0] = "";
            try {
                String secureId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (secureId != null) {
                    AndroidId.value[0] = secureId;
                }
            } catch (Exception e) {
                LogEx.w(TAG, e, "");
            }
        }
    }

    public String getValue() {
        synchronized (AndroidId.value) {
            return AndroidId.value[0];
        }
    }
}
