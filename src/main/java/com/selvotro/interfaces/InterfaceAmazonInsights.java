/*
 * Analytics session contract: init with app credentials, then resume, pause and submit events.
 */
package com.selvotro.interfaces;

import android.app.Activity;

public interface InterfaceAmazonInsights {
    public void init(Activity activity, String app_key, String app_secret);
    public void resumeSession();
    public void pauseSession();
    public void submitEvents();
}
