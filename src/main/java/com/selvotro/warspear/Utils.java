/*
 * Static helpers: JSON encoding of plain Java values, the app's version name, emulator detection
 * by build fields and by file-system marks, reading a whole file as text, creating an object by
 * class name through reflection, and reading a referrer from an intent or a URI. Failures are
 * logged or turned into a fallback value, such as an empty string, null or a marker string, rather
 * than thrown.
 */
package com.selvotro.warspear;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Utils {

	public static boolean isDebugBuild() {
		return false;
	}

	/**
	 * Maps and Lists are wrapped by org.json, Strings are quoted and escaped, numbers and booleans
	 * printed: Integer 5 gives "5", the string ab gives "\"ab\"". Types not listed, such as Long,
	 * give null.
	 */
	@SuppressWarnings("unchecked")
	public static String jsonEncode(Object jsonObj) {

		String result = null;

		if (jsonObj instanceof JSONObject)
			result = ((JSONObject) jsonObj).toString();
		else if (jsonObj instanceof JSONArray)
			result = ((JSONArray) jsonObj).toString();
		else if (jsonObj instanceof Map)
			result = new JSONObject((Map) jsonObj).toString();
		else if (jsonObj instanceof List)
			result = new JSONArray((List) jsonObj).toString();
		else if (jsonObj instanceof Integer)
			result = ((Integer) jsonObj).toString();
		else if (jsonObj instanceof Double)
			result = ((Double) jsonObj).toString();
		else if (jsonObj instanceof Float)
			result = ((Float) jsonObj).toString();
		else if (jsonObj instanceof String)
			result = JSONObject.quote((String) jsonObj);
		else if (jsonObj instanceof Boolean)
			result = (((Boolean) jsonObj) ? "true" : "false");
		else if (jsonObj == null)
			result = "null";

		return result;
	}

	public static String getApplicationVersion() {

		// Stays empty when no activity is held or the package lookup fails.
		String version = "";

		MDActivity activity = WeakActivityHolder.get();
		if (activity != null) {
			try {
				Context context = activity.getApplicationContext();
				// API 33 added the PackageInfoFlags overload; older releases use the int-flags
				// form.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
							PackageManager.PackageInfoFlags.of(0));
					version = pinfo.versionName;
				} else {
					PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					version = pinfo.versionName;
				}

			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Could not give bundle version");
				e.printStackTrace();
			}
		}

		return version;
	}

	public static boolean isEmulator() {
		// Any one match counts: a PRODUCT of "sdk_x86" fails both equality tests but is caught by
		// the last contains test.
		return Build.PRODUCT.equals("google_sdk")
				|| Build.PRODUCT.equals("sdk")
				|| (Build.MODEL.equals(Build.DEVICE) && Build.DEVICE.equals("generic"))
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86")
				|| Build.PRODUCT.contains("sdk");
	}


	public static boolean isBlueStacks() {

		String buildProp = getFileAsString(BUILD_PROP_PATH);
		boolean hasBlueStacksText = false;
		// getFileAsString() yields "" when the file can't be read, and then only the folder test
		// can decide.
		if (!buildProp.equals("")) {
			hasBlueStacksText = buildProp.toLowerCase(Locale.ENGLISH).contains("bluestacks");
		}

		boolean sharedFolderExists = false;
		try {
			@SuppressLint("SdCardPath")
			File sharedFolder = new File(BLUE_STACKS_FILES);
			sharedFolderExists = sharedFolder.exists();
		} catch (SecurityException e) {
			Log.e(TAG, "isBlueStacks: SecurityException: " + (e.getMessage() != null ? e.getMessage() : "Unknown"));
		}

		return hasBlueStacksText || sharedFolderExists;
	}

	private static final String BLUE_STACKS_FILES = "/mnt/windows/BstSharedFolder";
	private static final String BUILD_PROP_PATH = "/system/build.prop";

	/**
	 * Reads in 1024-character chunks until end of file; a missing file or a read error gives "",
	 * discarding anything read before the error.
	 */
	public static String getFileAsString(String fileRoute) {
		String fileContent = "";
		try {
			StringBuffer fileData = new StringBuffer(1000);
			BufferedReader reader = new BufferedReader(new FileReader(fileRoute), 8192);
			char[] buf = new char[1024];
			int numRead = 0;
			while ((numRead = reader.read(buf)) != -1) {
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
			}
			reader.close();
			fileContent = fileData.toString();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "getFileAsString: FileNotFoundException: " + e.getMessage());
		} catch (IOException e1) {
			Log.e(TAG, "getFileAsString: IOException: " + e1.getMessage());
		}
		return fileContent;
	}

	/**
	 * Needs a no-argument constructor; a missing class or failed construction gives null. The cast
	 * is unchecked, so a wrong T shows up as ClassCastException where the caller assigns the
	 * result.
	 */
	public static <T> T newPluginInstance(final String className) {

		try {
			Class<?> someClass = Class.forName(className);
			Constructor<?> constructor = someClass.getDeclaredConstructor();
			return (T) constructor.newInstance();
		} catch (ClassNotFoundException cnfe) {
			Log.i(TAG, "newPluginInstance fail: Class '" + className + "' not found.");
		} catch (IllegalAccessException | InstantiationException | ExceptionInInitializerError
				| InvocationTargetException | NoSuchMethodException ex) {
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Reads the referrer extra from the intent.
	 *
	 * @param intent is the caller's intent
	 * @return the referrer, "null_referrer_found" if it is missing,
	 * or "exception_found_retrieving_referrer" if reading it throws
	 */

	public static String GetReferrerFromIntent(Intent intent) {

		String referrerString;
		try {
			referrerString = intent.getStringExtra("referrer");

			if (referrerString == null)
				referrerString = "null_referrer_found";
		} catch (Exception excp) {
			// A null intent also lands here, through the NullPointerException it raises.
			referrerString = "exception_found_retrieving_referrer";
		}

		Log.v("ReferralReceiver", "referrer=" + referrerString);

		return referrerString;
	}

	/**
	 * Reads the referrer query parameter from the uri, like GetReferrerFromIntent.
	 */
	public static String GetReferrerFromUri(Uri uri) {

		String referrer;
		try {
			// getQueryParameter throws UnsupportedOperationException for an opaque URI such as a
			// mailto one, which yields the exception marker.
			referrer = uri.getQueryParameter("referrer");

			if (referrer == null)
				referrer = "null_referrer_found";
		} catch (Exception excp) {
			referrer = "exception_found_retrieving_referrer";
		}

		Log.v("ReferralReceiver", "referrer=" + referrer);

		return referrer;
	}


	private static final String TAG = "Utils";
}
