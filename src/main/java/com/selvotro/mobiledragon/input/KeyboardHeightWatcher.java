/*
 * Tracks the on-screen keyboard height for a view by polling on the view's Handler, and reports
 * height changes and hide events to an IListener. start() opens a new session and begins a
 * self-rescheduling check; stop() ends it. Each check carries the session id it was scheduled
 * with, and a check whose id is no longer current notifies once more but does not reschedule.
 * Layout changes trigger extra checks outside any session. Height comes from window insets on API
 * 30 and later, otherwise from comparing the view with the visible display frame.
 */
package com.selvotro.mobiledragon.input;

import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.WindowInsets;

import com.selvotro.utils.DisplayMetricsSize;
import com.selvotro.utils.ErrorReporter;
import com.selvotro.utils.IsNearValues;
import com.selvotro.warspear.MDActivity;
import com.selvotro.warspear.WeakActivityHolder;

import java.util.concurrent.atomic.AtomicInteger;

public class KeyboardHeightWatcher
{
    public KeyboardHeightWatcher( View view, IListener listener )
    {
        this.view = view;
        this.listener = listener;

        onLayoutChangeListener = createOnLayoutChangeListener();
    }

    /**
     * Resets height and hide state and posts listener registration to the handler thread. It then
     * runs a forced first check under a fresh session id, which notifies the listener and
     * schedules polling.
     */
    public void start()
    {
        dbgLog("start");

        kbd_height.set( 0 );
        maxHeight = 0;
        hideDetectionSpinsCount.set( 0 );

        setOnLayoutChangeListener();
        doWatch( currentSessionId.incrementAndGet(), true );
    }

    /**
     * getAndIncrement passes the old id, which is already stale, so this check notifies but
     * schedules nothing. Any pending check from that session also stops after its next run. The
     * poll interval returns to 100 ms for the next session.
     */
    public void stop()
    {
        dbgLog( "stop" );

        kbd_height.set( 0 );
        maxHeight = 0;
        hideDetectionSpinsCount.set( 0 );

        removeOnLayoutChangeListener();
        doWatch(currentSessionId.getAndIncrement(), true );

        current_timeout_msec = MIN_TIMEOUT_MSEC;
    }

    public int getHeight()
    {
        return kbd_height.get();
    }



    public interface IListener
    {
        void onKeyboardHideDetected();
        void onKeyboardHeightChanged();
    }



    /**
     * Recomputes the height and notifies the listener when the height changed or the change is
     * forced. The first unforced change raises the poll interval from 100 ms to 1000 ms. Only a
     * check for the current session reschedules and runs hide detection. Layout checks pass
     * INVALID_SESSION_ID, which matches only before the first start().
     */
    private void doWatch(final int new_id, boolean force_change)
    {
        dbgLog("doWatch( %d, %b )", new_id, force_change);

        int newHeight = findKeyboardHeight();
        int prevHeight = kbd_height.getAndSet( newHeight );

        // A session that is no longer current always reports a change, e.g. after
        // 'stop()' has been called.
        force_change |= new_id != INVALID_SESSION_ID && currentSessionId.get() != new_id;
        if(force_change || prevHeight != newHeight )
        {
            listener.onKeyboardHeightChanged();

            if(!force_change)
                current_timeout_msec = MAX_TIMEOUT_MSEC;
        }

        if(currentSessionId.get() == new_id)
        {
            enqueueWatch( new_id );
            doHideDetection( newHeight );
        }
    }

    /**
     * Without a Handler, for example while the view is detached, nothing is scheduled and polling
     * for this session ends.
     */
    private void enqueueWatch( final int session_id )
    {
        dbgLog("enqueueWatch( %d )", session_id);

        Handler h = view.getHandler();
        if (h == null)
        {
            dbgLog("enqueueWatch(): handler is null");
            return;
        }

        h.postDelayed( new Runnable()
        {
                @Override
                public void run()
                {
                    doWatch( session_id, false );
                }
        }, current_timeout_msec );
    }

    /**
     * Example: heights 300, 0, 0 raise maxHeight to 300, then count 1 and 2, firing
     * onKeyboardHideDetected on the second zero and resetting. Zeros seen before any nonzero
     * height are never counted.
     */
    private void doHideDetection( int height )
    {
        dbgLog("doHideDetection( %d )", height);

        maxHeight = Math.max(maxHeight, height);
        if(maxHeight != 0 && height == 0)
        {
            // A zero height has to be seen on several consecutive checks before
            // the keyboard is considered hidden.
            if(hideDetectionSpinsCount.incrementAndGet() >= HIDE_DETECTION_MAX_SPINS)
            {
                listener.onKeyboardHideDetected();

                maxHeight = 0;
                hideDetectionSpinsCount.set( 0 );
            }
        }
        else if(height != 0)
        {
            // A nonzero height breaks the run of zeros.
            hideDetectionSpinsCount.set( 0 );
        }
    }

    /**
     * Each layout change runs an immediate check outside any session.
     */
    private View.OnLayoutChangeListener createOnLayoutChangeListener()
    {
        return new View.OnLayoutChangeListener()
        {
                @Override
                public void onLayoutChange( View view,
                                            int left, int top, int right, int bottom,
                                            int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    dbgLog("onLayoutChange()");

                    doWatch( INVALID_SESSION_ID, false );
                }
        };
    }

