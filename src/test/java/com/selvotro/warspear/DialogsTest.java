/*
 * Robolectric tests that open each engine dialog through MDActivity, check the captions it shows,
 * type into its fields and press its buttons. The calls the engine received are then compared, as
 * Engine.calls records them in formatted strings. shown idles the main looper and returns the
 * newest dialog. click performs a click and then waits on Engine.sync, so the engine's calls are
 * recorded before the assertions.
 */
package com.selvotro.warspear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The dialogs the engine opens: captions shown, input handed back to the engine. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest extends RunningActivityTest
{
	@Before
	public void setUp()
	{
		start();
	}

	/**
	 * Idling first lets a dialog posted to the UI thread appear; ShadowDialog then returns the one
	 * shown last.
	 */
	private Dialog shown()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * The id must name an EditText; any other view fails the cast.
	 */
	private static void type(Dialog dialog, int id, String text)
	{
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private void click(Dialog dialog, int id) throws InterruptedException
	{
		// performClick runs the button's listener at once on the test thread.
		dialog.findViewById(id).performClick();
		Engine.sync(activity);
	}

	private void showLogin(boolean facebook)
	{
		// Positional captions and flags: facebook toggles the Facebook button, "hero" is the
		// preset login, and the false after "VK" is why btn_vkontakte is asserted hidden.
		activity.showEnterLoginAndPassword("Log in", "Loading", "Enter", "Cancel", "Login", "hero", "Password", 16,
				"Save password", true, "or", "Facebook", facebook, "Save progress", "Saved", "Help", "Help text",
				"Retry?", "Yes", "No", "Forgot password", "Restore account", "VK", false, "Yandex", false);
	}

	@Test
	public void loginDialogSendsLoginPasswordAndButton() throws Exception
	{
		showLogin(true);
		Dialog dialog = shown();
		assertEquals("Log in", text(dialog, R.id.lbl_title));
		assertEquals("hero", text(dialog, R.id.username_edit));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_facebook).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.btn_vkontakte).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.chk_save_snapshots).getVisibility());

		// Restore password reaches the engine as mdOpenURIByType(12), checked at the end of the
		// test.
		click(dialog, R.id.btn_restore_password);
		type(dialog, R.id.password_edit, "secret1");
		// Submit sends login, password, the save flag and button 1, then closes the dialog.
		click(dialog, R.id.btn_submit);
		assertFalse(dialog.isShowing());

		// The earlier dialog reference is checked again after this show, so the show must update
		// that same dialog: Facebook button hidden, password cleared.
		showLogin(false);
		assertEquals(View.GONE, dialog.findViewById(R.id.btn_facebook).getVisibility());
		assertEquals("", text(dialog, R.id.password_edit));
		// Clicked although hidden, since performClick ignores visibility; the call carries button
		// 2 and an empty password.
		click(shown(), R.id.btn_facebook);
		assertEquals(Arrays.asList("mdCloseDialogEnterLoginAndPassword(\"hero\", \"secret1\", true, 1)",
				"mdCloseDialogEnterLoginAndPassword(\"hero\", \"\", true, 2)"),
				Engine.calls("mdCloseDialogEnterLoginAndPassword"));
		assertEquals(Arrays.asList("mdOpenURIByType(12)"), Engine.calls("mdOpenURIByType"));
	}

	@Test
	public void captchaShowsTheEnginesPixelsAndSendsTheText() throws Exception
	{
		// ARGB ints for a 3 by 2 image, row by row, so index 2 (0xFFFF0000) is the pixel at (2, 0)
		// checked below.
		int[] pixels = { 0xFF000000, 0xFFFFFFFF, 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF000000 };
		activity.showDialogCaptcha("OK", "Cancel", "Captcha", "Type the letters", pixels, 3, 2);
		Dialog dialog = shown();
		assertEquals("Type the letters", text(dialog, R.id.captcha_text));
		BitmapDrawable image = (BitmapDrawable) ((ImageView) dialog.findViewById(R.id.captcha_image)).getDrawable();
		assertEquals(3, image.getBitmap().getWidth());
		assertEquals(0xFFFF0000, image.getBitmap().getPixel(2, 0));

		type(dialog, R.id.captcha_edit, "x7k");
		click(dialog, R.id.btn_submit);
		assertEquals(Arrays.asList("mdCloseDialogCaptcha(\"x7k\", true)"), Engine.calls("mdCloseDialogCaptcha"));
	}

	/**
	 * Back on each of five dialogs must cancel it: captcha and user input report empty text with
	 * false, and the others are only counted once each.
	 */
	@Test
	public void backOnADialogTellsTheEngineItWasCancelled() throws Exception
	{
		activity.showDialogCaptcha("OK", "Cancel", "Captcha", "Type the letters", new int[] { 0xFF000000 }, 1, 1);
		shown().onBackPressed();
		activity.showChangeEmailDialog("OK", "Cancel", "New e-mail", "E-mail", "Password", "Repeat", "Bad e-mail",
				"Latin only", "Too short", "Not equal", 16);
		shown().onBackPressed();
		activity.showChangePasswordDialog("OK", "Cancel", "Password", "Old", "New", "Repeat", "Save", false,
				"Not equal", "Too short", "Latin only", "Wrong old password", 16);
		shown().onBackPressed();
		activity.showLoginConfirmDialog("OK", "Cancel", "Confirm your login", "Save password", false, 16);
		shown().onBackPressed();
		activity.showUserInput("Name", "Your hero's name", "OK", "Cancel", 12, "");
		shown().onBackPressed();
		// One sync after all five backs collects every close call.
		Engine.sync(activity);
		assertEquals(Arrays.asList("mdCloseDialogCaptcha(\"\", false)"), Engine.calls("mdCloseDialogCaptcha"));
		assertEquals(1, Engine.calls("mdCloseChangeEmailDialog").size());
		assertEquals(1, Engine.calls("mdCloseChangePasswordDialog").size());
		assertEquals(1, Engine.calls("mdCloseLoginConfirmDialog").size());
		assertEquals(Arrays.asList("mdCloseUserInputDialog(\"\", false)"), Engine.calls("mdCloseUserInputDialog"));
	}

	@Test
	public void changeEmailChecksTheEmailAndThePasswords() throws Exception
	{
		activity.showChangeEmailDialog("OK", "Cancel", "New e-mail", "E-mail", "Password", "Repeat", "Bad e-mail",
				"Latin only", "Too short", "Not equal", 16);
		Dialog dialog = shown();
		type(dialog, R.id.email_edit, "hero@mail");
		type(dialog, R.id.password_edit, "secret1");
		type(dialog, R.id.repeat_password_edit, "secret2");
		click(dialog, R.id.btn_submit);
		assertEquals("Bad e-mail", ShadowToast.getTextOfLatestToast());

		type(dialog, R.id.email_edit, "hero@mail.example");
		click(dialog, R.id.btn_submit);
		assertEquals("Not equal", ShadowToast.getTextOfLatestToast());
		// A failed check shows a toast and keeps the dialog open, and nothing reaches the engine.
		assertTrue(dialog.isShowing());

		type(dialog, R.id.repeat_password_edit, "secret1");
		click(dialog, R.id.btn_submit);
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("mdCloseChangeEmailDialog(\"hero@mail.example\", \"secret1\", \"secret1\", true)"),
				Engine.calls("mdCloseChangeEmailDialog"));
	}

	@Test
	public void changePasswordChecksTheNewAndTheOldPassword() throws Exception
	{
		activity.showChangePasswordDialog("OK", "Cancel", "Password", "Old", "New", "Repeat", "Save", false,
				"Not equal", "Too short", "Latin only", "Wrong old password", 16);
		Dialog dialog = shown();
		assertEquals("Old", text(dialog, R.id.old_password_label));
		type(dialog, R.id.old_password_edit, "old");
		// Length is checked before the old password: "short" has 5 letters and fails as "Too
		// short" while the old one is still "old".
		type(dialog, R.id.password_edit, "short");
		type(dialog, R.id.confirm_password_edit, "short");
		click(dialog, R.id.btn_submit);
		assertEquals("Too short", ShadowToast.getTextOfLatestToast());

		// With the 7-letter "secret1" as the new password, the old password "old" is now refused;
		// "oldsecret" is accepted below.
		type(dialog, R.id.password_edit, "secret1");
		type(dialog, R.id.confirm_password_edit, "secret1");
		click(dialog, R.id.btn_submit);
		assertEquals("Wrong old password", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		type(dialog, R.id.old_password_edit, "oldsecret");
		((CheckBox) dialog.findViewById(R.id.save_password)).setChecked(true);
		click(dialog, R.id.btn_submit);
		assertEquals(Arrays.asList("mdCloseChangePasswordDialog(\"oldsecret\", \"secret1\", \"secret1\", true, true)"),
				Engine.calls("mdCloseChangePasswordDialog"));
	}

	@Test
	public void confirmLoginSendsThePassword() throws Exception
	{
		activity.showLoginConfirmDialog("OK", "Cancel", "Confirm your login", "Save password", true, 16);
		Dialog dialog = shown();
		assertEquals("Confirm your login", text(dialog, R.id.message_text));
		type(dialog, R.id.password_edit, "secret1");
		// Cancel still hands the typed password to the engine, with false as the first argument.
		click(dialog, R.id.btn_cancel);
		assertEquals(Arrays.asList("mdCloseLoginConfirmDialog(false, \"secret1\", true)"),
				Engine.calls("mdCloseLoginConfirmDialog"));
	}

	@Test
	public void userInputIsValidatedByTheEngine() throws Exception
	{
		activity.showUserInput("Name", "Your hero's name", "OK", "Cancel", 12, "");
		Dialog dialog = shown();
		// An empty value is refused with "The value is empty" and the dialog stays open, although
		// that text was never passed in.
		click(dialog, R.id.btn_submit);
		assertEquals("The value is empty", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		// The limit of 12 cuts the 16-character "Gandalf the Grey" to "Gandalf the ", trailing
		// space kept.
		type(dialog, R.id.input_box, "Gandalf the Grey");
		assertEquals("Gandalf the ", text(dialog, R.id.input_box));
		click(dialog, R.id.btn_submit);
		assertFalse(dialog.isShowing());

		activity.showUserInput("Name", "Again", "OK", "Cancel", 12, "Frodo");
		shown();
		// Closing from the engine side reports a cancel with empty text, although "Frodo" was
		// preset.
		activity.closeUserInput();
		Engine.sync(activity);
		assertFalse(dialog.isShowing());
		List<String> expected = Arrays.asList("mdCloseUserInputDialog(\"Gandalf the \", true)",
				"mdCloseUserInputDialog(\"\", false)");
		assertEquals(expected, Engine.calls("mdCloseUserInputDialog"));
	}
}
