package com.selvotro.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Size of the whole display in pixels, read through the window manager; the context's display
 * metrics serve when the window manager gives no display.
 */
public final class DisplayMetricsSize {

  private final Point size = new Point();

  public DisplayMetricsSize(Context context, WindowManager windowManager) {
    if (windowManager != null && windowManager.getDefaultDisplay() != null) {
      windowManager.getDefaultDisplay().getRealSize(size);
    } else {
      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      size.set(metrics.widthPixels, metrics.heightPixels);
    }
  }

  public Point getSize() {
    return new Point(size);
  }
}
