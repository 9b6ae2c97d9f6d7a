/*
 * Holds a process-wide device ID that the constructor always sets to the empty string; getValue
 * returns null until some instance has been constructed.
 */
package com.selvotro.utils.ids;

import android.content.Context;

public final class DeviceId {

    private final static String TAG = "DeviceId";
    private static final String[] value = new String[] { null };

    public DeviceId(final Context context) {
        synchronized (DeviceId.value) {
            if (DeviceId.value[0] != null) {
                return;
            }
            DeviceId.value[0] = "";
        }
    }

    public String getValue() {
        synchronized (DeviceId.value) {
            return DeviceId.value[0];
        }
    }
}
