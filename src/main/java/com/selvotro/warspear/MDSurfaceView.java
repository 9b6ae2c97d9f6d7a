/*
 * Hosts the game's OpenGL rendering and routes input to it: the constructor asks the native layer
 * whether to use GLES 2 or 1 and installs MDRenderer, touches become MDTouchEventDispatcher
 * runnables queued onto the GL thread, and key and IME traffic goes to a SoftKeyboard. A paused
 * flag, set in onPause and cleared in onResume, turns keyboard calls into no-ops while paused.
 * onPause also blocks the caller until the GL thread has worked through its queued events, and
 * only then pauses rendering.
 */
package com.selvotro.warspear;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.selvotro.mobiledragon.Native;
import com.selvotro.mobiledragon.input.EventTimer;
import com.selvotro.mobiledragon.input.InputEvents;
import com.selvotro.utils.DisplayMetricsSize;
import com.selvotro.utils.ErrorReporter;

import java.util.Locale;

/**
 * View to draw warspear renders
 */
class MDSurfaceView extends GLSurfaceView {
  /**
   * Queued on the GL thread by onPause; queued runnables run in order, so reaching this one means
   * earlier touch events were handled, and it then wakes the waiting caller.
   */
  private static class NotifyPause implements Runnable {
    @Override
    public void run() {
      synchronized (pausing) {
        pausing[0] = false;
        pausing.notifyAll();
      }
    }
  }

  private static final NotifyPause notifyPause = new NotifyPause();
  /**
   * Shared by all instances: true while onPause waits for the GL thread, and also the monitor that
   * both sides lock and wait on.
   */
  public static final boolean[] pausing = new boolean[1];

  private final Object isPausedLock = new Object();
  /**
   * Starts true, so keyboard calls made before the first onResume do nothing; guarded by
   * isPausedLock because key, IME and lifecycle callbacks all read it.
   */
  private boolean isPaused = true;

  public MDSurfaceView(Context context) {
    super(context);
    // Get data for renderer initialization, before actual OpenGL surface is created
    DisplayMetricsSize dms = new DisplayMetricsSize(context, WeakActivityHolder.get().getWindowManager());
    final Point size = dms.getSize();

    // GLSurfaceView accepts the context version and config chooser only before setRenderer, so the
    // GLES choice is made here from the display size, before any surface exists.
    final boolean isGLES20 = Native.IsOpenGLES2Preferred(size.x, size.y);

    setEGLContextClientVersion(isGLES20 ? 2 : 1);
    // false asks for an EGL config without a depth buffer.
    setEGLConfigChooser(false);
    setRenderer(new MDRenderer(isGLES20));
    setFocusable(true);
    setFocusableInTouchMode(true);
    // Focus is what lets key events and the input method reach this view.
    requestFocus();
    // Creates softKeyboard; the key, IME and keyboard methods below dereference it, so this must
    // stay in the constructor.
    initSoftInput();
  }

  private boolean isPaused() {
    synchronized (isPausedLock) {
      return isPaused;
    }
  }

  private void setPaused(boolean paused) {
    synchronized (isPausedLock) {
      isPaused = paused;
    }
  }

  private static void dbgLog(String msg) {
  }

