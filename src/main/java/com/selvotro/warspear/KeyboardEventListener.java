/*
 * Callbacks for soft keyboard outcomes: closing, cancelling input, or entering text.
 */
package com.selvotro.warspear;

public interface KeyboardEventListener {
	public void onCloseKeyboard();
	public void onCancelInput();
	public void onEnterText(String replacedText, String resultText);
}
