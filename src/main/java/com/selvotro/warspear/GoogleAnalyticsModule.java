/*
 * One Tracker is created in the constructor and reused; each send builds a single hit from its
 * arguments and hands it to that tracker.
 */
package com.selvotro.warspear;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends the activity's events and uncaught exceptions to Google Analytics under one tracking id.
 */
public class GoogleAnalyticsModule
{
	private final Tracker mTracker;

	public GoogleAnalyticsModule(Context context, String trackingId)
	{
		// The tracker stays bound to trackingId for the life of this object.
		mTracker = GoogleAnalytics.getInstance(context).newTracker(trackingId);
	}

	public void sendEvent(String category, String action)
	{
		mTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
	}

	public void sendExceptionEvent(String description, boolean fatal)
	{
		// The fatal flag marks the hit as a crash rather than a handled error in the reports.
		mTracker.send(new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(fatal).build());
	}
}
