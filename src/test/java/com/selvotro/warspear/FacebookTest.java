/*
 * Drives MDActivity's Facebook entry points under Robolectric and checks what reaches the Facebook
 * SDK and the engine. Each test starts the activity through startWithFacebook, which requires SDK
 * init to succeed. A login is either set directly on the SDK or produced by answering the screen
 * the activity launched. logOut clears the SDK's static login state after every test. Results are
 * read with Engine.calls after Engine.sync has let the queued render-thread and UI-thread work
 * finish.
 */
package com.selvotro.warspear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.Profile;
import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

/** Facebook login, sharing, invites and app events; Facebook's servers are not here. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends RunningActivityTest
{
	/**
	 * The same id goes to SDK init and into every token, so each token belongs to the app the SDK
	 * was set up for.
	 */
	private static final String APP_ID = "100000000000000";

	private void startWithFacebook(Intent intent)
	{
		assertTrue(start(intent).wsFacebookSdkInit(APP_ID, "client-token"));
	}

	@After
	public void logOut()
	{
		// The current token and profile are static SDK state; left set, they would carry a login
		// into the next test.
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}

	/** The player's token, valid for an hour, with the given permissions. */
	private static AccessToken token(Collection<String> permissions)
	{
		// Expiry is one hour from now (3600000 ms), so the token stays valid for the whole test.
		return new AccessToken("fb-token-1", APP_ID, "4242", permissions, null, null,
				AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000), new Date(), new Date());
	}

	/** Tries begin behind Facebook's login: a current token and profile, set through the SDK's API. */
	private static void loggedIn(String... permissions)
	{
		AccessToken.setCurrentAccessToken(token(Arrays.asList(permissions)));
		Profile.setCurrentProfile(new Profile("4242", "Aria", null, "Storm", "Aria Storm", null));
	}

	/** Ends the SDK's screen as a user's cancel does: the SDK's activity answers with the call's id. */
	private void cancelStartedScreen() throws Exception
	{
		// This removes the oldest activity started for a result, so successive calls answer the
		// screens in launch order.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED,
				NativeProtocol.createProtocolResultIntent(started.intent, null, new FacebookOperationCanceledException()));
		// The sync lets whatever the activity does with the result reach the engine log before the
		// test reads it.
		Engine.sync(activity);
	}

	/** Ends Facebook's login screen as a granted login does: a token with the permissions that were asked for. */
	private void grantStartedLogin() throws Exception
	{
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// The login request travels inside the started intent; reading it back gives the exact
		// permissions asked for, which the granted token then carries.
		LoginClient.Request request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra(LoginFragment.RESULT_KEY,
				LoginClient.Result.Companion.createTokenResult(request, token(request.getPermissions()))));
		Engine.sync(activity);
	}

	@Test
	public void appEventsFlowToTheSdkAndSendingIsRemembered()
	{
		startWithFacebook(null);
		// Debug mode with the APP_EVENTS behavior makes the SDK log its events, and the log is
		// where the test looks for them.
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		activity.wsFacebookSdkAppEvent("hero_level_up");
		activity.wsFacebookSdkAppEventAddParam("level", "17");
		activity.wsFacebookSdkAppEventFlush();
		boolean logged = false;
		// Any log line holding both the event name and the parameter in JSON form counts, so the
		// flush must have sent the parameter together with the event.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			logged |= item.msg.contains("hero_level_up") && item.msg.contains("\"level\":\"17\"");
		assertTrue(logged);

		// On a fresh install sending is off: off leaves both SDK flags off, on turns them on.
		activity.wsFacebookSdkAppEventSending(false);
		assertFalse(FacebookSdk.getAutoLogAppEventsEnabled());
		assertFalse(FacebookSdk.getAdvertiserIDCollectionEnabled());
		activity.wsFacebookSdkAppEventSending(true);
		assertTrue(FacebookSdk.getAutoLogAppEventsEnabled());
		assertTrue(FacebookSdk.getAdvertiserIDCollectionEnabled());
		// The choice is also persisted: a fresh preferences object reads it back as enabled.
		assertTrue(new FacebookAppEventsLoggerPreferences(activity).isEnabled());
	}

	@Test
	public void loginOpensTheLoginScreenAndItsResultReachesTheEngine() throws Exception
	{
		startWithFacebook(null);
		assertFalse(activity.wsFacebookSdkIsLoggedIn());
		// Before login the token getter answers an empty string, not null.
		assertEquals("", activity.wsFacebookSdkGetToken());
		activity.wsFacebookSdkLogin();
		// peek leaves the started screen queued, so cancelStartedScreen can answer it next.
		assertEquals("com.facebook.FacebookActivity",
				shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
		cancelStartedScreen();

		// The second attempt is granted, so the engine must hear the failure from the cancel first
		// and then the success.
		activity.wsFacebookSdkLogin();
		grantStartedLogin();
		assertTrue(activity.wsFacebookSdkIsLoggedIn());
		assertEquals("fb-token-1", activity.wsFacebookSdkGetToken());
		assertEquals(Arrays.asList("NativeOnFacebookActionResult(0, \"Facebook login failed\")",
				"NativeOnFacebookActionResult(1, \"Facebook logged in\")"), Engine.calls("NativeOnFacebookActionResult"));
	}

	@Test
	public void shareAndInviteResultsReachTheEngine() throws Exception
	{
		startWithFacebook(null);
		// Share and invite run behind a login set directly on the SDK, with no login screen
		// involved.
		loggedIn("email", "user_friends");
		activity.wsFacebookSdkShare("Warspear", "Join me", "Come and play", "https://example.com/warspear");
		cancelStartedScreen();
		activity.wsFacebookSdkInviteFriends();
		cancelStartedScreen();
		// Each cancelled screen must still reach the engine, each with its own result code and an
		// empty message.
		assertEquals(Arrays.asList("NativeOnFacebookActionResult(8, \"\")", "NativeOnFacebookActionResult(5, \"\")"),
				Engine.calls("NativeOnFacebookActionResult"));

		// Opening a page starts a plain activity, not one for a result, whose data is the site
		// address with the page name appended.
		activity.wsFacebookSdkOpenPage("warspear");
		assertEquals("https://facebook.com/warspear", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void appLinkRequestIdsAreHandedOverAfterInit() throws Exception
	{
		Bundle appLinkData = new Bundle();
		// The engine gets only the request_ids query value of target_url, comma-separated as
		// given.
		appLinkData.putString("target_url", "https://example.com/play?ref=notif&request_ids=111,222");
		startWithFacebook(new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLinkData));
		// The ids are handed over only after init, on the render thread, so the test syncs before
		// it reads the calls.
		Engine.sync(activity);
		assertEquals(Arrays.asList("NativeOnFacebookActionResult(6, \"111,222\")"), Engine.calls("NativeOnFacebookActionResult"));
	}
}
