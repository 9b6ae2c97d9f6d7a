/*
 * Passes FlurryInterface calls through to the static FlurryAgent API. StartSession sets the
 * version name and builds the agent with logging on, this object as listener, the
 * session-continuation time and the crash-capture option, then starts the session on the UI
 * thread; EndSession ends it on the UI thread as well. The LogEvent overloads that take key/value
 * arrays turn them into maps through StringArrayToMap.
 */
package com.selvotro.warspear;

import android.app.Activity;
import android.content.Context;

import com.selvotro.interfaces.FlurryInterface;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

public class FlurryImplementation implements FlurryInterface, FlurryAgentListener
{
	private static final String TAG = "FlurryImplementation";

	/**
	 * Reads the array as alternating key and value entries, so {"level","3","mode","pvp"} gives
	 * level→3 and mode→pvp; the length must be even, or array[i+1] is out of bounds, and a
	 * repeated key keeps its later value.
	 */
	private static Map<String, String> StringArrayToMap(String[] array)
	{
		Map<String, String> params = new HashMap<String, String>();

		for (int i=0; i<array.length; i+=2)
			params.put(array[i], array[i+1]);

		return params;
	}

	private static final String PLATFORM_ID = "platform_id";
	private static final String USER_ID = "user_id";

	@Override
	public void StartSession(Activity activity, String apiKey, String version, long continue_session_ms, boolean capture_uncaught_exceptions)
	{
		FlurryAgent.setVersionName(version);
		
		// The application context is used for the builder and the session calls, so nothing holds
		// on to the activity.
		final Context context = activity.getApplicationContext();
		FlurryAgent.Builder builder = new FlurryAgent.Builder();
		builder
			.withLogEnabled(true)
			.withListener(this)
			.withContinueSessionMillis(continue_session_ms)
			.withCaptureUncaughtExceptions(capture_uncaught_exceptions)
			.build(context, apiKey);

		activity.runOnUiThread(new Runnable() { @Override public void run() { FlurryAgent.onStartSession(context); } });
	}
	
	@Override
	public void onSessionStarted() {}

	@Override
	public void EndSession(Activity activity)
	{
		final Context context = activity.getApplicationContext();
		activity.runOnUiThread(new Runnable() { @Override public void run() { FlurryAgent.onEndSession(context); } });
	}
	
	@Override
	public void SetUserId(String userId)
	{
		FlurryAgent.setUserId(userId);
	}
	
	@Override
	public int GetAgentVersion()
	{
		return FlurryAgent.getAgentVersion();
	}

	@Override
	public void EndTimedEvent(String id)
	{
		FlurryAgent.endTimedEvent(id);
	}

	@Override
	public void LogEvent(String eventId)
	{
		FlurryAgent.logEvent(eventId);
	}

	@Override
	public void LogEvent(String eventId, boolean timed)
	{
		FlurryAgent.logEvent(eventId, timed);
	}

	@Override
	public void LogEvent(String eventId, String[] keysAndValues)
	{
		Map<String, String> params = StringArrayToMap( keysAndValues );
		FlurryAgent.logEvent(eventId, params);
	}

	@Override
	public void LogEvent(String eventId, String[] keysAndValues, boolean timed)
	{
		Map<String, String> params = StringArrayToMap( keysAndValues );
		FlurryAgent.logEvent(eventId, params, timed);
	}

	@Override
	public void LogError(String eventId, String message)
	{
		// Passes an empty string as the error class.
		FlurryAgent.onError(eventId, message, "");
	}

}
