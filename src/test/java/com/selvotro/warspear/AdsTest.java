/*
 * Robolectric tests that drive MDActivity's ad methods as the engine would, after start() brings
 * the activity up. Results are checked through the toasts a user would see, Robolectric's log and
 * the record of started activities. The main looper is idled after calls, so anything posted to
 * the UI thread runs before the assertions.
 */
package com.selvotro.warspear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.fyber.requesters.OfferWallRequester;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.Tapjoy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

/** Rewarded video and offer walls through their SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends RunningActivityTest
{
	@Before
	public void setUp()
	{
		start();
	}

	/**
	 * True if any log line under the tag matches the message exactly.
	 */
	private static boolean logged(String tag, String message)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.equals(message))
				return true;
		return false;
	}

	@Test
	public void appodealRewardedVideoShowsTheEnginesMessage()
	{
		// Init is refused for a package name other than the activity's own and accepted with the
		// right one.
		assertFalse(activity.mdAppodealInit("com.other.game", "app-key", "placement", 128));
		assertTrue(activity.mdAppodealInit(activity.getPackageName(), "app-key", "placement", 128));
		assertTrue(activity.mdAppodealIsInitialized());
		// Of the five messages only the second is checked: after show, the latest toast carries
		// it.
		activity.mdAppodealSetRewardedVideoCallbacksMessages("Loaded", "No video now", "Shown", "Finished", "Closed");
		shadowOf(Looper.getMainLooper()).idle();
		activity.mdAppodealShow(128, 42);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No video now", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tapjoyOfferWallShowsAndEarnedCurrencyIsTold() throws Exception
	{
		assertTrue(activity.initTapjoy("sdk-key", "offerwall"));
		// Init completes asynchronously, so the test polls every 20 ms for up to five seconds
		// before asserting.
		for (long deadline = System.currentTimeMillis() + 5000; !activity.isTapjoyInited() && System.currentTimeMillis() < deadline; )
			Thread.sleep(20);
		assertTrue(activity.isTapjoyInited());
		// The format takes the amount and then the currency name: 5 and "gems" give "You've earned
		// 5 gems".
		activity.mdTapjoySetMessages("You've earned %d %s");
		activity.showTapjoy("player-7");
		assertTrue(logged("tapjoy", "onContentShow for placement offerwall"));

		// Tapjoy's servers tell of currency earned on the offer wall.
		TJEarnedCurrencyListener earned = ReflectionHelpers.getStaticField(Tapjoy.class, "earnedCurrencyListener");
		earned.onEarnedCurrency("gems", 5);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("You've earned 5 gems", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fyberOfferWallResultComesBackThroughTheActivity()
	{
		// The wall must start for a result with request code 1235, carrying the player id as the
		// "user_id" extra.
		assertTrue(activity.wsFyberConfigure("app-1", "security-1"));
		activity.wsFyberShow("player-7", true);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult wall = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(OfferWallRequester.ACTION_OFFER_WALL, wall.intent.getAction());
		assertEquals(1235, wall.requestCode);
		assertEquals("player-7", wall.intent.getStringExtra("user_id"));

		// While the wall is open, another show starts nothing; its result makes the plugin idle again.
		activity.wsFyberShow("player-7", true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
		// A RESULT_OK with no data is enough to free the plugin.
		shadowOf(activity).receiveResult(wall.intent, Activity.RESULT_OK, null);
		activity.wsFyberShow("player-7", true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1235, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void fyberOfferWallOpensOverARecreatedActivity()
	{
		assertTrue(activity.wsFyberConfigure("app-1", "security-1"));
		activity.wsFyberShow("player-7", true);
		shadowOf(Looper.getMainLooper()).idle();
		// The screen is recreated and the first activity collected; the engine shows the wall for another player.
		Object context = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "fyber"), "context");
		// The old activity goes through pause, stop and destroy before its weak reference is
		// cleared.
		controller.pause().stop().destroy();
		ReflectionHelpers.setField(context, "activity", new WeakReference<FragmentActivity>(null));
		// start() builds a fresh activity; the wall must open from it and carry the new player id.
		start();
		assertTrue(activity.wsFyberConfigure("app-1", "security-1"));
		activity.wsFyberShow("player-8", true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("player-8", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("user_id"));
	}
}
