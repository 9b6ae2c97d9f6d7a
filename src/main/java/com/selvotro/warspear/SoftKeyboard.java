/*
 * Drives the Android soft keyboard for a surface view that has no text widget of its own. show()
 * stores the keyboard type and submit-button options, loads the text into an Editor, restarts
 * input and asks the InputMethodManager to show the keyboard; hide() undoes this. When the system
 * asks for an input connection, createInputConnection() turns the stored options into EditorInfo
 * fields and wraps the same Editor in a new Connection. Visibility is kept in an Options object
 * under its own lock, and each notifyVisibilityChanged() call also queues a native callback on the
 * view's event queue, as does each keyboard height change reported by the KeyboardHeightWatcher.
 */
package com.selvotro.warspear;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.selvotro.mobiledragon.input.Connection;
import com.selvotro.mobiledragon.input.Editor;
import com.selvotro.mobiledragon.input.KeyboardHeightWatcher;
import com.selvotro.utils.SysServiceHelper;

class SoftKeyboard implements KeyboardHeightWatcher.IListener {

	SoftKeyboard(final MDSurfaceView mdSurfaceView_) {

		Connection.checkTargetApiVersion(mdSurfaceView_.getContext(), false);

		mdSurfaceView = mdSurfaceView_;
		// One Editor holds the text for the whole lifetime of this object; each Connection made
		// later wraps this same instance.
		editor = new Editor(mdSurfaceView_, mdSurfaceView_.inputEvents);
		keyboardHeightWatcher = new KeyboardHeightWatcher(mdSurfaceView_, this);
	}

	void show(int mdVkType, final String text, final int curpos, int maxlen, final boolean nameSubmitButtonAsSend, boolean hideOnDone) {

		dbgLog("show( %d, <%s>, %d, %d, %b, %b )", mdVkType, text, curpos, maxlen, nameSubmitButtonAsSend,
				hideOnDone);

		final InputMethodManager imm = SysServiceHelper.getInputMethodManager(mdSurfaceView.getContext());
		// Without an InputMethodManager no keyboard can appear, so the state is set to hidden and
		// native code is told so.
		if (imm == null) {
			notifyVisibilityChanged(false);
			return;
		}

		// createInputConnection() reads these values under the same lock, so it never sees a type
		// from one show() mixed with flags from another.
		synchronized (imOptions) {
			imOptions.setVkOptions(mdVkType, nameSubmitButtonAsSend);
			imOptions.setHideOnDone(hideOnDone);
		}

		synchronized (options) {
			options.setShowing();
		}

		// The text and cursor are loaded before restartInput() so that the new connection's
		// initial selection comes from this curpos.
		editor.setText(text, curpos);

		// Restarting input makes the IME ask createInputConnection() again, which is how a changed
		// keyboard type or action button takes effect.
		imm.restartInput(mdSurfaceView);

		// Visible is reported at once, before the request: ShowHideResult, which may run on a
		// binder thread before showSoftInput returns, then overwrites it with what the IME did.
		notifyVisibilityChanged(true);

		imm.showSoftInput(mdSurfaceView, 0, new ShowHideResult());

		// Height tracking starts only once the keyboard has been requested; hide() stops it.
		keyboardHeightWatcher.start();
	}

	void hide() {

		dbgLog("hide()");

		final InputMethodManager imm = SysServiceHelper.getInputMethodManager(mdSurfaceView.getContext());
		if (imm == null) {
			return;
		}

		// The watcher is stopped even when the keyboard is already hidden, before the guard below
		// can return.
		keyboardHeightWatcher.stop();

		synchronized (options) {
			// hide() can be reached from Back, from an editor action and from the watcher's hide
			// detection; after the first call the state is hidden and later calls return here.
			if (options.isHiddenOrHiding()) {
				dbgLog("hide(): skip");
				return;
			}
			options.setHiding();
		}

		editor.cleanup();

		imm.hideSoftInputFromWindow(mdSurfaceView.getWindowToken(), 0, new ShowHideResult());

		// Hidden is reported right after the request; ShowHideResult may later overwrite this with
		// what the IME reports.
		notifyVisibilityChanged(false);
	}

	void setText(final String text, final int curpos) {

		synchronized (options) {
			// Text updates are dropped while hidden, so they only reach the Editor during an open
			// session.
			if (options.isHiddenOrHiding()) {
				return;
			}
		}

		editor.setText(text, curpos);
	}

	void suppressEditing(boolean yes) {

		synchronized (options) {
			if (options.isHiddenOrHiding()) {
				return;
			}
		}

		editor.suppressEditing(yes);
	}

