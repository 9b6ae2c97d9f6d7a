/*
 * Owns at most one live input Connection for a view. Each createConnection replaces the previous
 * connection, and a connection is dropped when it reports closing. The one-slot array serves as
 * both holder and lock, so close callbacks and the setText, cleanup and suppressEditing calls all
 * see a consistent value. Those three calls forward to the current connection and do nothing when
 * there is none. Construction throws unless checkTargetApiVersion has already set the static flag.
 */
package com.selvotro.mobiledragon.input;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.inputmethod.InputConnection;

public class ConnectionManager implements Connection.IOnCloseListener
{
	private final InputEvents inputEvents;
	private final View view;
	/**
	 * A one-element array lets the final field be both the lock object and a mutable slot.
	 */
	private final Connection connection[] = {null};
	private static boolean isTargetSdkVersionOk = false;
	
	private static void dbgLog(final String aMsg)
	{
	}
	
	public static void checkTargetApiVersion(final Context theContext, final boolean theApiVersionCheck)
	{
		// With the check off, the flag is set unconditionally. With it on, only a targetSdkVersion
		// of exactly 24 passes, and a lookup failure leaves the flag at its previous value.
		if (!theApiVersionCheck)
		{
			isTargetSdkVersionOk = true;
		}
		else
		{
			try
			{
				ApplicationInfo appInfo = theContext.getPackageManager().getApplicationInfo(theContext.getPackageName(), 0);
				isTargetSdkVersionOk = (appInfo.targetSdkVersion == 24);
			}
			catch (Exception ex)
			{
				dbgLog(ex.getMessage());
			}
		}
	}
	
	//This method checks the version of target SDK. To pass this check you have to apply 
	//the following to your game:
	//
	// - Set targetSdkVersion in your AndroidManifest.xml to 24 (Android v7.0)
	// - Call ConnectionManager.checkTargetApiVersion(...) before creating a ConnectionManager
	private static void ensureTargetApiVersion()
	{
		if (!isTargetSdkVersionOk) {
			throw new RuntimeException("Target SDK version was changed or checkTargetApiVersion() call was removed!"
					+ " Please, check comment around this exception to apply required fixes.");
		}
	}


	public ConnectionManager(final View aView, final InputEvents aInputEvents)
	{
		ensureTargetApiVersion();
		view = aView;
		inputEvents = aInputEvents;
	}
	
	@Override
	public void onConnectionClose(final int instanceId)
	{
		synchronized(connection)
		{
			// Ignores close reports from connections that were already replaced, matching them by
			// instanceId.
			if (connection[0].instanceId == instanceId)
				connection[0] = null;
		}
	}
	
	public InputConnection createConnection()
	{
		// The old connection is closed outside the lock, before the new one is installed.
		Connection curConnection = getConnection();
		if (curConnection != null)
			curConnection.closeConnection();
		
		final Connection newConnection = new Connection(view, inputEvents, this);
		synchronized(connection)
		{
			connection[0] = newConnection;
		}
		return newConnection.getConnection();
	}
	
	public void setText(final String text, final int cursorPos)
	{
		Connection curConnection = getConnection();
		if (curConnection != null)
			curConnection.setText(text, cursorPos);
	}
	
	public void cleanup()
	{
		Connection curConnection = getConnection();
		if (curConnection != null)
			curConnection.cleanup();
	}
	
	public void suppressEditing(final boolean val)
	{
		Connection curConnection = getConnection();
		if (curConnection != null)
			curConnection.suppressEditing(val);
	}
	
	private Connection getConnection()
	{
		synchronized(connection)
		{
			return connection[0];
		}
	}
}
