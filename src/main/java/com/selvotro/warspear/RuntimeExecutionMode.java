/*
 * Holds no state or logic; it only has a public no-argument constructor.
 */
package com.selvotro.warspear;

class RuntimeExecutionMode {
  public RuntimeExecutionMode() {}
}
