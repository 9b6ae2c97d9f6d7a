/*
 * Picks one DPI value from Android DisplayMetrics. When xdpi and ydpi both pass range checks and
 * lie within 20 percent of each other, it uses their average. Otherwise it takes the first valid
 * candidate in this order: the larger of the two, xdpi, ydpi, density times the default density,
 * then densityDpi. The result is null when none qualifies, and the canonical flag is set only in
 * the averaged case.
 */
package com.selvotro.utils;

import android.util.DisplayMetrics;

public final class DisplayMetricsDpi {

  /**
   * Relative tolerance for IsNearValues; 300 and 350 differ by 50, within 0.2*300=60 and
   * 0.2*350=70, so they average to 325.
   */
  private final static float DISPERSION = 0.2f;

  private final Float dpi;
  private final boolean isCanonical;

  public DisplayMetricsDpi(DisplayMetrics metrics) {
    ValidateDpi dpiX = new ValidateDpi(metrics.xdpi);
    ValidateDpi dpiY = new ValidateDpi(metrics.ydpi);
    ValidateDpi scaledDpi = new ValidateDpi(metrics.density * DisplayMetrics.DENSITY_DEFAULT);
    ValidateDpi densityDpi = new ValidateDpi(metrics.densityDpi);
    if(dpiX.isOk && dpiY.isOk) {
      if (new IsNearValues(dpiX.value, dpiY.value, DISPERSION).isNear) {
        this.dpi = (dpiX.value + dpiY.value) / 2.0f;
        this.isCanonical = true;
      } else {
        // Both are valid but far apart, e.g. 160 and 400, so the larger is kept and the value is
        // not canonical.
        this.dpi = Math.max(dpiX.value, dpiY.value);
        this.isCanonical = false;
      }
    } else if(dpiX.isOk) {
      this.dpi = dpiX.value;
      this.isCanonical = false;
    } else if(dpiY.isOk) {
      this.dpi = dpiY.value;
      this.isCanonical = false;
    } else if(scaledDpi.isOk) {
      this.dpi = scaledDpi.value;
      this.isCanonical = false;
    } else if(densityDpi.isOk) {
      this.dpi = densityDpi.value;
      this.isCanonical = false;
    } else {
      this.dpi = null;
      this.isCanonical = false;
    }
  }

  public Float getDpi() {
    return dpi;
  }
  
  /**
   * Gives 0 instead of null when no candidate passed validation.
   */
  public float getDpiOrZero() {
    return (dpi != null) ? dpi : 0.0f;
  }

  public boolean isCanonical() {
    return isCanonical;
  }

  private final static class ValidateDpi {

    private final static float MIN_DPI = 72.0f;
    private final static float MAX_DPI = 1200.0f;

    private final float value;
    private final boolean isOk;

    private ValidateDpi(float value) {
      this.value = value;
      // Valid only for a number from 72 to 1200 inclusive; NaN, zero and negative values fail.
      this.isOk = !Float.isNaN(value) && (0.0f < value) && (MIN_DPI <= value) && (value <= MAX_DPI);
    }

  }

}
