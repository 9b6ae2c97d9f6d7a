/*
 * Draws each GL frame by calling into native code while holding a lock on the activity, then
 * throttles the render thread. It sleeps longer when the user has been idle or PayPal is
 * initializing. Otherwise it pads each frame up to Consts.RENDER_MIN_FRAME_TIME. afterDestroy
 * clears the activity so later callbacks return early.
 */
package com.selvotro.warspear;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;

import com.selvotro.mobiledragon.Native;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DemoRenderer implements GLSurfaceView.Renderer {

	private static final String TAG = "DemoRenderer";

	private MDActivity mContext;
	
	private long mPrevTime;
	private boolean mPrevTimeInited;
	private long mPrevTimeSleep;
	
	public DemoRenderer(MDActivity context)
	{
		mContext = context;
		
		mPrevTime = 0;
		mPrevTimeInited = false;
		mPrevTimeSleep = 0;
	}
	
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.i(TAG, "onSurfaceCreated");
		// Native calls run while holding the activity's monitor, which serializes them with any
		// other code that locks the same object.
		synchronized(mContext)
		{
			Native.mdSurfaceCreated(mContext);
		}
	    
	}

	public void onSurfaceChanged(GL10 gl, int w, int h) {
		if (mContext == null) return;

		Log.i(TAG, "onSurfaceChanged x=" + w + " y=" + h);
		Log.i(TAG, "onSurfaceChanged dx=" + mContext.mGLView.getWidth() + " dy=" + mContext.mGLView.getHeight());
		synchronized(mContext)
		{
			Native.mdResize(mContext, w, h);		
		}
	}
	
	public void onDrawFrame(GL10 gl) {
		if (mContext == null) return;
		
		synchronized(mContext) {
			if (mContext.mGLView != null) {
				Native.mdRender( mContext, mContext.mGLView.getLeft(), mContext.mGLView.getTop() );
			}
		}
		
		if (mContext.userEventLongAbsent()) {
			try {
				Thread.sleep(Consts.RENDER_SLEEP_TIME);
			}
			catch  (InterruptedException t) {
		        Log.d(TAG, "InterruptedException: " + t.getMessage());
	        }    
		}
		
		if (mContext.mPaypalManager != null && mContext.mPaypalManager.initializationInProgress())
		{
			try {
				Thread.sleep(Consts.RENDER_INIT_SLEEP_TIME);
			}
			catch  (InterruptedException t) {
		        Log.d(TAG, "InterruptedException: " + t.getMessage());
	        }    
		}
		
		
		// endTime is taken before this frame's pacing sleep, so the gap between two endTimes
		// includes the previous sleep.
		long endTime = SystemClock.elapsedRealtime();
		if (!mPrevTimeInited)
		{
			mPrevTime = endTime;
			mPrevTimeInited = true;
			mPrevTimeSleep = 0;
		}
		else
	    {
			long minFrameTime = Consts.RENDER_MIN_FRAME_TIME;
	      	long dt = endTime - mPrevTime;
	      	mPrevTime = endTime;
	      	// Adding back the previous sleep leaves the minimum minus the work time. If the last
	      	// frame slept 10 ms and dt is 25 ms, the work took 15 ms, and this frame sleeps the
	      	// minimum less 15 ms.
	      	long sleepTime = minFrameTime - dt + mPrevTimeSleep;      	

	      	// A frame already over budget gets no sleep and resets the carried sleep to 0.
	      	if (sleepTime > 0)
	      	{
		          try {
		              Thread.sleep(sleepTime);
		          }
		          catch  (InterruptedException t) {
			        	  Log.d(TAG, "InterruptedException: " + t.getMessage());
		          }    
	        	  mPrevTimeSleep = sleepTime;
	        }
	      	else
	      		mPrevTimeSleep = 0;
	   	}			
	}

	public void afterDestroy()
	{
		mContext = null;
	}
}
