/*
 * Sends app events through the Facebook SDK's AppEventsLogger, with the user's opt-in stored by
 * FacebookAppEventsLoggerPreferences. Init must run first: it activates the SDK, creates the
 * logger and, when the stored flag is on, turns on automatic logging and advertiser-ID collection.
 * Events are built in steps: CreateAppEvent sets the name, AddAppEventParam fills the shared
 * Bundle, and FlushAppEvent sends both and resets them.
 */
package com.selvotro.warspear;

import android.app.Application;
import android.os.Bundle;

import com.selvotro.interfaces.IEventsLogger;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

final public class FacebookAppEventsLogger implements IEventsLogger {

  private FacebookAppEventsLoggerPreferences preferences = null;
  private AppEventsLogger logger;
  private final Bundle params;
  private String eventId;

  public FacebookAppEventsLogger()
  {
    params = new Bundle();
  }

  @Override
  public void Init(Application application)
  {
    AppEventsLogger.activateApp(application);
    logger = AppEventsLogger.newLogger(application);

    // Respect user's settings.
    preferences = new FacebookAppEventsLoggerPreferences(application.getApplicationContext());
    // The stored flag defaults to false, so nothing is switched on here until SetEnabled(true) has
    // been saved once.
    if (preferences.isEnabled())
    {
      // Enable auto log.
      FacebookSdk.setAutoLogAppEventsEnabled(true);

      // Enable collection of the Advertiser ID.
      FacebookSdk.setAdvertiserIDCollectionEnabled(true);
    }
  }  
  
  @Override
  public void SetEnabled(boolean enabled)
  {
    // Before Init, preferences is null and the call is ignored; an unchanged value skips both the
    // write and the SDK calls.
    if (preferences != null && preferences.isEnabled() != enabled)
    {
      // Update preferences value.
      preferences.setValue(enabled);

      // Enable or disable auto log.
      FacebookSdk.setAutoLogAppEventsEnabled(enabled);
      
      // Enable or disable collection of the Advertiser ID.
      FacebookSdk.setAdvertiserIDCollectionEnabled(enabled);
    }
  }

  @Override
  public void CreateAppEvent(String event_id)
  {
    eventId = event_id;
  }

  @Override
  public void AddAppEventParam(String param_id, String param_value)
  {
    params.putString(param_id, param_value);
  }

  @Override
  public void FlushAppEvent()
  {
    // Without Init or an event id nothing is sent, but the id and params are still cleared, so
    // parameters never carry over past a flush.
    if (logger != null && eventId != null)
    {
      logger.logEvent(eventId, params);
    }

    eventId = null;
    params.clear();
  }

}
