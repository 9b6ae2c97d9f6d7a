/*
 * Launches MDActivity and finishes at once, so this screen is not left on the back stack.
 */
package com.selvotro.warspear;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the game anew: MDActivity restarts through here after a permission denial.
 */
public class LoaderActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, MDActivity.class));
		finish();
	}
}
