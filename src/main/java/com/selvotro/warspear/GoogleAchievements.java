/*
 * Connects the game to Play Games achievements: unlocking, setting steps, opening the achievements
 * screen and loading achievement state to tell whether the player has any progress. Requests made
 * while no AchievementsClient exists are stored as task objects in a queue. A sign-in success
 * creates the client, loads achievements and starts running queued tasks one at a time. Each
 * client call reports back through an OnTaskComplete that acts by request type: unlock and step
 * results go to native code on the render thread and advance the queue, the list intent is
 * launched, and a loaded buffer sets the progress flag. init must run first, since it sets the
 * activity, the helper and the listener registration that every later call relies on.
 */
package com.selvotro.warspear;

import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.selvotro.interfaces.IAchievements;
import com.selvotro.interfaces.IActivityWithRenderThread;
import com.selvotro.interfaces.IGoogleApiHelper;
import com.selvotro.utils.ErrorReporter;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.LinkedList;
import java.util.Queue;

public class GoogleAchievements implements IGoogleApiHelper.Listener, IAchievements {

    private static final String TAG = "GoogleAchievements";

    /**
     * Request code shared by the achievements screen and by the resolution activity started in
     * startResolution.
     */
    private static final int REQUEST_ACHIEVEMENTS = 9009;

    private IActivityWithRenderThread mCallbackInterface;
    private IGoogleApiHelper mHelper;
    private FragmentActivity mActivity;
    private AchievementsClient mClient;

    /**
     * Holds requests made while mClient is null; only processQueue removes them, one per call, and
     * cancelled sign-in or sign-in required clears them all.
     */
    private final Queue<IAchievementTask> mQueuedTasks = new LinkedList<>();
    /**
     * A single slot written only at index 0, through setAchievementsProgressState; it starts as
     * EMPTY and is read by isAchievementsProgressEmpty.
     */
    private final AchievementsProgressState[] mAchievementsProgressState = {AchievementsProgressState.EMPTY};

    enum AchievementsProgressState {
        EMPTY,
        IN_PROGRESS
    }

    /**
     * Tells OnTaskComplete how to cast and handle a finished task's result.
     */
    enum AchievementsClientRequestType {
        UNLOCK_ACHIEVEMENT,
        UPDATE_ACHIEVEMENT,
        SHOW_ACHIEVEMENTS_LIST,
        REQUEST_ACHIEVEMENTS_PROGRESS
    }

    @Override
    public void init(FragmentActivity activity, IGoogleApiHelper helper) {
        Log.d(TAG, "init");
        mActivity = activity;
        // The activity must also implement IActivityWithRenderThread, or this cast throws
        // ClassCastException.
        mCallbackInterface = (IActivityWithRenderThread) activity;
        mHelper = helper;
        helper.addListener(this);

        PlayGamesSdk.initialize(mActivity.getApplicationContext());
    }

    @Override
    public void onGoogleApiConnected() {

    }

    @Override
    public void onGoogleApiDisconnected() {

    }

    @Override
    public void onSignInSuccess() {
        // The client is set before requestAchievementsProgress, so the load goes straight to the
        // client instead of into the queue.
        mClient = PlayGames.getAchievementsClient(mActivity);

        requestAchievementsProgress();
        processQueue();
    }

    @Override
    public void onSignInCancelled() {
        mClient = null;
        // Pending unlocks and step updates are dropped here, so they never reach the client.
        mQueuedTasks.clear();
    }

    @Override
    public void onSignInFailure() {
        // The queue is kept, so its tasks can still run after a later successful sign-in.
        mClient = null;
    }

    @Override
    public void onSignInRequired() {
        mClient = null;
        mQueuedTasks.clear();
    }

    @Override
    public boolean unlockAchievement(@NonNull String achievementId) {
        if (mClient == null) {
            // Returns the queue's add result; true here means only that the request was stored,
            // and no sign-in is started, unlike showAchievementsList.
            return pushToQueue(new AchievementUnlockTask(achievementId));
        }

        // The real outcome arrives later through OnTaskComplete and
        // NativeOnAchievementUpdateResult; the true returned below means only that the request was
        // sent.
        mClient.unlockImmediate(achievementId)
                .addOnCompleteListener(new OnTaskComplete<>(
                        AchievementsClientRequestType.UNLOCK_ACHIEVEMENT,
                        achievementId));
        return true;
    }

