/*
 * Fetches common Android system services from a Context and reports through ErrorReporter when the
 * lookup returns null or throws, so callers receive null in both failure cases. All five getters
 * follow the same pattern and differ only in the service key and type.
 */
package com.selvotro.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class SysServiceHelper
{
	static private final String TAG = "SysServiceHelper";

	static public AudioManager getAudioManager(Context context)
	{
		try
		{
			// Any exception, including a NullPointerException from a null context or a
			// ClassCastException, goes to the catch below.
			AudioManager result = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			
			// A null service is reported but still returned from inside the try.
			if(result == null)
				ErrorReporter.report("Unable to obtain AudioManager");
			
			return result;
		}
		catch(Exception e) {ErrorReporter.report(e);}
		// Reached only after an exception has been reported.
		return null;
	}
	
	static public InputMethodManager getInputMethodManager(Context context)
	{
		try
		{
			InputMethodManager result = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			
			if(result == null)
				ErrorReporter.report("Unable to obtain InputMethodManager");
			
			return result;
		}
		catch(Exception e) {ErrorReporter.report(e);}
		return null;
	}
	
	static public WindowManager getWindowManager(Context context)
	{
		try
		{
			WindowManager result = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			
			if(result == null)
				ErrorReporter.report("Unable to obtain WindowManager");
			
			return result;
		}
		catch(Exception e) {ErrorReporter.report(e);}
		return null;
	}
	
	static public ConnectivityManager getConnectivityManager(Context context)
	{
		try
		{
			ConnectivityManager result = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			if(result == null)
				ErrorReporter.report("Unable to obtain ConnectivityManager");
			
			return result;
		}
		catch(Exception e) {ErrorReporter.report(e);}
		return null;
	}
	
	static public NotificationManager getNotificationManager(Context context)
	{
		try
		{
			NotificationManager result = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			if(result == null)
				ErrorReporter.report("Unable to obtain NotificationManager");
			
			return result;
		}
		catch(Exception e) {ErrorReporter.report(e);}
		return null;
	}
}
