/*
 * Simulates load for the worker service. A daemon thread waits one second, then repeatedly
 * enqueues a batch of sleeping tasks and pauses for a random 5 to 10 seconds. Each batch registers
 * a fresh listener object and makes it the owner of every task in that batch; most tasks are
 * one-shot and some are continuous. The thread is built in the constructor and runs only after
 * start(), and an interrupt during either of its sleeps ends it.
 */
package com.selvotro.utils.worker;

import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import com.selvotro.utils.LogEx;

import java.util.Random;

public final class TasksGenerator implements Runnable
{
    private static final String TAG = "wrk.TasksGenerator";

    private static final int INITIAL_THREAD_SLEEP_TIME_MS = 1000;
    private static final int MIN_THREAD_SLEEP_TIME_MS = 5000;
    private static final int MAX_THREAD_SLEEP_TIME_MS = 10000;
    private static final int MIN_TASK_WORKING_TIME_MS = 200;
    private static final int MAX_TASK_WORKING_TIME_MS = 500;
    private static final int MIN_GENERATED_TASKS_COUNT = 1;
    private static final int MAX_GENERATED_TASKS_COUNT = 10;

    private final FragmentActivity mActivity;
    private final Thread mThread;
    private final Random mRand;


    public TasksGenerator(FragmentActivity container)
    {
        mActivity = container;
        mRand = new Random(System.currentTimeMillis());
        mThread = initThread();
    }


    public void start()
    {
        // A second call finds the thread no longer NEW and throws.
        if (mThread.getState() == Thread.State.NEW) {
            mThread.start();
        } else {
            throw new RuntimeException("Tasks generator must be started only once at the end of its constructor.");
        }
    }


    /**
     * Task generator thread.
     */
    @Override
    public void run()
    {
        // make initial delay not to generate tasks when activity started
        try {
            Thread.sleep(INITIAL_THREAD_SLEEP_TIME_MS);
        } catch (InterruptedException e) {
            LogEx.e(TAG, e, "run()");
            return;
        }


        // start infinite loop
        while (mThread.isInterrupted() == false) {
            try {
                generateTasks();
                Thread.sleep(generateThreadSleepDelay());
            } catch (InterruptedException e) {
                LogEx.e(TAG, e, "run()");
                return;
            }
        }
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


    private void generateTasks()
    {
        // offer listener
        Object listener = new Object();
        // Only the local variable holds the listener strongly. Once this method returns it can be
        // collected, and then the tracker drops it and skips its tasks.
        WorkerService.registerListener(mActivity, listener);

        // offer tasks to listener
        for (int i = generateNumberOfTasks(); i > 0; --i) {
            generateTask(listener, generateIsContinuous());
            // i - 1 is the count still to generate after this one, so the log counts down to zero.
            LogEx.d("wrk.TaskGen", "[%2d] more tasks left.", i - 1);
        }
    }


    private void generateTask(final Object taskOwner, final boolean isContinuous)
    {
        WorkerService.runTask(
            mActivity,
            taskOwner,
            new Runnable()
            {
                @Override
                public void run()
                {
                    LogEx.d(TAG, "Task started.");
                    // Runs on the tracker thread and blocks it for 200 to 499 ms;
                    // SystemClock.sleep ignores interrupts.
                    SystemClock.sleep(generateTaskSleepDelay());
                    LogEx.d(TAG, "Task finished.");
                }
            },
            isContinuous
        );

        LogEx.d(TAG, "Task generated and placed to queue.");
    }


    private int generateNumberOfTasks()
    {
        int tasks_number = MIN_GENERATED_TASKS_COUNT;
        try {
            // nextInt(9) gives 0 to 8, so a batch has 1 to 9 tasks. If the bound were not
            // positive, nextInt would throw and the batch would keep the minimum of 1.
            tasks_number += mRand.nextInt(MAX_GENERATED_TASKS_COUNT -
                MIN_GENERATED_TASKS_COUNT);
        } catch (IllegalArgumentException e) {
            // just zero in case of error
        }

        return tasks_number;
    }


    private long generateThreadSleepDelay()
    {
        long sleep_delay = MIN_THREAD_SLEEP_TIME_MS;
        try {
            // 5000 plus nextInt(5000) gives 5000 to 9999 ms between batches.
            sleep_delay += mRand.nextInt(MAX_THREAD_SLEEP_TIME_MS -
                MIN_THREAD_SLEEP_TIME_MS);
        } catch (IllegalArgumentException e) {
            // just zero in case of error
        }

        return sleep_delay;
    }


    private long generateTaskSleepDelay()
    {
        long sleep_delay = MIN_TASK_WORKING_TIME_MS;
        try {
            // 200 plus nextInt(300) gives 200 to 499 ms of simulated work.
            sleep_delay += mRand.nextInt(MAX_TASK_WORKING_TIME_MS -
                MIN_TASK_WORKING_TIME_MS);
        } catch (IllegalArgumentException e) {
            // just zero in case of error
        }

        return sleep_delay;
    }


    private boolean generateIsContinuous()
    {
        // nextInt(100) yields 0 to 99, and only the ten values 0 to 9 pass.
        return mRand.nextInt(100) < 10; // 10% chance to generate continuous task
    }
}
