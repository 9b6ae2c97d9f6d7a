/*
 * Runs the shared task queue on one background thread and stops the service when no listener
 * remains. Listeners and tasks live in static queues that any thread can feed. Each loop pass
 * first rotates one listener, dropping it if its object was collected and stopping everything once
 * the listener queue is empty; it then runs one task, sleeping 333 ms when there was none.
 * Continuous tasks return to the tail while their owner lives, and the service's onDestroy can end
 * the loop through a lock-guarded flag read at the top of each pass.
 */
package com.selvotro.utils.worker;

import com.selvotro.utils.LogEx;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;

public final class Tracker implements Runnable
{
    /**
     * Outcome of one listener rotation; only NO_LISTENERS ends the loop.
     */
    enum PerformListenerResult {
        NO_LISTENERS,
        NO_CHANGES,
        LISTENER_REMOVED
    }


    private static final String TAG = "wrk.Tracker";

    /**
     * Static, so the queues are shared by every Tracker instance and outlive them; each is guarded
     * by locking on itself.
     */
    private static final Deque<WeakReference<Object>> mListeners = new ArrayDeque<>();
    private static final Deque<RunnableTask> mTasks = new ArrayDeque<>();
    private static final long TREATMENT_LATENCY_MS = 333;


    static void addListener(final Object owner)
    {
        // add to listeners queue
        synchronized (mListeners) {
            // Duplicate registrations are detected by identity and ignored.
            if (hasRegisteredListener(owner)) {
                return;
            }
            mListeners.offer(new WeakReference<>(owner));
        }

        // debug
        LogEx.d(TAG, "Listener added. Total listeners count: " + getListenersCount());
    }


    /**
     * Callers must hold the mListeners lock, since the deque is iterated without one; cleared
     * references never match.
     */
    private static boolean hasRegisteredListener(final Object owner)
    {
        for (WeakReference<Object> listener : mListeners) {
            if (listener.get() != null && owner == listener.get()) {
                return true;
            }
        }

        return false;
    }


    private static int getListenersCount()
    {
        synchronized (mListeners) {
            return mListeners.size();
        }
    }


    private static boolean performListener()
    {
        // Starts as LISTENER_REMOVED, so a polled reference whose object is gone, and which is
        // therefore not offered back, needs no branch of its own.
        PerformListenerResult perform_result = PerformListenerResult.LISTENER_REMOVED;
        synchronized (mListeners) {
            WeakReference<Object> listener = mListeners.poll();
            if (listener == null) {
                perform_result = PerformListenerResult.NO_LISTENERS;
            } else if (listener.get() != null) {
                // A live listener goes to the tail, so each pass inspects the next one in turn.
                mListeners.offer(listener);
                perform_result = PerformListenerResult.NO_CHANGES;
            }
        }

        if (perform_result == PerformListenerResult.NO_LISTENERS) {
            LogEx.d(TAG, "Listeners ran out.");
        } else if (perform_result == PerformListenerResult.LISTENER_REMOVED) {
            LogEx.d(TAG, "Unexistent listener is removed. Left: " + getListenersCount());
        }

        return (perform_result != PerformListenerResult.NO_LISTENERS);
    }


    static void addTask(final RunnableTask task)
    {
        // A task whose owner is already collected is dropped without being queued.
        if (task.hasOwner() == false) {
            return;
        }

        // put task to queue
        synchronized (mTasks) {
            mTasks.offer(task);
        }

        // debug
        LogEx.d(TAG, "Task added to queue. Total tasks count: " + getTasksCount());
    }


    private static int getTasksCount()
    {
        synchronized (mTasks) {
            return mTasks.size();
        }
    }


    private static RunnableTask getTask()
    {
        synchronized (mTasks) {
            return mTasks.poll();
        }
    }


    private static boolean performTask()
    {
        // The task runs outside the mTasks lock, so other threads can enqueue while it works.
        RunnableTask task = getTask();
        if (task != null) {
            if (task.run()) {
                addTask(task);
                LogEx.d(TAG, "Task returned back to queue.");
            }

            LogEx.d(TAG, "Task processed. Total tasks count: " + getTasksCount());

            return true;
        }

        return false;
    }


    private final WorkerService mWorker;
    private final Thread mThread;
    /**
     * Set from the service's onDestroy and read by the tracker loop, both under its own lock, so
     * the tracker thread sees the change.
     */
    private final boolean[] mIsNeedStopImmediately = {false};


    Tracker(WorkerService worker)
    {
        mWorker = worker;
        mThread = initThread();
    }


    void setIsNeedStopImmediately()
    {
        synchronized (mIsNeedStopImmediately) {
            mIsNeedStopImmediately[0] = true;
        }
    }


    @Override
    public void run()
    {
        // The stop flag is read first, then an empty listener queue ends the loop before any
        // further task runs.
        while (mThread.isInterrupted() == false) {
            if (isNeedStopImmediately()) {
                LogEx.d(TAG, "Tracker is stopped immediately.");
                return;
            }

            if (performListener() == false) {
                // stop() clears both queues, so tasks still pending are discarded when the last
                // listener goes.
                stop();
                return;
            }

            if (performTask() == false) { // when no tasks performed
                try {
                    Thread.sleep(TREATMENT_LATENCY_MS);
                } catch (InterruptedException e) {
                    LogEx.e(TAG, e, "run()");
                }
            }
        }
    }


    void start()
    {
        if (mThread.getState() == Thread.State.NEW) {
            mThread.start();
            LogEx.d(TAG, "Tracker is started.");
        } else {
            throw new RuntimeException("Tracker must be started " +
                "only once at the end of Worker's onCreate() event.");
        }
    }


    private boolean isNeedStopImmediately()
    {
        synchronized (mIsNeedStopImmediately) {
            return mIsNeedStopImmediately[0];
        }
    }


    private void stop()
    {
        // clear queues
        synchronized (mListeners) {
            mListeners.clear();
        }
        synchronized (mTasks) {
            mTasks.clear();
        }

        // Called on the tracker thread; the service then asks the system to stop itself.
        mWorker.onTrackerStopping();
        LogEx.d(TAG, "Tracker is stopped.");
    }


    private Thread initThread()
    {
        // mThread is still unassigned when the constructor calls this, so the check only trips on
        // a repeated call.
        if (mThread != null) {
            throw new RuntimeException("This method should be called only once in constructor.");
        }

        Thread thread = new Thread(this);
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);

        return thread;
    }
}
