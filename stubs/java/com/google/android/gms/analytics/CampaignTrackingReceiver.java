// Stand-in for Google Analytics v4 (not served): the install-referrer receiver logs the campaign
// that the broadcast carries.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GoogleAnalytics", "campaign " + intent.getStringExtra("referrer"));
    }
}
