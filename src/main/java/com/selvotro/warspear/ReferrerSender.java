/*
 * Forwards an install referrer string in two ways. A background thread sends it URL-encoded in a
 * GET request to a stats endpoint, while the calling thread extracts its utm_campaign parameter
 * and passes it to UtmCampaign.
 */
package com.selvotro.warspear;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selvotro.utils.LogEx;
import com.selvotro.utils.ids.UtmCampaign;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

class ReferrerSender {
    private static final String TAG = "Warspear";

    public void Send(@NonNull final Context context, @Nullable final String referrer) {
        // A null or empty referrer is ignored: no request is sent and no campaign is parsed.
        if (referrer == null || referrer.isEmpty()) {
            return;
        }

        Thread thread = setupThreadSend (referrer);

        // The thread starts before the parsing, so the request does not wait on the campaign
        // handling.
        thread.start();

        // The referrer is a query string; a dummy host makes it parseable as an URI
        String utmCampaign = Uri.parse("http://x.x?" + referrer).getQueryParameter("utm_campaign");
        if (utmCampaign != null) {
            new UtmCampaign(context, utmCampaign);
        }
    }


    private Thread setupThreadSend(final String referrer) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Encoding keeps any & and = in the referrer from splitting the outer query.
                    String spBackTrackURL = "http://install-stats.example/get_install.php?refer_id=" + URLEncoder.encode(referrer, "UTF-8");
                    URL url = new URL(spBackTrackURL);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    try {
                        // Sends the request; opening the connection alone does not
                        urlConnection.getResponseCode();
                    } finally {
                        urlConnection.disconnect();
                    }
                } catch (Exception ex) {
                    // Any exception while building or sending the request is logged and dropped,
                    // with no retry.
                    LogEx.w(TAG, ex, "ReferrerSender");
                }
            }
        };

        return thread;
    }
}
