package com.selvotro.warspear;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvotro.utils.ReferrerHandler;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class ReferrerCatcher extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // forward the referrer to the analytics library and to the app's own handler
    //noinspection deprecation
    new CampaignTrackingReceiver().onReceive(context, intent);
    // The handler instance is not kept. Constructing it with the context and intent is the whole
    // call.
    new ReferrerHandler(context, intent);
  }

}