	InputConnection createInputConnection(final EditorInfo outAttrs) {

		// hintLocales exists from API level 25, so older releases skip this.
		if (Build.VERSION.SDK_INT >= 25) {
			outAttrs.hintLocales = null;
		}

		final int curpos;

		synchronized (imOptions) {

			curpos = editor.getCursorPos();
			outAttrs.inputType = imOptions.getInputTypeClass();
			// OR keeps any flags already set in outAttrs by the caller instead of replacing them.
			outAttrs.imeOptions |= imOptions.getImeFlags();
			// The selection starts collapsed at the cursor: for text "abc" with curpos 2, both
			// start and end are 2.
			outAttrs.initialSelStart = curpos;
			outAttrs.initialSelEnd = curpos;
		}

		final Connection connection = new Connection(mdSurfaceView, editor);

		return connection.getConnection();
	}

	boolean onKeyDown(final int keyCode, final KeyEvent event) {

		dbgLog("onKeyDown( %d )", keyCode);

		// This flag marks key events produced by the IME's action button (Done or Send) rather
		// than by a real key.
		final boolean isEditorAction = (event.getFlags() & KeyEvent.FLAG_EDITOR_ACTION) != 0;

		synchronized (options) {
			if (options.isHiddenOrHiding()) {
				dbgLog("onKeyDown(): skip");
				// While hidden, ordinary keys return false so they fall through to other handlers,
				// but editor-action keys are still consumed.
				return isEditorAction;
			}
		}

		final int newKeyCode;
		final KeyEvent newEvent;

		if (isEditorAction) {

			final boolean hideOnDone;

			synchronized (imOptions) {
				hideOnDone = imOptions.isHideOnDone();
			}

			// With hideOnDone, the action button only closes the keyboard and no key reaches
			// native code.
			if (hideOnDone) {
				hide();
				return true;
			}

			// Otherwise the action is passed on as a plain Enter key-down, so native code sees the
			// same key for both.
			newKeyCode = KeyEvent.KEYCODE_ENTER;
			newEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);

		} else {

			newKeyCode = keyCode;
			newEvent = event;
		}