    @Override
    public boolean setAchievementProgress(@NonNull String achievementId, int progress) {
        if (mClient == null) {
            return pushToQueue(new AchievementProgressTask(achievementId, progress));
        }

        // Steps are set as an absolute count, and the task's Boolean result becomes the isUnlocked
        // flag passed to native code.
        mClient.setStepsImmediate(achievementId, progress)
                .addOnCompleteListener(new OnTaskComplete<>(
                        AchievementsClientRequestType.UPDATE_ACHIEVEMENT,
                        achievementId));
        return true;
    }

    @Override
    public void showAchievementsList() {
        if (mClient == null) {
            // Example: with the queue holding an unlock of A and then this task, sign-in success
            // runs A; A's completion calls processQueue, which then shows the list.
            pushToQueue(new ShowAchievementsListTask());
            mHelper.signIn(true);
            return;
        }

        mClient.getAchievementsIntent()
                .addOnCompleteListener(new OnTaskComplete<>(
                        AchievementsClientRequestType.SHOW_ACHIEVEMENTS_LIST, null));
    }

    @Override
    public boolean isAchievementsProgressEmpty() {
        // Stays true until a load or a successful unlock or step update sets IN_PROGRESS.
        return mAchievementsProgressState[0] == AchievementsProgressState.EMPTY;
    }

    private void requestAchievementsProgress() {
        if (mClient == null) {
            pushToQueue(new RequestAchievementsProgressTask());
            return;
        }

        // Passing true asks for a fresh load rather than cached data.
        mClient.load(true)
                .addOnCompleteListener(new OnTaskComplete<>(
                        AchievementsClientRequestType.REQUEST_ACHIEVEMENTS_PROGRESS, null));
    }

    private void setAchievementsProgressState(AchievementsProgressState state) {
        mAchievementsProgressState[0] = state;
    }

    /**
     * Runs only one queued task per call. The next one runs only when an unlock or progress
     * request completes, because updateAchievement, or continueQueue on a failure, calls back
     * here. Completions of a list or load request do not advance the queue.
     */
    private void processQueue() {
        if (mClient == null) {
            return;
        }

        // poll returns null on an empty queue, which ends the chain of one-task-per-completion
        // calls.
        IAchievementTask task = mQueuedTasks.poll();
        if (task != null) {
            task.execute();
        }
    }

    private boolean pushToQueue(IAchievementTask task) {
        try {
            return mQueuedTasks.add(task);
        } catch (Exception e) {
            Log.e(TAG, "Failed to add " + task.getClass().getName() + ". Error: " + e.getMessage());
            return false;
        }
    }

    private void updateAchievement(@NonNull String id, boolean isUnlocked) {
        // Any successful unlock or step update marks progress, whatever isUnlocked holds.
        setAchievementsProgressState(AchievementsProgressState.IN_PROGRESS);
        mCallbackInterface.runOnRenderThread(new Runnable() {
            @Override
            public void run() {
                NativeOnAchievementUpdateResult(id, isUnlocked);
            }
        });
        // The queue moves on at once, without waiting for the posted native call to run.
        processQueue();
    }

    private void updateAchievementsProgressState(@NonNull AchievementBuffer buffer) {
        // Example: a locked achievement followed by an incremental one with 3 steps gives
        // IN_PROGRESS at the second; all locked with 0 steps gives EMPTY; an empty buffer counts
        // as IN_PROGRESS.
        AchievementsProgressState state = AchievementsProgressState.EMPTY;
        if (buffer.getCount() != 0) {
            for (Achievement achievement : buffer) {
                if (achievement.getState() == Achievement.STATE_UNLOCKED) {
                    state = AchievementsProgressState.IN_PROGRESS;
                    break;
                } else if (achievement.getType() == Achievement.TYPE_INCREMENTAL
                        && achievement.getCurrentSteps() != 0) {
                    state = AchievementsProgressState.IN_PROGRESS;
                    break;
                }
            }
        } else {
            state = AchievementsProgressState.IN_PROGRESS;
        }

        setAchievementsProgressState(state);
    }

