/*
 * Shows a toast from any thread by posting it to the given activity's UI thread; the constructor
 * does all the work, so creating an instance is the call.
 */
package com.selvotro.utils;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

public final class ToastMessage
{
	/**
	 * isLong true selects LENGTH_LONG, false LENGTH_SHORT.
	 */
	public ToastMessage(final FragmentActivity appActivity, final String text, final boolean isLong)
	{
		appActivity.runOnUiThread
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					// The toast is built from the application context, not the activity itself.
					Toast.makeText(appActivity.getApplicationContext(), text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
				}
			}
		);
	}
}
