/*
 * Exercises Google sign-in, Play Games saved games and achievements through MDActivity, with no
 * Google services behind them. setUp makes the credential service unavailable and starts the
 * activity, so the startup sign-in fails. signIn then feeds a credential response straight into
 * the activity's GoogleApiHelper. Failures are produced by spying on a Play Games client and
 * returning a network-error task for one call. PlayGames' static getters are mocked only for the
 * duration of a try block, which must cover the moment the client is fetched. settle gives
 * asynchronous work twenty rounds of sleep and sync before the test reads the results.
 */
package com.selvotro.warspear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.selvotro.google.GoogleApiHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Google sign-in, cloud saves and achievements through MDActivity. */
@RunWith(RobolectricTestRunner.class)
public class GoogleGamesTest extends RunningActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		// No credential provider on this device.
		ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
		// The sync lets the failed startup sign-in reach the engine before each test begins.
		Engine.sync(start());
	}

	/** Google's sign-in service is not here: the test hands the callback the credential it would give. */
	private void signIn() throws Exception
	{
		// The helper is read from the activity's private field; handleSignIn gets the response a
		// successful credential request would return.
		GoogleApiHelper helper = ReflectionHelpers.getField(activity, "mGoogleApiHelper");
		helper.handleSignIn(new GetCredentialResponse(
				new GoogleIdTokenCredential.Builder().setId("hero@example.com").setIdToken("id-token-1").build()));
		Engine.sync(activity);
	}

	/** What a Play Games call answers with no network. */
	private static <T> Task<T> networkError()
	{
		// The task has already failed with a network status, so the code under test sees the
		// failure as soon as it checks the task.
		return Tasks.forException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR)));
	}

	/** Signs in with the saved games client watched, so that a test can have the service fail once. */
	private SnapshotsClient signInWatchingSaves() throws Exception
	{
		// The spy wraps a real client, so every call a test has not stubbed still runs normally.
		SnapshotsClient client = Mockito.spy(PlayGames.getSnapshotsClient(activity));
		// Only getSnapshotsClient is replaced, and only inside this block, so the spy takes effect
		// only if the client is fetched during sign-in.
		try (MockedStatic<PlayGames> games = Mockito.mockStatic(PlayGames.class, Mockito.CALLS_REAL_METHODS))
		{
			games.when(() -> PlayGames.getSnapshotsClient(Mockito.any())).thenReturn(client);
			signIn();
		}
		return client;
	}

	/** Shows the login dialog, which asks for the saved games list. */
	private Dialog showLogin() throws Exception
	{
		activity.showEnterLoginAndPassword("Log in", "Loading", "Enter", "Cancel", "Login", "", "Password", 16,
				"Save password", false, "or", "Facebook", false, "Save progress", "Saved games", "Help", "Help text",
				"Retry?", "Yes", "No", "Forgot password", "Restore account", "VK", false, "Yandex", false);
		// settle lets the saved games list load into the dialog before it is searched.
		settle();
		Dialog login = null;
		// If several shown dialogs hold the login view, the last one wins; the result is null if
		// none does.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.findViewById(R.id.enter_login_and_password) != null)
				login = dialog;
		return login;
	}

	/** The login dialog's block for the saved game with this profile line, or null. */
	private static View savedGame(Dialog login, String profile)
	{
		LinearLayout list = (LinearLayout) login.findViewById(R.id.enter_login_and_password_linear_layout);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			// Blocks with no profile line, or with a different one, are passed over.
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.savegame_block_profile);
			if (text != null && text.getText().toString().equals(profile))
				return list.getChildAt(i);
		}
		return null;
	}

	private void settle() throws Exception
	{
		// Twenty rounds of 25 ms, each followed by a full sync, give asynchronous answers at least
		// half a second to arrive.
		for (int i = 0; i < 20; i++)
		{
			Thread.sleep(25);
			Engine.sync(activity);
		}
	}

	@Test
	public void failedSignInIsNotConnected() throws Exception
	{
		settle();
		List<String> changes = Engine.calls("NativeOnGoogleApiConnectionChanged");
		// Only the last change is checked, since startup may report more than one.
		assertEquals("NativeOnGoogleApiConnectionChanged(false)", changes.get(changes.size() - 1));
		assertFalse(activity.mdGoogleApiIsConnected());
		assertFalse(activity.mdGoogleApiIsAvailable());
		// Before sign-in the token getter answers null, not an empty string.
		assertEquals(null, activity.mdGetGoogleAccessToken());

		signIn();
		assertTrue(activity.mdGoogleApiIsConnected());
		assertEquals("id-token-1", activity.mdGetGoogleAccessToken());
		changes = Engine.calls("NativeOnGoogleApiConnectionChanged");
		assertEquals("NativeOnGoogleApiConnectionChanged(true)", changes.get(changes.size() - 1));
	}

	@Test
	public void eachSilentSignInAsksWithAFreshNonce() throws Exception
	{
		// Google's credential service is not here: the one the helper holds records what it is asked, and fails.
		GoogleApiHelper helper = ReflectionHelpers.getField(activity, "mGoogleApiHelper");
		List<String> nonces = new ArrayList<String>();
		// The proxy records the nonce of the request's first credential option, then fails through
		// the callback in args[4], so each sign-in ends at once.
		ReflectionHelpers.setField(helper, "mCredentialManager", Proxy.newProxyInstance(CredentialManager.class.getClassLoader(),
				new Class<?>[] {CredentialManager.class}, (proxy, method, args) -> {
					GetCredentialRequest request = (GetCredentialRequest) args[1];
					nonces.add(((GetGoogleIdOption) request.getCredentialOptions().get(0)).getNonce());
					((CredentialManagerCallback<?, GetCredentialException>) args[4]).onError(new GetCredentialUnknownException("offline"));
					return null;
				}));
		for (int i = 0; i < 2; i++)
		{
			// A player who signed in before is signed in again silently.
			helper.getPreferences().setPreference("userLoggedOut", false);
			helper.getPreferences().setPreference("userLoginCanceled", false);
			helper.signIn(false);
		}
		assertEquals(2, nonces.size());
		// The two requests must carry different nonces.
		assertNotEquals(nonces.get(0), nonces.get(1));
	}

	@Test
	public void savedGameIsListedInTheLoginDialogAndLoadsBack() throws Exception
	{
		// A save before sign-in is refused and answers false.
		assertFalse(activity.wsSaveGoogleSaveGame("slot-1", "Level 7 ranger", "HERO-DATA-1"));
		signIn();
		assertTrue(activity.wsIsGoogleSaveGameInitialized());
		assertTrue(activity.wsSaveGoogleSaveGame("slot-1", "Level 7 ranger", "HERO-DATA-1"));
		settle();

		Dialog login = showLogin();
		// With a saved game present, the dialog shows the save-snapshots check box.
		assertEquals(View.VISIBLE, login.findViewById(R.id.chk_save_snapshots).getVisibility());
		savedGame(login, "Level 7 ranger").performClick();
		Engine.sync(activity);
		// Clicking the block closes the dialog and gives the engine the slot name as the first
		// argument, with an empty second argument.
		assertEquals(Arrays.asList("mdCloseDialogEnterLoginAndPassword(\"slot-1\", \"\", false, 3)"),
				Engine.calls("mdCloseDialogEnterLoginAndPassword"));

		activity.wsLoadGoogleSaveGame("slot-1");
		settle();
		assertEquals(Arrays.asList("NativeOnSnapshotLoadResult(\"HERO-DATA-1\")"), Engine.calls("NativeOnSnapshotLoadResult"));
	}

	@Test
	public void savesGoOnAfterAFailedOpenOrCommit() throws Exception
	{
		SnapshotsClient client = signInWatchingSaves();
		// The first commit fails on the network; the first open of slot-3 comes back without a snapshot.
		Mockito.doReturn(networkError())
				.doCallRealMethod().when(client).commitAndClose(Mockito.any(), Mockito.any());
		// An unstubbed DataOrConflict mock answers false for isConflict and null for getData,
		// which is an open that comes back without a snapshot.
		Mockito.doReturn(Tasks.forResult(Mockito.mock(SnapshotsClient.DataOrConflict.class)))
				.doCallRealMethod().when(client).open("slot-3", true, 3);
		// For each slot the first save is lost and the second must still go through, so each load
		// returns the second data.
		assertTrue(activity.wsSaveGoogleSaveGame("slot-2", "Level 1 ranger", "LOST-2"));
		assertTrue(activity.wsSaveGoogleSaveGame("slot-2", "Level 2 ranger", "HERO-DATA-2"));
		assertTrue(activity.wsSaveGoogleSaveGame("slot-3", "Level 1 mage", "LOST-3"));
		assertTrue(activity.wsSaveGoogleSaveGame("slot-3", "Level 2 mage", "HERO-DATA-3"));
		settle();

		activity.wsLoadGoogleSaveGame("slot-2");
		activity.wsLoadGoogleSaveGame("slot-3");
		settle();
		assertEquals(Arrays.asList("NativeOnSnapshotLoadResult(\"HERO-DATA-2\")", "NativeOnSnapshotLoadResult(\"HERO-DATA-3\")"),
				Engine.calls("NativeOnSnapshotLoadResult"));
		// Each loaded snapshot is given back.
		Mockito.verify(client, Mockito.times(2)).discardAndClose(Mockito.any());
	}

	@Test
	public void savedGamesListLoadsAgainAfterAFailedLoad() throws Exception
	{
		SnapshotsClient client = signInWatchingSaves();
		assertTrue(activity.wsSaveGoogleSaveGame("slot-4", "Level 3 druid", "HERO-DATA-4"));
		settle();
		Mockito.doReturn(networkError())
				.doCallRealMethod().when(client).load(true);
		// Only the first list load fails: the first dialog lacks the saved game, and the second,
		// which asks again, shows it.
		assertEquals(null, savedGame(showLogin(), "Level 3 druid"));
		assertTrue(savedGame(showLogin(), "Level 3 druid") != null);
	}

	@Test
	public void achievementsReachTheEngineAfterSignIn() throws Exception
	{
		assertTrue(activity.mdGoogleAchievementsIsAvailable());
		// Asked for before sign-in: queued, then sent once the player is signed in.
		assertTrue(activity.mdUnlockGoogleAchievement("first_blood"));
		signIn();
		settle();
		// The engine must get the queued unlock first and then the progress update, each with its
		// own flag.
		assertTrue(activity.mdSetGoogleAchievementProgress("explorer", 40));
		settle();
		assertEquals(Arrays.asList("NativeOnAchievementUpdateResult(\"first_blood\", true)",
				"NativeOnAchievementUpdateResult(\"explorer\", false)"), Engine.calls("NativeOnAchievementUpdateResult"));
		// The progress set above leaves the stored progress non-empty.
		assertFalse(activity.mdIsGoogleAchievementsProgressEmpty());
	}

	@Test
	public void achievementQueueGoesOnPastAFailedUnlock() throws Exception
	{
		AchievementsClient client = Mockito.spy(PlayGames.getAchievementsClient(activity));
		// Only lost_relic fails, so the queue must still send first_blood, and only first_blood
		// reaches the engine.
		Mockito.doReturn(networkError())
				.when(client).unlockImmediate("lost_relic");
		// The static mock stays in force through sign-in and settle, so queued unlocks sent after
		// sign-in go through the spy.
		try (MockedStatic<PlayGames> games = Mockito.mockStatic(PlayGames.class, Mockito.CALLS_REAL_METHODS))
		{
			games.when(() -> PlayGames.getAchievementsClient(Mockito.any())).thenReturn(client);
			assertTrue(activity.mdUnlockGoogleAchievement("lost_relic"));
			assertTrue(activity.mdUnlockGoogleAchievement("first_blood"));
			signIn();
			settle();
		}
		assertEquals(Arrays.asList("NativeOnAchievementUpdateResult(\"first_blood\", true)"),
				Engine.calls("NativeOnAchievementUpdateResult"));
	}
}
