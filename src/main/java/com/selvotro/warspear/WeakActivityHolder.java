/*
 * Lets static code reach the current activity without keeping it alive; get() gives null once it
 * is collected and needs set() called first.
 */
package com.selvotro.warspear;

import java.lang.ref.WeakReference;

public class WeakActivityHolder {

	public static void set(MDActivity activity){
		mWeakActivity = new WeakReference<MDActivity>(activity);
	}

	public static MDActivity get(){
		return mWeakActivity.get();
	}

	private static WeakReference<MDActivity> mWeakActivity;
}
