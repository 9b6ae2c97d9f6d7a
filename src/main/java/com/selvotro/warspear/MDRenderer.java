/*
 * Drives the native renderer from GLSurfaceView callbacks and paces frames to a target interval.
 * Each callback gets the activity from WeakActivityHolder and returns early when it is gone.
 * Native calls are made while holding the activity's monitor, so they do not overlap other code
 * synchronized on the activity. After each frame that isn't paused, it sleeps so that frames start
 * about CALL_INTERVAL apart.
 */
package com.selvotro.warspear;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import com.selvotro.mobiledragon.Native;
import com.selvotro.mobiledragon.input.EventTimer;
import com.selvotro.utils.DisplayMetricsDpi;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MDRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "MDRenderer";
    // Target interval between frames, in milliseconds
    private static final long CALL_INTERVAL = Consts.RENDER_MIN_FRAME_TIME;

    public MDRenderer(boolean useGles2Context) {
        this.useGles2Context = useGles2Context;
    }

    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        Log.i(TAG, "onSurfaceCreated");
        // Clears to white once, before native setup.
        glUnused.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
        glUnused.glClear(GL10.GL_COLOR_BUFFER_BIT);
        glUnused.glFlush();

        MDActivity activity = WeakActivityHolder.get();
        if (activity == null)
            return;
        synchronized (activity) {
            Native.onSurfaceCreated(useGles2Context);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 glUnused, int x, int y) {
        Log.i(TAG, "onSurfaceChanged");
        MDActivity activity = WeakActivityHolder.get();
        if (activity == null)
            return;
        Context applicationContext = activity.getApplicationContext();
        DisplayMetrics metrics = applicationContext.getResources().getDisplayMetrics();
        Log.i(TAG, "metrics.densityDpi = " + metrics.densityDpi);
        Log.i(TAG, "onSurfaceChanged: x= " + x + " y=" + y);
        Log.i(TAG, "onSurfaceChanged: dx = " + activity.mGLView.getWidth() + " dy = " + activity.mGLView.getHeight());
        // Native code gets the size from the callback, not the view's size, which is only logged.
        DisplayMetricsDpi dpi = new DisplayMetricsDpi(metrics);
        synchronized(activity) {
            Native.onSurfaceChanged(x, y, dpi.getDpiOrZero(), useGles2Context);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        MDActivity activity = WeakActivityHolder.get();
        if (activity == null)
            return;
        synchronized(activity ) {
            // A paused activity skips both drawing and pacing, so the timing fields keep their
            // last values.
            if (activity.isPause())
                return;
        }
        synchronized (activity) {
            if (activity.mGLView != null) {
                Native.onDrawFrame();
            }
        }
        // This extra sleep is counted in timeDelta below, so the pacing sleep shrinks to make up
        // for it.
        if (EventTimer.needToSleep()) {
            try {
                Thread.sleep(Consts.RENDER_SLEEP_TIME);
            } catch (InterruptedException e) {
                Log.d(TAG, "InterruptedException: " + e.getMessage());
            }
        }

        long currTime = SystemClock.elapsedRealtime();
        // The first frame only records the time.
        if (!mPrevTimeInited) {
            mPrevTimeInited = true;
            mPrevTime = currTime;
            mPrevTimeSleep = 0;
        }
        else {
            long timeDelta = currTime - mPrevTime;
            mPrevTime = currTime;
            // timeDelta includes the previous pacing sleep, so adding that sleep back leaves only
            // the work time; if the interval were 30 ms, a 20 ms prior sleep and a 32 ms delta
            // give 30 - 32 + 20 = 18 ms.
            long sleep = CALL_INTERVAL - timeDelta + mPrevTimeSleep;
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    Log.d(TAG, "InterruptedException: " + e.getMessage());
                }
                mPrevTimeSleep = sleep;
            }
            else {
                // A late frame resets the carry, because no sleep happened that the next delta
                // would include.
                mPrevTimeSleep = 0;
            }
        }
    }

    private final boolean useGles2Context;
    private boolean mPrevTimeInited = false;
    private long mPrevTime = 0;
    private long mPrevTimeSleep = 0;
}
