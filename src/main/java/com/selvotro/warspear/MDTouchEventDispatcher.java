/*
 * Carries one touch sample: the constructor records action code and coordinates, and run hands
 * them to Native.mdTouch.
 */
package com.selvotro.warspear;

import com.selvotro.mobiledragon.Native;

//class wrapper
class MDTouchEventDispatcher implements Runnable {
    public MDTouchEventDispatcher(int action, float x, float y) {
      super();
      mAction = action;
      mX = x;
      mY = y;
    }
    public void run () {
      Native.mdTouch(mX, mY, mAction);
    }
    private int mAction;
    private float mX;
    private float mY;
  }
