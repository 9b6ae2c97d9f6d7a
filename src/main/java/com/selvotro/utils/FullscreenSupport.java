/*
 * Keeps an activity's window in immersive fullscreen, or out of it when disabled, by reapplying a
 * fixed mask of system UI flags to the decor view. The host forwards lifecycle, touch and focus
 * events. Create and resume reset the flags at once, while touch, focus, enable changes and system
 * UI changes schedule a delayed reset on the decor view's handler, with at most one pending. On
 * SDK 36 and later no flags are written: the decor view gets inset padding and the delayed task
 * hides or shows the navigation bars. performSetContentView must replace setContentView, since
 * requestFeature works only before content is set.
 */
package com.selvotro.utils;

import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;

public class FullscreenSupport {

  /**
   * Fixed switches and delays; the required mask is computed once when Config initializes.
   */
  public static class Config {

    public final static boolean IS_SUPPORTED = true;

    private final static boolean CAN_HIDE_NAVIGATION_BAR = true;

    private final static boolean ENABLE_ON_TOUCH = true;
    private final static int ON_TOUCH_RESET_TIMEOUT_MSEC = 500;

    private final static boolean ENABLE_ON_SYSTEM_UI_VISIBILITY_CHANGE = true;
    private final static int ON_SYSTEM_UI_VISIBILITY_CHANGE_RESET_TIMEOUT_MSEC = 3000;

    private final static int ON_WINDOW_FOCUS_CHANGED_RESET_TIMEOUT_MSEC = 1500;

    /**
     * With both switches on, the mask holds all seven flags, and IMMERSIVE_STICKY lets a swipe
     * show the bars only briefly.
     */
    private static int buildRequiredSystemUiVisibilityFlags() {
      int flags = 0;
      if(CAN_HIDE_NAVIGATION_BAR) {
        flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
      }
      flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
      flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
      flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
      flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
      return flags;
    }

    private final static int REQUIRED_SYSTEM_UI_VISIBILITY_FLAGS = buildRequiredSystemUiVisibilityFlags();

  }

  private final FragmentActivity activity;
  /**
   * One-element arrays act as locks and mutable flags. deferredResetPending stays true from
   * posting a delayed reset until it runs, so repeated triggers queue nothing extra.
   */
  private final boolean[] deferredResetPending = new boolean[] { false };
  private final boolean[] isEnabled = new boolean[] { true };

  public FullscreenSupport(FragmentActivity activity) {
    this.activity = activity;
  }

  public void enable(boolean isEnabled) {
    boolean changed;
    synchronized (this.isEnabled) {
      // Only a real change schedules a reset, using the 500 ms touch delay.
      changed = this.isEnabled[0] != isEnabled;
      this.isEnabled[0] = isEnabled;
    }
    if(changed) {
      resetFlagsDeferred(Config.ON_TOUCH_RESET_TIMEOUT_MSEC);
    }
  }

