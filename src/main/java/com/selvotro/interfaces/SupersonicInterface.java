/*
 * Contract for an offerwall service: publisher setup, app-start reporting, showing the offerwall,
 * and forwarding the activity's resume, pause and destroy calls.
 */
package com.selvotro.interfaces;

import android.app.Activity;

public interface SupersonicInterface {
	public void ShowOfferwall(Activity activity, String key, String subKey, int time);
	public void InitPublisher(boolean interactiveSupport, Activity activity);
	public boolean InitPublisherStarted();
	public void reportAppStarted(Activity gameActivity);
	public void onResume(Activity gameActivity);
	public void onPause(Activity gameActivity);
	public void onDestroy(Activity gameActivity);
}
