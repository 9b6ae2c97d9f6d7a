/*
 * Declares the JNI entry points into the native engine. They cover setup (global pointer and file
 * system), lifecycle (start, pause, resume, stop, destroy), input and system events (touch, date,
 * battery), GL surface callbacks and logging. Every method is static native, so its body lives in
 * a native library. Calling one before that library is loaded throws UnsatisfiedLinkError.
 */
package com.selvotro.mobiledragon;

import android.content.res.AssetManager;

import androidx.fragment.app.FragmentActivity;

public class Native {

    public static native void mdInitGlobalPtr(
            FragmentActivity activity,
            Utils utils
    );

    public static native void mdInitFileSystem(
            AssetManager assetMgr,
            String writablePath,
            String diffPath
    );

    public static native void mdStart();

    public static native void mdDestroy();

    public static native void mdStop();

    public static native void mdPause();

    public static native void mdResume();

    /**
     * The down state is passed as an int rather than a boolean, and the native side interprets it.
     */
    public static native void mdTouch(
            float x,
            float y,
            int down
    );

    public static native void mdDateCallback(
            int year,
            int month,
            int day,
            int hour,
            int minute,
            int second
    );

    public static native void mdOnBatteryStatusChange(
            int level,
            boolean charging
    );

    public static native void onSurfaceCreated(boolean isGlEs2);

    public static native void onSurfaceChanged(
            int width,
            int height,
            float density,
            boolean xlargeScreen
    );

    public static native void onDrawFrame();

    public static native boolean IsOpenGLES2Preferred(
            int majorVersion,
            int minorVersion
    );

    public static native void mdLog(String str);
}
