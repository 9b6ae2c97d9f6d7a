/*
 * Android service that owns one Tracker and offers static entry points that start the service and
 * hand listeners and tasks to the tracker's shared queues. onCreate starts the tracker thread, and
 * onDestroy only raises its stop flag. The tracker in turn calls stop() when listeners run out.
 */
package com.selvotro.utils.worker;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.fragment.app.FragmentActivity;

import com.selvotro.utils.LogEx;

public final class WorkerService extends Service
{
    private static final String TAG = "wrk.WorkerService";

    private Tracker mTracker;


    public WorkerService()
    {
        super();

        mTracker = new Tracker(this);
    }


    public static void registerListener(final FragmentActivity activity, final Object listener)
    {
        // Starting a service that is already running does not create it again, so onCreate and the
        // tracker start run once per service instance.
        startService(activity);

        Tracker.addListener(listener);
    }


    public static void runTask(
        final FragmentActivity activity,
        final Object owner,
        final Runnable runnable,
        final boolean isContinuous)
    {
        startService(activity);

        Tracker.addTask(new RunnableTask(
            owner,
            runnable,
            isContinuous
       ));
    }


    private static void startService(FragmentActivity activity)
    {
        Intent service_intent = new Intent(activity.getApplicationContext(), WorkerService.class);
        activity.startService(service_intent);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Sticky: if the system kills the process, it recreates the service later.
        return START_STICKY;
    }


    @Override
    public void onCreate()
    {
        LogEx.d(TAG, "Worker service is started.");

        startTracker();
    }


    @Override
    public void onDestroy()
    {
        stopTracker();

        LogEx.d(TAG, "Worker service is stopped.");
    }


    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }


    private void startTracker()
    {
        mTracker.start();
    }


    private void stopTracker()
    {
        // Only raises the flag; the tracker thread leaves its loop at its next check.
        mTracker.setIsNeedStopImmediately();
    }


    void onTrackerStopping()
    {
        stop();
    }


    void stop()
    {
        // ask Android kill service
        LogEx.d(TAG, "Stopping worker service...");
        stopSelf();
    }
}
