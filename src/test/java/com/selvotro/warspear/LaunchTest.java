/*
 * Runs MDActivity through setup, three drawn frames, then pause, stop and destroy, and prints
 * every engine call. It checks that the first appearance of each life-cycle call comes in the
 * expected order. It also checks that the battery broadcast sent beforehand reached the engine
 * exactly once.
 */
package com.selvotro.warspear;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The program's start (README): the launcher activity with the engine stand-in, through its whole
 * life cycle, printing what the engine received.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	@Test
	public void runsThroughItsLifeCycle() throws Exception
	{
		// The device's battery state, which the activity hears of when it registers for it.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
		ActivityController<MDActivity> controller = Robolectric.buildActivity(MDActivity.class).setup();
		Engine.drawFrames(controller.get(), 3);
		controller.pause().stop().destroy();
		// Runs anything the destroy posted to the main looper before the recorded calls are read.
		shadowOf(Looper.getMainLooper()).idle();

		List<String> names = new ArrayList<String>();
		for (String call : Engine.calls())
		{
			System.out.println("engine: " + call);
			// Reduces each recorded call to the name before its parenthesis. Only the first
			// occurrence is kept, so the three frames count once.
			String name = call.substring(0, call.indexOf('('));
			if (!names.contains(name))
				names.add(name);
		}
		// Drops every other engine call, so the assertion checks only the relative order of these
		// ten, whatever else the activity calls in between.
		names.retainAll(Arrays.asList("mdInitGlobalPtr", "mdInitFileSystem", "mdStart", "mdResume",
				"onSurfaceCreated", "onSurfaceChanged", "onDrawFrame", "mdPause", "mdStop", "mdDestroy"));
		assertEquals(Arrays.asList("mdInitGlobalPtr", "mdInitFileSystem", "mdStart", "mdResume",
				"onSurfaceCreated", "onSurfaceChanged", "onDrawFrame", "mdPause", "mdStop", "mdDestroy"), names);
		// Level 80 with a charging status arrives as (80, true), and only once.
		assertEquals(Arrays.asList("mdOnBatteryStatusChange(80, true)"), Engine.calls("mdOnBatteryStatusChange"));
	}
}
