/*
 * Drives the soft keyboard as an input method would, through the InputConnection the GL view
 * creates, and checks the engine calls that result. Most tests show the keyboard with showAbc,
 * perform edits and call Engine.sync before reading what the engine received. inputEvents filters
 * that record down to text and key events, so visibility and life-cycle calls do not disturb the
 * expected order. One test instead drives KeyboardHeightWatcher on its own, against a mocked view
 * and the main looper.
 */
package com.selvotro.warspear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.selvotro.mobiledragon.input.KeyboardHeightWatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Text input from the input method to the engine, through SoftKeyboard, Editor and Connection. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest extends RunningActivityTest
{
	@Before
	public void setUp()
	{
		// start() comes from RunningActivityTest and sets activity and controller, which the focus
		// change and every helper below use.
		start();
		// The window has focus, as on a device, so key events from the input method are delivered.
		controller.windowFocusChanged(true);
	}

	/** The keyboard shown by the engine with "abc", the cursor at its end; Done does not hide it. */
	private InputConnection showAbc() throws InterruptedException
	{
		activity.showKeyboard(0, "abc", 3, 0, false, false);
		Engine.sync(activity);
		// A fresh EditorInfo is enough here, and the returned connection reads back "abc" from
		// getTextBeforeCursor(10, 0).
		return activity.mGLView.onCreateInputConnection(new EditorInfo());
	}

	/** One press of Back as Android hands it over before the input method: its key-down, then its key-up. */
	private void pressBack() throws InterruptedException
	{
		// Both halves must return true, meaning the view consumed them.
		// showingAndHidingIsToldToTheEngine relies on that both with the keyboard open and with it
		// closed.
		assertTrue(activity.mGLView.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.mGLView.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		Engine.sync(activity);
	}

	private static List<String> inputEvents()
	{
		List<String> events = new ArrayList<String>();
		// Keeps only text and key events in the order received. The prefix match on
		// "NativeOnSymbol" also admits "NativeOnSymbols" calls.
		for (String call : Engine.calls())
			if (call.startsWith("NativeOnBatch") || call.startsWith("NativeOnSymbol") || call.startsWith("NativeOnKeyDown") || call.startsWith("NativeOnKeyUp"))
				events.add(call);
		return events;
	}

	@Test
	public void typingReachesTheEngineInOrder() throws Exception
	{
		InputConnection connection = showAbc();
		assertEquals("abc", connection.getTextBeforeCursor(10, 0).toString());

		connection.commitText("d", 1);
		connection.deleteSurroundingText(1, 0);
		connection.performEditorAction(EditorInfo.IME_ACTION_DONE);
		Engine.sync(activity);

		// Committing "d" arrives as a string, and deleting one character before the cursor arrives
		// as symbol 8 once, each inside its own NativeOnBatch(true)/(false) pair. Done arrives as
		// symbol 13 with no batch around it.
		assertEquals(Arrays.asList("NativeOnBatch(true)", "NativeOnSymbols(\"d\")", "NativeOnBatch(false)",
				"NativeOnBatch(true)", "NativeOnSymbol(8, 1)", "NativeOnBatch(false)",
				"NativeOnSymbol(13, 1)"), inputEvents());
	}

	@Test
	public void showingAndHidingIsToldToTheEngine() throws Exception
	{
		InputConnection connection = showAbc();
		// Setting "xyz" with cursor 1 leaves only "x" before the cursor. Suppressing editing then
		// hides the text from the input method entirely.
		activity.setKeyboardText("xyz", 1);
		assertEquals("x", connection.getTextBeforeCursor(10, 0).toString());
		activity.suppressKeyboardEditing(true);
		assertEquals("", connection.getTextBeforeCursor(10, 0).toString());

		// Back closes the open keyboard and does not reach the game.
		pressBack();
		assertFalse(activity.mGLView.softKeyboard.isVisible());
		// After Back and hideKeyboard, the last visibility call is false, while the first one
		// recorded is the true from showAbc.
		activity.hideKeyboard();
		Engine.sync(activity);
		List<String> visibility = Engine.calls("NativeOnKeyboardVisibilityChanged");
		assertEquals("NativeOnKeyboardVisibilityChanged(true)", visibility.get(0));
		assertEquals("NativeOnKeyboardVisibilityChanged(false)", visibility.get(visibility.size() - 1));
		// Neither the text changes nor Back counted as input while the keyboard was open.
		assertEquals(Arrays.asList(), inputEvents());

		// With the keyboard hidden, one press of Back reaches the game as one Escape.
		pressBack();
		assertEquals(Arrays.asList("NativeOnSymbol(27, 1)"), inputEvents());
	}

	@Test
	public void editorSendsOnlyWhatChanged() throws Exception
	{
		InputConnection connection = showAbc();
		// A cursor move alone is one key-down with its count and one key-up.
		connection.setSelection(1, 1);
		// Composing replaces the composing region only; committing it sends nothing new.
		connection.setComposingText("XY", 1);
		connection.commitText("XY", 1);
		connection.commitText("Z", 1);
		// The game's late echo of what it was sent first is not taken for a change of its own.
		activity.setKeyboardText("abc", 1);
		Engine.sync(activity);
		// Moving the cursor from 3 to 1 gives the count 2 in NativeOnKeyDown(1001, 2). "XY" and
		// "Z" each come in their own batch, and the later setKeyboardText adds no event at all.
		assertEquals(Arrays.asList("NativeOnKeyDown(1001, 2)", "NativeOnKeyUp(1001)",
				"NativeOnBatch(true)", "NativeOnSymbols(\"XY\")", "NativeOnBatch(false)",
				"NativeOnBatch(true)", "NativeOnSymbols(\"Z\")", "NativeOnBatch(false)"), inputEvents());
		// "a", then "XYZ" inserted at position 1, then "bc": the echoed "abc" did not overwrite
		// the editor's text.
		assertEquals("aXYZbc", connection.getTextBeforeCursor(10, 0).toString() + connection.getTextAfterCursor(10, 0));
	}

	@Test
	public void keyboardIsTakenAsHiddenOnlyAfterZeroHeightsInARow()
	{
		// The keyboard's height as the window insets give it, polled by the watcher on the main looper.
		int[] height = { 700 };
		View view = Mockito.mock(View.class);
		Mockito.when(view.getHandler()).thenReturn(new Handler(Looper.getMainLooper()));
		Mockito.when(view.getRootWindowInsets()).thenAnswer(call -> new WindowInsets.Builder()
				.setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, height[0])).build());
		KeyboardHeightWatcher.IListener listener = Mockito.mock(KeyboardHeightWatcher.IListener.class);
		new KeyboardHeightWatcher(view, listener).start();
		// Each height is held for one second of main-looper time: 0, then 700 again, then 0. The
		// test relies on neither one-second run of zeros being enough for the watcher to report a
		// hide.
		for (int next : new int[] { 0, 700, 0 })
		{
			height[0] = next;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		}
		Mockito.verify(listener, Mockito.never()).onKeyboardHideDetected();
	}

	@Test
	public void charDeletedAwayFromTheCursorIsDeletedThereAndTheWholeTextIsExtracted() throws Exception
	{
		InputConnection connection = showAbc();
		// The input method recomposes "ab" as "a": the "b" goes, and the cursor stays before the "c".
		connection.setComposingRegion(0, 2);
		connection.setComposingText("a", 2);
		Engine.sync(activity);
		// From cursor 3, the engine receives key 1001 once (the same key seen for the leftward
		// setSelection move in editorSendsOnlyWhatChanged), then symbol 8, then key 1002 once, all
		// within one batch.
		assertEquals(Arrays.asList("NativeOnBatch(true)", "NativeOnKeyDown(1001, 1)", "NativeOnKeyUp(1001)",
				"NativeOnSymbol(8, 1)", "NativeOnKeyDown(1002, 1)", "NativeOnKeyUp(1002)", "NativeOnBatch(false)"), inputEvents());

		// While composing, the input method is still handed the whole text.
		ExtractedText extracted = connection.getExtractedText(new ExtractedTextRequest(), 0);
		assertEquals("ac", extracted.text.toString());
		// A partialStartOffset of -1 means the returned text is the full text, not a changed
		// range.
		assertEquals(-1, extracted.partialStartOffset);
	}
}