    /**
     * Registration is posted to the view's Handler; with no Handler the listener is never added.
     */
    private void setOnLayoutChangeListener()
    {
        if(onLayoutChangeListener == null)
            return;

        final Handler h = view.getHandler();
        if(h == null)
            return;

        h.post( new Runnable()
        {
                @Override
                public void run()
                {
                    dbgLog("setOnLayoutChangeListener()");

                    view.addOnLayoutChangeListener( onLayoutChangeListener );
                }
        } );
    }

    private void removeOnLayoutChangeListener()
    {
        if(onLayoutChangeListener == null)
            return;

        final Handler h = view.getHandler();
        if( h == null )
            return;

        h.post( new Runnable()
        {
                @Override
                public void run()
                {
                    dbgLog("removeOnLayoutChangeListener()");

                    view.removeOnLayoutChangeListener( onLayoutChangeListener );
                }
        });
    }

    /**
     * Returns the keyboard height in pixels, or 0 when none is detected.
     */
    private int findKeyboardHeight()
    {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && view.getRootWindowInsets() != null)
        {
            boolean IsFullscreen = false;
            MDActivity activity = WeakActivityHolder.get();

            if (activity != null)
            {
                IsFullscreen = activity.getFullscreenSupport().IsFullscreenEnable();
            }

            // Example: an IME bottom inset of 900 with a 126 navigation inset gives 774. An IME
            // inset not above the navigation inset gives 0.
            Insets imeInset = view.getRootWindowInsets().getInsets(WindowInsets.Type.ime());
            Insets navInset = view.getRootWindowInsets().getInsets(WindowInsets.Type.navigationBars());

            // Null out navigation bar insets for fullscreen
            int bottomNavBarInset = IsFullscreen ? 0 : navInset.bottom;

            if (Build.VERSION.SDK_INT >= 36)
            {
                // From API 36 on the navigation bar inset is always subtracted.
                bottomNavBarInset = navInset.bottom;
            }

            if (imeInset.bottom > bottomNavBarInset)
                return imeInset.bottom - bottomNavBarInset;
            return 0;
        }

        // Fallback path: compares the view's size with the visible display frame and ignores
        // differences up to 10% of the view height.
        Rect view_size = new Rect(0, 0, view.getWidth(), view.getHeight());
        Rect vma_rect = new Rect();

        view.getWindowVisibleDisplayFrame(vma_rect);

        // magic const#1
        final int max_delta = (int) (view_size.height() * 0.1f);

        // If the widths are nearly equal, a visible frame shorter than the view
        // is taken as a shown keyboard.
        if ( new IsNearValues( view_size.width(), vma_rect.width(), 0.1f ).isNear )
        {
            // Example: view height 2000 and frame height 1200 give 800, above the 200 threshold,
            // so 800 is returned; a frame of 1900 gives 100 and returns 0.
            int delta = view_size.height() - vma_rect.height();

            return delta - max_delta > 0 ? delta : 0;
        }

        // Calculate estimated view height
        float k = (float) view_size.height() / (float) view_size.width();
        // Scales the view's height-to-width ratio to the frame width, e.g. a 1000 wide, 2000 high
        // view and a 540 wide frame give 1080.
        int evh = (int) ( k * vma_rect.width() );

        // Use the display height when it is larger than the estimate
        try
        {
            MDActivity activity = WeakActivityHolder.get();
            DisplayMetricsSize dmSize = new DisplayMetricsSize(
                    activity.getApplicationContext(), activity.getWindowManager());

            int displaySize = dmSize.getSize().y;
            evh = Math.max(evh, displaySize);
        }
        catch (Exception e)
        {
            // If there is no activity or the metrics fail, the error is reported and the scaled
            // estimate is used on its own.
            ErrorReporter.report(e);
        }

        // Clamped at 0, then held to the same 10% threshold as the equal-width case.
        int delta = Math.max( 0, evh - vma_rect.height() );

        return delta - max_delta > 0 ? delta : 0;
    }



    private void dbgLog( String fmt, Object... args )
    {
    }



    private final View view;
    private final IListener listener;
    private final View.OnLayoutChangeListener onLayoutChangeListener;

    /**
     * Starts at INVALID_SESSION_ID; each start() and stop() moves it forward by one.
     */
    private final AtomicInteger currentSessionId = new AtomicInteger( INVALID_SESSION_ID );
    private final AtomicInteger kbd_height = new AtomicInteger();
    /**
     * Largest height seen since the last hide event; zero heights count toward a hide only once
     * this is nonzero.
     */
    private volatile int maxHeight;

    private final AtomicInteger hideDetectionSpinsCount = new AtomicInteger();

    /**
     * Delay between polls: 100 ms until the first unforced height change, then 1000 ms until
     * stop().
     */
    private volatile int current_timeout_msec = MIN_TIMEOUT_MSEC;

    private static final int INVALID_SESSION_ID = 0;
    /**
     * Number of consecutive zero-height polls needed before a hide is reported.
     */
    private static final int HIDE_DETECTION_MAX_SPINS = 2;

    private static final int MIN_TIMEOUT_MSEC = 100;
    private static final int MAX_TIMEOUT_MSEC = 1000;
}