  public void performSetContentView(View rootView) {
    setupWindow();
    activity.setContentView(rootView);
    
    if (Config.ENABLE_ON_SYSTEM_UI_VISIBILITY_CHANGE) {
      setupOnSystemUiVisibilityChange();
    }
    // From SDK 36 the content goes edge to edge and the listener pads the decor view by the system
    // bar insets. When fullscreen is disabled it pads by the per-side maximum of bar and cutout
    // insets.
    if (Build.VERSION.SDK_INT >= 36) {
      Window window = getWindowSafe();
      View view = getDecorViewSafe();
      if (window == null || view == null) return;

      WindowCompat.setDecorFitsSystemWindows(window, false);

      ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());

        Insets padding = systemBars;
        synchronized (isEnabled) {
          if (!isEnabled[0]) {
            padding = Insets.max(systemBars, insets.getInsets(WindowInsetsCompat.Type.displayCutout()));
          }
        }

        v.setPadding(padding.left, padding.top, padding.right, padding.bottom);

        return insets;
      });
    }
  }

  public void performOnCreate() {
    resetFlags();
  }

  public void performOnResume() {
    resetFlags();
  }

  public void performOnTouchEvent() {
    if(Config.ENABLE_ON_TOUCH && isResetFlagsRequired()) {
      resetFlagsDeferred(Config.ON_TOUCH_RESET_TIMEOUT_MSEC);
    }
  }

  public void performOnWindowFocusChanged(boolean hasFocus) {
    if(hasFocus) {
      resetFlagsDeferred(Config.ON_WINDOW_FOCUS_CHANGED_RESET_TIMEOUT_MSEC);
    }
  }

  public boolean IsFullscreenEnable() {
    return isEnabled[0];
  }

  private void performOnSystemUiVisibilityChange() {
    if(isResetFlagsRequired()) {
      resetFlagsDeferred(Config.ON_SYSTEM_UI_VISIBILITY_CHANGE_RESET_TIMEOUT_MSEC);
    }
  }

  /**
   * Enabled ORs the required mask into flags; disabled clears those bits, so disabled with flags
   * equal to the mask yields 0.
   */
  private int filterRequiredFlags(int flags) {
    synchronized (isEnabled) {
      if (isEnabled[0]) {
        return Config.REQUIRED_SYSTEM_UI_VISIBILITY_FLAGS | flags;
      }
      return ~Config.REQUIRED_SYSTEM_UI_VISIBILITY_FLAGS & flags;
    }
  }

  /**
   * A reset is needed when enabled with any required bit missing, or disabled with any required
   * bit set; with no decor view, no reset.
   */
  private boolean isResetFlagsRequired() {
    View decorView = getDecorViewSafe();
    if(decorView != null) {
      int flags = decorView.getSystemUiVisibility();
      return flags != filterRequiredFlags(flags);
    }
    return false;
  }

  private void resetFlags() {
    // On SDK 36 and later flags are not written; the deferred task drives the navigation bars
    // through the insets controller.
    if (Build.VERSION.SDK_INT >= 36) return;
    View decorView = getDecorViewSafe();
    if(decorView != null) {
      // Starting from 0 drops any other flags the view had, leaving exactly the mask or nothing.
      decorView.setSystemUiVisibility(filterRequiredFlags(0));
    }
  }

  private void resetFlagsDeferred(int timeoutMsec) {
    View decorView = getDecorViewSafe();
    if(decorView != null) {
      // getHandler is null until the view is attached; then nothing is scheduled and the pending
      // flag stays false.
      Handler handler = decorView.getHandler();
      if(handler != null) {
        synchronized(deferredResetPending) {
          if(!deferredResetPending[0]) {
            handler.postDelayed(new Runnable() {

              @Override
              public void run() {
                // Clears the pending flag, so later triggers can schedule again.
                onResetFlagsDeferred();
                
                if (Build.VERSION.SDK_INT >= 36) {
                  Window window = getWindowSafe();
                  View view = getDecorViewSafe();
                  if (window == null || view == null) return;

                  WindowInsetsControllerCompat controller =
                          WindowCompat.getInsetsController(window, view);

                  synchronized (isEnabled) {
                    if (isEnabled[0]) {
                      controller.hide(WindowInsetsCompat.Type.navigationBars());
                    } else {
                      controller.show(WindowInsetsCompat.Type.navigationBars());
                    }
                  }
                }
              }
              
            }, timeoutMsec);
            // Set inside the same lock as the check, so a concurrent caller cannot post a second
            // task.
            deferredResetPending[0] = true;
          }
        }
      }
    }
  }

  private void onResetFlagsDeferred() {
    if(isResetFlagsRequired()) {
      resetFlags();
    }
    synchronized(deferredResetPending) {
      deferredResetPending[0] = false;
    }
  }

  private void setupWindow() {
    Window window = activity.getWindow();
    if(window == null) return;
    // requestFeature throws once content exists, which is why performSetContentView calls this
    // before setContentView.
    window.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
    window.setFlags(
      WindowManager.LayoutParams.FLAG_FULLSCREEN,
      WindowManager.LayoutParams.FLAG_FULLSCREEN
    );
  }

  private void setupOnSystemUiVisibilityChange() {
    View decorView = getDecorViewSafe();
    if(decorView != null) {
      decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

        @Override
        public void onSystemUiVisibilityChange(int visibility) {
          performOnSystemUiVisibilityChange();
        }

      });
    }
  }

  /**
   * Any exception from getWindow or getDecorView becomes null; every caller checks for null and
   * then does nothing.
   */
  private View getDecorViewSafe() {
    try {
      return activity.getWindow().getDecorView();
    } catch(Exception exception) {
      return null;
    }
  }

  private Window getWindowSafe() {
    try {
      return activity.getWindow();
    } catch(Exception exception) {
      return null;
    }
  }

}
