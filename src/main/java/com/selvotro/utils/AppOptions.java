/*
 * Keeps a few app settings in one map shared by the whole process, keyed by the enum ordinal and
 * stored in a private file with Java serialization. Each constructor loads the map if it is still
 * unloaded, and the three-argument one also stores one value and rewrites the whole file. Because
 * get is an instance method, a constructor has always run first.
 */
package com.selvotro.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public final class AppOptions {

    public enum Names {
    	IS_LARGE_UI, SCREEN_SCALE, FULLSCREEN
    }

    private static final Object lock = new Object();

    private static final String TAG = "AppOptions";
    private static final String APP_OPTIONS_FILE_NAME = "md_app_options";

    /**
     * Stays null until the first load; keys are Names ordinals, so reordering the enum constants
     * would attach saved values to other names.
     */
    private static Map<Integer, String> options = null;

    /**
     * Create options object.
     * 
     * @param context
     *            - application context.
     */
    public AppOptions(Context context) {
        synchronized (lock) {
            loadOptions(context);
        }
    }

    /**
     * Create options object.
     * 
     * @param context
     *            - application context.
     */
    public AppOptions(Context context, Names optionName, String optionValue) {
        synchronized (lock) {
            loadOptions(context);

            // The value is set in memory before saving, so it stays set for this process even if
            // the save fails.
            options.put(optionName.ordinal(), optionValue);

            saveOptions(context);
        }
    }

    /**
     * Get option value.
     * 
     * @param optionName
     *            - name of option to return.
     * @return Value of option.
     */
    public String get(Names optionName) {
    	String value;
    	synchronized (lock) {
    		value = options.get(optionName.ordinal());
        	// A missing option comes back as an empty string, after a warning, so callers cannot
        	// tell it apart from a stored empty value.
        	if (value == null) {
        		LogEx.w(TAG, "get(): <%s> not found.", optionName.toString());
        		value = "";
        	}
		}
		
		return value;
    }

    @SuppressLint("UseSparseArrays")
    private static void loadOptions(Context context) {
        // Runs once per process; later calls keep the map in memory.
        if (options == null) {
            try (FileInputStream fis = context.openFileInput(APP_OPTIONS_FILE_NAME);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                Map<Integer, String> list = (Map<Integer, String>) ois.readObject();
                options = list;
                return;
            } catch (FileNotFoundException e) {
                // No saved options yet.
            } catch (Exception e) {
                LogEx.e(TAG, "loadOptions()");
            } 
            // Reached when the file is missing or unreadable, so loading starts from an empty map.
            options = new HashMap<>();
        }
    }

    private static void saveOptions(Context context) {
        try (FileOutputStream fos = context.openFileOutput(APP_OPTIONS_FILE_NAME, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(options);
        } catch (Exception e) {
            LogEx.e(TAG, e, "saveOptions()");
        }
    }
}