    /**
     * Implemented in native code; receives the achievement id and whether it is unlocked.
     */
    public static native void NativeOnAchievementUpdateResult(@Nullable String id, boolean result);

    /**
     * Base for queued requests; only the unlock and step subclasses set mAchievementId.
     */
    private abstract class IAchievementTask {
        String mAchievementId;

        abstract void execute();
    }

    private class AchievementUnlockTask extends IAchievementTask {

        AchievementUnlockTask(@NonNull String id) {
            mAchievementId = id;
        }

        @Override
        void execute() {
            // processQueue runs this only with a non-null client, so the call goes straight to the
            // client rather than back into the queue.
            unlockAchievement(mAchievementId);
        }
    }

    private class AchievementProgressTask extends IAchievementTask {
        int mProgress;

        AchievementProgressTask(@NonNull String id, int progress) {
            mAchievementId = id;
            mProgress = progress;
        }

        @Override
        void execute() {
            setAchievementProgress(mAchievementId, mProgress);
        }
    }

    private class ShowAchievementsListTask extends IAchievementTask {
        @Override
        void execute() {
            showAchievementsList();
        }
    }

    private class RequestAchievementsProgressTask extends IAchievementTask {
        @Override
        void execute() {
            requestAchievementsProgress();
        }
    }

    /**
     * One instance per client call; the request type chosen at creation decides how the result is
     * cast.
     */
    private class OnTaskComplete<T> implements OnCompleteListener<T> {
        private final AchievementsClientRequestType mRequestType;
        private String mAchievementId;

        OnTaskComplete(@NonNull AchievementsClientRequestType requestType, @Nullable String achievementId) {
            mRequestType = requestType;
            mAchievementId = achievementId;
        }

        @Override
        public void onComplete(@NonNull Task<T> task) {
            try {
                // getResult throws ApiException when the task failed with one; other failures
                // throw and reach the Throwable handler below.
                T result = task.getResult(ApiException.class);

                if (!task.isSuccessful()) {
                    ErrorReporter.report(task.getException());
                    continueQueue();
                    return;
                }

                if (mRequestType == AchievementsClientRequestType.UNLOCK_ACHIEVEMENT) {
                    updateAchievement(mAchievementId, true);
                } else if (mRequestType == AchievementsClientRequestType.UPDATE_ACHIEVEMENT) {
                    // The result is unboxed from Boolean; a null would throw and be reported by
                    // the Throwable handler.
                    updateAchievement(mAchievementId, (boolean) result);
                } else if (mRequestType == AchievementsClientRequestType.SHOW_ACHIEVEMENTS_LIST) {
                    mActivity.startActivityForResult((Intent) result, REQUEST_ACHIEVEMENTS);
                } else if (mRequestType == AchievementsClientRequestType.REQUEST_ACHIEVEMENTS_PROGRESS) {
                    // The buffer is released after the state is computed, which frees the data it
                    // holds.
                    AchievementBuffer buffer = ((AnnotatedData<AchievementBuffer>) result).get();
                    if (buffer != null) {
                        updateAchievementsProgressState(buffer);
                        buffer.release();
                    }
                }

            } catch (ApiException e) {
                if (e.getStatusCode() == 6) //RESOLUTION_REQUIRED
                {
                    // This path does not call continueQueue, so queued tasks stay where they are
                    // until another completion or sign-in success calls processQueue.
                    startResolution((ResolvableApiException) e);
                } else {
                    ErrorReporter.report(e);
                    continueQueue();
                }
            } catch (Throwable e) {
                ErrorReporter.report(e);
                continueQueue();
            }
        }

        /** A failed unlock or step update hands the queue on as a completed one does. */
        private void continueQueue() {
            if (mRequestType == AchievementsClientRequestType.UNLOCK_ACHIEVEMENT
                    || mRequestType == AchievementsClientRequestType.UPDATE_ACHIEVEMENT) {
                processQueue();
            }
        }
    }

    private void startResolution(@NonNull ResolvableApiException resolvable) {
        try {
            // If the intent cannot be sent, the failure is only logged and nothing else is
            // retried.
            resolvable.startResolutionForResult(mActivity, REQUEST_ACHIEVEMENTS);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Exception while starting resolution activity", e);
        }
    }
}