  // events dispatching
  private static boolean isGestureFinished(int action) {
    return ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL));
  }

  private static boolean isGestureStarted(int action) {
    return ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_MOVE));
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    MDActivity mdActivity = WeakActivityHolder.get();
    if (mdActivity != null)
      mdActivity.getFullscreenSupport().performOnWindowFocusChanged(hasFocus);
  }

  private void initSoftInput() {
    // Keeps the soft keyboard hidden when the window gains focus and pans the window rather than
    // resizing it when the keyboard opens.
    WeakActivityHolder.get().getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    softKeyboard = new SoftKeyboard(MDSurfaceView.this);
  }

  protected InputEvents inputEvents = new InputEvents(this);
  protected SoftKeyboard softKeyboard;
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean handled = true;
    MDActivity mdActivity = WeakActivityHolder.get();
    if (mdActivity == null)
      return false;
    // Touches can arrive without focus; focus is taken back and the case reported, since key and
    // IME input depend on it.
    if (!hasFocus()) {
      requestFocus();
      ErrorReporter.report("Focus was not restored automatically.");
    }
    int action = event.getAction();
    // getAction keeps pointer index bits, so only primary-pointer down, move, up and cancel pass;
    // they map to 1, 0 and -1, e.g. ACTION_MOVE leaves mdAction at 0.
    if (isGestureStarted(action) || isGestureFinished(action)) {
      int mdAction = 0;
      EventTimer.update();
      if (action == MotionEvent.ACTION_DOWN) {
        mdAction = 1;
      }
      if (isGestureFinished(action)) {
        mdAction = -1;
      }
      MDTouchEventDispatcher eventDispatcher = new MDTouchEventDispatcher(mdAction,
          event.getX(), event.getY());
      // Runs on the GL thread, in order with other queued events, and before onPause lets that
      // thread pause.
      queueEvent(eventDispatcher);
    }
    // Every touch, dispatched or not, is reported to the fullscreen support and consumed.
    mdActivity.getFullscreenSupport().performOnTouchEvent();
    return handled;
  }

  @Override
  public boolean onCheckIsTextEditor() {
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // While paused, key handling falls back to the default View behaviour instead of the soft
    // keyboard.
    if (isPaused())
      return super.onKeyDown(keyCode, event);
    return softKeyboard.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    if (isPaused())
      return super.onKeyPreIme(keyCode, event);
    return softKeyboard.onKeyPreIme(keyCode, event);
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    dbgLog(String.format(Locale.ENGLISH, "onSizeChanged: %dx%d -> %dx%d", oldw, oldh, w, h));
    super.onSizeChanged(w, h, oldw, oldh);
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    // onCheckIsTextEditor returning true lets the input method request this connection;
    // SoftKeyboard builds it and fills outAttrs.
    return softKeyboard.createInputConnection(outAttrs);
  }

  @Override
  public void onPause() {
    // Must come before setPaused(true), because hideKeyboard does nothing once paused.
    hideKeyboard();
    setPaused(true);
    synchronized (pausing) {
      pausing[0] = true;
      // Queued while holding the lock; NotifyPause cannot take it until wait releases it, so the
      // flag cannot be cleared before the loop starts waiting.
      queueEvent(notifyPause);
      try {
        // wait until the GL thread has processed the pause notification
        while (pausing[0]) {
          pausing.wait();
        }
      } catch (InterruptedException ignored) {}
      // Reached once the GL thread has cleared the flag, or when an interrupt ends the wait.
      super.onPause();
    }
  }

  @Override
  public void onResume() {
    // Keyboard calls are accepted again from here on.
    setPaused(false);
    super.onResume();
  }

  public void showKeyboard(final int maxCapacity, final String contents, final int selectionStart,
                           final int selectionEnd, final boolean multiline, final boolean isPasswordLabel) {
    if (isPaused())
      return;
    softKeyboard.show(maxCapacity, contents, selectionStart, selectionEnd, multiline, isPasswordLabel);
  }

  public void hideKeyboard() {
    if (isPaused())
      return;
    softKeyboard.hide();
  }

  public void setKeyboardText(final String text, final int newPos) {
    if (isPaused())
      return;
    softKeyboard.setText(text, newPos);
  }

  public void suppressKeyboardEditing(final boolean suppress) {
    if (isPaused())
      return;
    softKeyboard.suppressEditing(suppress);
  }

  public int getKeyboardHeight() {
    // Reports 0 while paused, as if no keyboard were shown.
    if (isPaused())
      return 0;
    return softKeyboard.getHeight();
  }

  private final SurfaceRedrawNeededAsyncWorkaround mRedrawWorkaround = new SurfaceRedrawNeededAsyncWorkaround();

  @Override
  public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable callback) {
    // GLSurfaceView receives the callback returned by register, not the caller's own.
    super.surfaceRedrawNeededAsync(holder, mRedrawWorkaround.register(callback));
  }
}
