/*
 * Hosts the game's OpenGL surface, where the renderer draws through native code. Touches become a
 * press, move or release code and are queued onto the GL thread, so Native.mdTouch runs beside
 * rendering rather than on the UI thread. Each touch also refreshes the activity's idle timer,
 * which the renderer uses to slow down. The view declares itself a text editor so the soft
 * keyboard can attach to it.
 */
package com.selvotro.warspear;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.selvotro.mobiledragon.Native;

class DemoGLSurfaceView extends GLSurfaceView {

	private static final String TAG = "DemoGLSurfaceView";
	private DemoRenderer mRenderer;
	private MDActivity mContext;
	public DemoGLSurfaceView(MDActivity context) {
		super(context);
		mContext = context;
		WindowManager w = context.getWindowManager();
		Display frame = w.getDefaultDisplay();
		
		Log.i(TAG, "Display dx=" + frame.getWidth() + " dy=" + frame.getHeight());
		// Passing false asks for a config with no depth buffer.
		setEGLConfigChooser(false);
		
	    mRenderer = new DemoRenderer(context);
	    
	    setRenderer(mRenderer);
	}	

	@Override 
	public boolean onTouchEvent(MotionEvent event) 
	{
		int act;
		if (mContext == null) return false;
		
		act = event.getAction();
		
		// Other actions, such as extra pointers, are consumed but not forwarded.
		if (act != MotionEvent.ACTION_DOWN && act != MotionEvent.ACTION_UP &&
			act != MotionEvent.ACTION_MOVE && act != MotionEvent.ACTION_CANCEL) return true;
		
		mContext.userEventTime();
		
		int id;
		
		
		// DOWN maps to 1, UP and CANCEL map to -1, and MOVE stays 0.
		id = act == MotionEvent.ACTION_DOWN ? 1 : 0;	
		id = act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL ? (-1) : id;
		
		class DispatchTouchEvent  implements Runnable
		{
			int _action;
			float _x;
			float _y;
			
			public DispatchTouchEvent(int action, float x, float y)
			{
				_action = action;
				_x = x;
				_y = y;
			}
			
			public void run()
		    {
			  Native.mdTouch(_x, _y, _action);
		    }
		}
		
		// Action and coordinates are copied now, so the queued task never touches the event object
		// after this call returns.
		queueEvent(new DispatchTouchEvent(id, event.getX(), event.getY()));
		
		return true;
	}
	
	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		Log.i(TAG, "w=" + w + " h=" + h + " oldw=" + oldw + " oldh=" + oldh);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public void afterDestroy()
	{
		if (mRenderer != null) mRenderer.afterDestroy();
		mRenderer = null;
		// Later touches and renderer callbacks then return early instead of reaching a gone
		// activity.
		mContext = null;
	}
	
	@Override
	public boolean onCheckIsTextEditor()
	{
		Log.i(TAG, "onCheckIsTextEditor");
		return true;
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
	        Log.i(TAG, "onCreateInputConnection");
	        // No fullscreen extract editor is shown, and the action key reads Go.
	        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_GO;
	        return new BaseInputConnection(this, false);
	}

}
