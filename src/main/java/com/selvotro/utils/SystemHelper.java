/*
 * Detects MIUI and its major version by reading Android system properties through the getprop
 * shell command, one child process per property read.
 */
package com.selvotro.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SystemHelper
{
	private static final String TAG = "SystemHelper";
	
	public static boolean isMIUI()
	{
		// Any non-empty value of this property counts as MIUI.
		String miuiver = getSystemProperty("ro.miui.ui.version.name");
		
		return (miuiver != null && !miuiver.isEmpty());
	}
	
	public static boolean isMIUIAbove(int majorVersion)
	{
		int miuiMajorVersion;
		
		if(!isMIUI())
		{
			return false;
		}
		
		String version = getSystemProperty("ro.system.build.version.incremental");
		LogEx.d(TAG, "MIUI version = " + version);
		
		if(version == null)
		{
			return false;
		}
		
		// For example "V12.5.1" splits to "V12", lowercases to "v12" and strips to "12", so
		// isMIUIAbove(12) returns true because the comparison is at least, not strictly above.
		String[] dotSeparatedFields = version.split("\\.");
		
		// An empty version still splits to one empty field, which reaches parseInt as "" and
		// returns false through the catch.
		if(dotSeparatedFields.length == 0)
		{
			return false;
		}
		
		try
		{
			String numericString = dotSeparatedFields[0].toLowerCase().replaceAll("[^0-9]", "");
			miuiMajorVersion = Integer.parseInt(numericString);
			LogEx.d(TAG, "MIUI major version = " + miuiMajorVersion);
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
			return false;
		}
		
		return miuiMajorVersion >= majorVersion;
	}
	
	private static String getSystemProperty(String name)
	{
		String value = null;
		BufferedReader reader = null;
		Process process = null;
		
		try
		{
			// Only the first output line is read; readLine returns null if the command prints
			// nothing.
			process = Runtime.getRuntime().exec("getprop " + name);
			reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()), 1024);
			value = reader.readLine();
		}
		catch(IOException e)
		{
			// The finally block still closes the reader and destroys the process on this return.
			return null;
		}
		finally
		{
			if(reader != null)
			{
				try
				{
					reader.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			// Ends the child process, which also closes its other streams.
			if(process != null)
			{
				process.destroy();
			}
		}
		
		return value;
	}
}
