package com.selvotro.warspear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.credentials.GetCredentialResponse;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.selvotro.google.GoogleApiHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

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
		Engine.sync(start());
	}

	/** Google's sign-in service is not here: the test hands the callback the credential it would give. */
	private void signIn() throws Exception
	{
		GoogleApiHelper helper = ReflectionHelpers.getField(activity, "mGoogleApiHelper");
		helper.handleSignIn(new GetCredentialResponse(
				new GoogleIdTokenCredential.Builder().setId("hero@example.com").setIdToken("id-token-1").build()));
		Engine.sync(activity);
	}

	private void settle() throws Exception
	{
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
		assertEquals("NativeOnGoogleApiConnectionChanged(false)", changes.get(changes.size() - 1));
		assertFalse(activity.mdGoogleApiIsConnected());
		assertFalse(activity.mdGoogleApiIsAvailable());
		assertEquals(null, activity.mdGetGoogleAccessToken());

		signIn();
		assertTrue(activity.mdGoogleApiIsConnected());
		assertEquals("id-token-1", activity.mdGetGoogleAccessToken());
		changes = Engine.calls("NativeOnGoogleApiConnectionChanged");
		assertEquals("NativeOnGoogleApiConnectionChanged(true)", changes.get(changes.size() - 1));
	}

	@Test
	public void savedGameIsListedInTheLoginDialogAndLoadsBack() throws Exception
	{
		assertFalse(activity.wsSaveGoogleSaveGame("slot-1", "Level 7 ranger", "HERO-DATA-1"));
		signIn();
		assertTrue(activity.wsIsGoogleSaveGameInitialized());
		assertTrue(activity.wsSaveGoogleSaveGame("slot-1", "Level 7 ranger", "HERO-DATA-1"));
		settle();

		activity.showEnterLoginAndPassword("Log in", "Loading", "Enter", "Cancel", "Login", "", "Password", 16,
				"Save password", false, "or", "Facebook", false, "Save progress", "Saved games", "Help", "Help text",
				"Retry?", "Yes", "No", "Forgot password", "Restore account", "VK", false, "Yandex", false);
		settle();
		Dialog login = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.findViewById(R.id.enter_login_and_password) != null)
				login = dialog;
		assertEquals(View.VISIBLE, login.findViewById(R.id.chk_save_snapshots).getVisibility());
		LinearLayout list = (LinearLayout) login.findViewById(R.id.enter_login_and_password_linear_layout);
		View block = list.getChildAt(list.getChildCount() - 1);
		assertEquals("Level 7 ranger", ((TextView) block.findViewById(R.id.savegame_block_profile)).getText().toString());
		block.performClick();
		Engine.sync(activity);
		assertEquals(Arrays.asList("mdCloseDialogEnterLoginAndPassword(\"slot-1\", \"\", false, 3)"),
				Engine.calls("mdCloseDialogEnterLoginAndPassword"));

		activity.wsLoadGoogleSaveGame("slot-1");
		settle();
		assertEquals(Arrays.asList("NativeOnSnapshotLoadResult(\"HERO-DATA-1\")"), Engine.calls("NativeOnSnapshotLoadResult"));
	}

	@Test
	public void achievementsReachTheEngineAfterSignIn() throws Exception
	{
		assertTrue(activity.mdGoogleAchievementsIsAvailable());
		// Asked for before sign-in: queued, then sent once the player is signed in.
		assertTrue(activity.mdUnlockGoogleAchievement("first_blood"));
		signIn();
		settle();
		assertTrue(activity.mdSetGoogleAchievementProgress("explorer", 40));
		settle();
		assertEquals(Arrays.asList("NativeOnAchievementUpdateResult(\"first_blood\", true)",
				"NativeOnAchievementUpdateResult(\"explorer\", false)"), Engine.calls("NativeOnAchievementUpdateResult"));
		assertFalse(activity.mdIsGoogleAchievementsProgressEmpty());
	}
}
