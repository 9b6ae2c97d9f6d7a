/*
 * Values are near when their difference is within dispersion times each value, so the smaller
 * value sets the bound.
 */
package com.selvotro.utils;

public final class IsNearValues {

  public IsNearValues(float a, float b, float dispersion) {
    final float delta = Math.abs(a - b);
    this.isNear = (delta <= (dispersion * a)) && (delta <= (dispersion * b));
  }

  public final boolean isNear;

}