		return mdSurfaceView.inputEvents.pushKeyDownEvent(newKeyCode, newEvent);
	}

	boolean onKeyPreIme(final int keyCode, final KeyEvent event) {

		dbgLog("onKeyPreIme( %d )", keyCode);

		// Back is the only key this class intercepts before the IME sees it.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}

		final boolean isShowingOrVisible;
		synchronized (options) {
			isShowingOrVisible = options.isShowingOrVisible();
		}

		// Back closes the keyboard when it is shown and otherwise goes to native code as an
		// ordinary Back; either way true stops further handling.
		if (isShowingOrVisible) {
			hide();
		} else {
			mdSurfaceView.inputEvents.pushKeyDownEvent(keyCode, event);
		}

		return true;
	}

	@Override
	public void onKeyboardHeightChanged() {

		dbgLog("onKeyboardHeightChanged()");

		// The native call is queued onto the view's event queue rather than made on the thread
		// that reported the change.
		mdSurfaceView.queueEvent(new Runnable() {
			public void run() {
				dbgLog("+NativeOnKeyboardResize()");
				NativeOnKeyboardResize();
				dbgLog("-NativeOnKeyboardResize()");
			}
		});
	}

	@Override
	public void onKeyboardHideDetected() {

		dbgLog("onKeyboardHideDetected()");

		// A keyboard closed outside this class goes through hide() so the state and native side
		// follow it.
		hide();
	}

	int getHeight() {
		return keyboardHeightWatcher.getHeight();
	}

	boolean isVisible() {
		synchronized (options) {
			return options.isShowingOrVisible();
		}
	}

	/**
	 * The state changes at once under the lock, while native code learns of it later, when the
	 * queued runnable runs with the captured value.
	 */
	private void notifyVisibilityChanged(final boolean visible) {

		synchronized (options) {
			if (visible) {
				options.setVisible();
			} else {
				options.setHidden();
			}
		}

		mdSurfaceView.queueEvent(new Runnable() {
			public void run() {
				dbgLog("+NativeOnKeyboardVisibilityChanged( %b )", visible);
				NativeOnKeyboardVisibilityChanged(visible);
				dbgLog("-NativeOnKeyboardVisibilityChanged()");
			}
		});
	}

	private void dbgLog(String fmt, Object... args) {
	}

	private static native void NativeOnKeyboardVisibilityChanged(boolean visible);

	private static native void NativeOnKeyboardResize();

	/**
	 * Only two states exist: showing and visible both map to VISIBLE, hiding and hidden both to
	 * HIDDEN, so each pair of setters and tests behaves alike.
	 */
	private static final class Options {

		private enum VisibilityState {
			HIDDEN, VISIBLE
		}

		void setHidden() {
			visibilityState = VisibilityState.HIDDEN;
		}

		void setShowing() {
			setVisible();
		}

		void setVisible() {
			visibilityState = VisibilityState.VISIBLE;
		}

		void setHiding() {
			setHidden();
		}

		boolean isShowingOrVisible() {
			return visibilityState == VisibilityState.VISIBLE;
		}

		boolean isHiddenOrHiding() {
			return visibilityState == VisibilityState.HIDDEN;
		}

		/**
		 * Starting hidden means setText(), suppressEditing() and onKeyDown() are ignored until the
		 * first show().
		 */
		private VisibilityState visibilityState = VisibilityState.HIDDEN;
	}

	private static final class IMOptions {

		/**
		 * Returns true when either value differs from the stored one.
		 */
		boolean setVkOptions(int mdVkType, boolean nameSubmitButtonAsSend) {

			final boolean result = (this.mdVkType != mdVkType) || (this.nameSubmitButtonAsSend
					!= nameSubmitButtonAsSend);

			this.mdVkType = mdVkType;
			this.nameSubmitButtonAsSend = nameSubmitButtonAsSend;

			return result;
		}

		/**
		 * Unknown type values fall to the default, as plain text does: type 1 yields
		 * TYPE_CLASS_TEXT with the password variation, type 7 plain TYPE_CLASS_TEXT.
		 */
		int getInputTypeClass() {

			final int androidInputType;

			switch (mdVkType) {
				case MD_VK_TYPE_EMAIL:
					androidInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
					break;
				case MD_VK_TYPE_PASSWORD:
					androidInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
					break;
				case MD_VK_TYPE_NUMBERS:
					androidInputType = InputType.TYPE_CLASS_NUMBER;
					break;
				case MD_VK_TYPE_PHONE:
					androidInputType = InputType.TYPE_CLASS_PHONE;
					break;
				case MD_VK_TYPE_URI:
					androidInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
					break;
				default:
					androidInputType = InputType.TYPE_CLASS_TEXT;
					break;
			}

			return androidInputType;
		}

		int getImeFlags() {

			int result = 0;

			// The action button is labelled Send when nameSubmitButtonAsSend is set, else Done;
			// no-fullscreen stops the IME from covering the screen with its own extract editor.
			result |= (!nameSubmitButtonAsSend ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_SEND);
			result |= EditorInfo.IME_FLAG_NO_FULLSCREEN;

			return result;
		}

		boolean setHideOnDone(boolean hideOnDone) {
			final boolean result = (this.hideOnDone != hideOnDone);
			this.hideOnDone = hideOnDone;
			return result;
		}

		boolean isHideOnDone() {
			return hideOnDone;
		}

		private int mdVkType = MD_VK_TYPE_PLAIN_TEXT;
		private boolean nameSubmitButtonAsSend = false;
		private boolean hideOnDone = true;

		private static final int MD_VK_TYPE_PLAIN_TEXT = 0;
		private static final int MD_VK_TYPE_PASSWORD = 1;
		private static final int MD_VK_TYPE_NUMBERS = 2;
		private static final int MD_VK_TYPE_EMAIL = 3;
		private static final int MD_VK_TYPE_URI = 4;
		private static final int MD_VK_TYPE_PHONE = 5;
	}

	/**
	 * Built with a null handler, so onReceiveResult runs on whatever thread delivers the result;
	 * being static, it reaches the keyboard through WeakActivityHolder and does nothing once the
	 * activity is gone.
	 */
	private static final class ShowHideResult extends ResultReceiver {

		@Override
		protected final void onReceiveResult(int resultCode, Bundle resultData) {

			MDActivity activity = WeakActivityHolder.get();
			if (activity == null) {
				return;
			}

			activity.mGLView.softKeyboard.dbgLog("onReceiveResult( %d )", resultCode);

			// RESULT_SHOWN and RESULT_UNCHANGED_SHOWN mean visible; any other code, such as
			// RESULT_HIDDEN, is reported as hidden.
			final boolean visible = ((resultCode == InputMethodManager.RESULT_SHOWN) || (resultCode
					== InputMethodManager.RESULT_UNCHANGED_SHOWN));
			activity.mGLView.softKeyboard.notifyVisibilityChanged(visible);
		}

		private ShowHideResult() {

			super(null);
		}

		/**
		 * A receiver read back from a parcel is a fresh ShowHideResult with no stored state.
		 */
		public static final Parcelable.Creator<ShowHideResult> CREATOR =
				new Parcelable.Creator<ShowHideResult>() {
					public final ShowHideResult createFromParcel(Parcel in) {
						return new ShowHideResult();
					}

					public final ShowHideResult[] newArray(int size) {
						return new ShowHideResult[size];
					}
				};
	}


	private final MDSurfaceView mdSurfaceView;
	private final Editor editor;
	private final Options options = new Options();
	private final IMOptions imOptions = new IMOptions();
	private final KeyboardHeightWatcher keyboardHeightWatcher;

	private static final String TAG = "SoftKeyboard";
}
