/*
 * Covers how the game recovers from trouble. An uncaught exception leaves a Java dump and finishes
 * the activity, and the renderer ignores a surface when no activity is held. The binary log is
 * buffered until the engine triggers it. A denied notification permission sends the player through
 * LoaderActivity back to MDActivity. logs collects the ShadowLog messages for one tag in order.
 */
package com.selvotro.warspear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Looper;

import com.selvotro.utils.permissions.DenialReporter;
import com.selvotro.utils.permissions.UserStatus;
import com.selvotro.utils.permissions.UserStatusChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** Java dump on an uncaught exception, the binary log, and the restart after a permission denial. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest extends RunningActivityTest
{
	private static List<String> logs(String tag)
	{
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			lines.add(item.msg);
		return lines;
	}

	/** The device's permission table: notifications are a dangerous (runtime) permission. */
	@Before
	public void deviceKnowsNotificationsAreDangerous()
	{
		PermissionInfo info = new PermissionInfo();
		info.name = Manifest.permission.POST_NOTIFICATIONS;
		info.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(info);
	}

	@Test
	public void uncaughtExceptionIsDumpedAndTheActivityFinishes() throws Exception
	{
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// Clearing the handler before start() means the dump can only come from a handler
		// installed during start(). The previous handler is restored in finally, so later tests
		// keep it.
		Thread.setDefaultUncaughtExceptionHandler(null);
		try
		{
			MDActivity activity = start();
			Thread thread = new Thread(() -> { throw new IllegalStateException("engine thread broke"); });
			thread.start();
			// join returns once the thread has died and its handler has run. The idle then runs
			// anything that handler posted to the main looper before the checks.
			thread.join();
			shadowOf(Looper.getMainLooper()).idle();

			String dump = new String(Files.readAllBytes(new File(activity.getFilesDir(), "warspear_javadump.txt").toPath()));
			assertTrue(dump.contains("java.lang.IllegalStateException: engine thread broke"));
			assertTrue(activity.isFinishing());
			// Expects the exception text in the second GoogleAnalytics log line. That line
			// separates class and message with " : " rather than the dump's ": ".
			assertTrue(logs("GoogleAnalytics").get(1).contains("java.lang.IllegalStateException : engine thread broke"));
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void surfaceCreatedAfterTheActivityWasCollectedReachesNoEngine()
	{
		// With no activity held, onSurfaceCreated must record no engine call.
		WeakActivityHolder.set(null);
		new MDRenderer(true).onSurfaceCreated(Mockito.mock(GL10.class), null);
		assertEquals(0, Engine.calls("onSurfaceCreated").size());
	}

	@Test
	public void binaryLogComesOutWhenTheEngineTriggersIt()
	{
		MDActivity activity = start();
		activity.pushBinaryLog("Net", "sent %s", "42 bytes");
		activity.pushBinaryLog("Net", "closed", "");
		// Nothing is logged before triggerBinaryLog. The format takes its argument, giving "Net:
		// sent 42 bytes".
		assertTrue(logs("BinaryLog").isEmpty());
		activity.triggerBinaryLog();
		List<String> expected = new ArrayList<String>();
		expected.add("Net: sent 42 bytes");
		expected.add("Net: closed");
		assertEquals(expected, logs("BinaryLog"));
		// A second trigger logs nothing new, so the buffer is emptied once it is flushed.
		activity.triggerBinaryLog();
		assertEquals(expected, logs("BinaryLog"));

		activity.dbgDisplayLog("engine says hello");
		assertTrue(logs(MDActivity.TAG).contains("engine says hello"));
		// Utils.trackErrorMessage ends up logged under ErrorReporter with the message unchanged,
		// percent sign included.
		new com.selvotro.mobiledragon.Utils(activity).trackErrorMessage("disk 100% full");
		assertTrue(logs("ErrorReporter").contains("disk 100% full"));
	}

	@Test
	public void deniedPermissionRestartsTheGameThroughTheLoader() throws Exception
	{
		MDActivity activity = start();
		// Notifications were never granted, so the activity's permission flow sees them as denied.
		assertFalse(DenialReporter.isGranted(activity, Manifest.permission.POST_NOTIFICATIONS));
		// Waits up to ten seconds, idling the main looper every 100 ms, for the activity to finish
		// itself.
		for (long deadline = System.currentTimeMillis() + 10000; !activity.isFinishing() && System.currentTimeMillis() < deadline; )
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Intent loader = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoaderActivity.class.getName(), loader.getComponent().getClassName());
		// Destroys the MDActivity now, since the loader starts a new one.
		destroyStarted();

		// Built with the very intent MDActivity started, so the loader gets whatever that intent
		// carries.
		LoaderActivity loaderActivity = Robolectric.buildActivity(LoaderActivity.class, loader).create().get();
		assertTrue(loaderActivity.isFinishing());
		assertEquals(MDActivity.class.getName(), shadowOf(loaderActivity).getNextStartedActivity().getComponent().getClassName());
		// After the round trip, the compound status is still DENIED.
		assertEquals(UserStatus.DENIED, new UserStatusChecker(activity).getCompoundStatus());
	}

	@Test
	public void userStatusNeverBecomesMilderUnlessGranted()
	{
		// Denials only move toward the more severe: DENIED after DENIED_WITH_DO_NOT_SHOW_AGAIN
		// becomes DENIED_PERMANENTLY. Yet GRANTED replaces even DENIED_PERMANENTLY, and
		// getSevereStatus picks the harsher of GRANTED and DENIED.
		assertEquals(UserStatus.DENIED_PERMANENTLY, UserStatus.DENIED_WITH_DO_NOT_SHOW_AGAIN.getUpdatedStatus(UserStatus.DENIED));
		assertEquals(UserStatus.DENIED_PERMANENTLY, UserStatus.DENIED_PERMANENTLY.getUpdatedStatus(UserStatus.DENIED));
		assertEquals(UserStatus.DENIED_WITH_DO_NOT_SHOW_AGAIN, UserStatus.DENIED.getUpdatedStatus(UserStatus.DENIED_WITH_DO_NOT_SHOW_AGAIN));
		assertEquals(UserStatus.GRANTED, UserStatus.DENIED_PERMANENTLY.getUpdatedStatus(UserStatus.GRANTED));
		assertEquals(UserStatus.DENIED, UserStatus.GRANTED.getSevereStatus(UserStatus.DENIED));
	}

	@Test
	public void userStatusCheckerFollowsTheLiveState()
	{
		MDActivity activity = start();
		// Denied once: the rationale is to be shown.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
		assertEquals(UserStatus.DENIED, new UserStatusChecker(activity).getCompoundStatus());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		UserStatusChecker granted = new UserStatusChecker(activity);
		assertEquals(UserStatus.GRANTED, granted.getCompoundStatus());
		// Once granted, no permission is listed as denied, and DenialReporter agrees.
		assertEquals(0, granted.getDeniedPerms().length);
		assertTrue(DenialReporter.isGranted(activity, Manifest.permission.POST_NOTIFICATIONS));
	}
}
