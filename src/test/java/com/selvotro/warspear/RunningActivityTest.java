/*
 * Base for tests that need a running MDActivity. start builds and sets it up, records its
 * controller, and exposes it through controller and activity, which each later start overwrites.
 * The @After step tears down every recorded activity not yet destroyed.
 */
package com.selvotro.warspear;

import android.content.Intent;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts MDActivity as the program starts, and takes each activity a test started through pause,
 * stop and destroy, so the next test starts with no live instance.
 */
public abstract class RunningActivityTest
{
	private final List<ActivityController<MDActivity>> started = new ArrayList<ActivityController<MDActivity>>();
	protected ActivityController<MDActivity> controller;
	protected MDActivity activity;

	protected MDActivity start(Intent intent)
	{
		controller = Robolectric.buildActivity(MDActivity.class, intent).setup();
		started.add(controller);
		return activity = controller.get();
	}

	protected MDActivity start()
	{
		return start(null);
	}

	@After
	public void destroyStarted()
	{
		for (ActivityController<MDActivity> each : started)
			if (!each.get().isDestroyed())
				each.pause().stop().destroy();
	}
}
