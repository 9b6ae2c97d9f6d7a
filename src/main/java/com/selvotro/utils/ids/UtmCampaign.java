/*
 * Stores a campaign value in process-wide static state backed by a private app file. The
 * context-only constructor loads the file once, accepting either a serialized string or raw text.
 * The two-argument constructor sets a value and persists it when non-empty. The Intent constructor
 * extracts the utm_campaign parameter from a "referrer" extra and passes it to that setter. Every
 * read and write synchronizes on the shared value array.
 */
package com.selvotro.utils.ids;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selvotro.utils.LogEx;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public final class UtmCampaign {

    private static final String TAG = "UtmCampaign";
    private static final String UTM_CAMPAIGN_FILE = "utm_campaign";
    private static final String UTM_CAMPAIGN_KEY = "utm_campaign";

    private static final String[] value = new String[] { null };

    public UtmCampaign(final Context context) {
        synchronized (UtmCampaign.value) {
            if (UtmCampaign.value[0] != null) {
                return;
            }
            // Marked as loaded before reading, so a missing or unreadable file leaves "" and is
            // not retried.
            UtmCampaign.value[0] = "";
            try {
                FileInputStream inputStream = context.openFileInput(UTM_CAMPAIGN_FILE);
                try {
                    ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
                    UtmCampaign.value[0] = (String) objectInputStream.readObject();
                    inputStream.close();
                } catch (StreamCorruptedException ignore) {
                    // Not a serialized object: read the file as raw text, from a new stream.
                    inputStream.close();
                    inputStream = context.openFileInput(UTM_CAMPAIGN_FILE);
                    // The whole file is read in one call sized by available(), and the text is
                    // decoded with the platform default charset.
                    if (inputStream.available() > 0) {
                        byte[] buffer = new byte[inputStream.available()];
                        if (inputStream.read(buffer) > 0) {
                            UtmCampaign.value[0] = new String(buffer);
                        }
                    }
                    inputStream.close();
                }
            } catch (FileNotFoundException ignore) {
            } catch (Exception e) {
                LogEx.e(TAG, e, "load");
            }
        }
    }

    public UtmCampaign(final Context context, final String utmCampaign) {
        synchronized (UtmCampaign.value) {
            // An empty argument never clears a loaded value and an unchanged one is not rewritten;
            // e.g. with "spring" loaded, passing "" or "spring" returns here. With nothing loaded,
            // "" is stored in memory only.
            if (UtmCampaign.value[0] != null && (utmCampaign.isEmpty() || utmCampaign.equals(UtmCampaign.value[0]))) {
                return;
            }
            UtmCampaign.value[0] = utmCampaign;
            // Empty values are never written to the file.
            if (utmCampaign.isEmpty()) {
                return;
            }
            try (FileOutputStream outputStream = context.openFileOutput(UTM_CAMPAIGN_FILE, Context.MODE_PRIVATE);
                 ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream)) {
                objectOutputStream.writeObject(utmCampaign);
            } catch (Exception e) {
                LogEx.e(TAG, e, "save");
            }
        }
    }

    public UtmCampaign(final Context context, final Intent intent) {
        if (intent == null) {
            return;
        }
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            // The extra is a bare query string, so a dummy scheme and host are prefixed to let Uri
            // parse it; e.g. "utm_source=a&utm_campaign=b" yields "b".
            Uri referrerUri = Uri.parse("http://x.x?" + referrer);
            String utmCampaign = referrerUri.getQueryParameter(UTM_CAMPAIGN_KEY);
            if (utmCampaign != null) {
                new UtmCampaign(context, utmCampaign);
            }
        }
    }

    public String getValue() {
        synchronized (UtmCampaign.value) {
            return UtmCampaign.value[0];
        }
    }
}
