/*
 * Keeps a per-install random ID in a private app file and caches it once per process in static
 * storage. The first constructor call reads the serialized string from that file; if the file does
 * not exist it generates a new ID and writes it. Later constructor calls reuse the cached value,
 * and getValue returns null until one has run.
 */
package com.selvotro.utils.ids;

import android.content.Context;

import com.selvotro.utils.LogEx;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.UUID;

public final class AppInstallId {

    private static final String TAG = "AppInstallId";
    private static final String UUID_FILE_NAME = "md_application_uuid";

    private static final String[] value = new String[] { null };

    public AppInstallId(final Context context) {
        synchronized (AppInstallId.value) {
            if (AppInstallId.value[0] != null) {
                return;
            }

            try (FileInputStream inputStream = context.openFileInput(UUID_FILE_NAME);
                 ObjectInputStream uuidObjectInputStream = new ObjectInputStream(inputStream)) {
                AppInstallId.value[0] = (String) uuidObjectInputStream.readObject();
            } catch (FileNotFoundException e) {
                // A random UUID in upper case with dashes removed, 32 hex characters; if saving
                // fails it still holds for this process, and a different one is generated on the
                // next launch.
                AppInstallId.value[0] = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH).replace("-", "");
                try (FileOutputStream outputStream = context.openFileOutput(UUID_FILE_NAME, Context.MODE_PRIVATE);
                     ObjectOutputStream uuidObjectOutputStream = new ObjectOutputStream(outputStream)) {
                    uuidObjectOutputStream.writeObject(AppInstallId.value[0]);
                } catch (Exception ignore) {
                    LogEx.w(TAG, ignore, "");
                }
            } catch (Exception ignore) {
                LogEx.w(TAG, ignore, "");
                // Any other read failure, such as a corrupt file, yields this fixed 32-character
                // value and leaves the file as it is.
                AppInstallId.value[0] = "0000000000000000000000000BADF00D";
            }
        }
    }

    public String getValue() {
        synchronized (AppInstallId.value) {
            return AppInstallId.value[0];
        }
    }
}
