/*
 * Reads the display's real size once at construction, including system bar areas. getSize returns
 * a copy, so callers cannot change the stored point.
 */
package com.selvotro.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * Size of the whole display in pixels, read through the window manager.
 */
public final class DisplayMetricsSize {

  private final Point size = new Point();

  public DisplayMetricsSize(Context context, WindowManager windowManager) {
    windowManager.getDefaultDisplay().getRealSize(size);
  }

  public Point getSize() {
    return new Point(size);
  }
}
