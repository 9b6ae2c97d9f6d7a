/*
 * Keeps the game's saves in Google Play Games snapshots and reports results to native code and to
 * a listener. The snapshots client exists only between a successful sign-in and a later sign-in
 * cancel, failure or sign-in-required event, and each load, save, list and restore call checks for
 * it first. Loads return a request id that can be canceled, and they hand a string to native code
 * on the render thread, which is empty when the load fails or is canceled. Saves lock the snapshot
 * name while an open and commit are in flight, queue further saves, and start one queued task each
 * time a save finishes. Listing waits on a background thread with a timeout and posts its results
 * to the UI thread.
 */
package com.selvotro.warspear;

import android.content.IntentSender;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.selvotro.interfaces.IActivityPreferences;
import com.selvotro.interfaces.IActivityWithRenderThread;
import com.selvotro.interfaces.IGoogleApiHelper;
import com.selvotro.interfaces.ISaveGame;
import com.selvotro.utils.ErrorReporter;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class GoogleSaveGame implements ISaveGame, IGoogleApiHelper.Listener
{
    private FragmentActivity mActivity;
    private IActivityPreferences mPreferences;
    /**
     * Null until sign-in succeeds, and set back to null on sign-in cancel, failure or
     * sign-in-required; isAvailable is only this null check.
     */
    private SnapshotsClient mClient;

    private static final String TAG = "GoogleSaveGame";

    /**
     * Request code used when starting a resolution activity for RESOLUTION_REQUIRED errors.
     */
    private static final int RC_SNAPSHOTS = 90002;
    /**
     * Passed as the third argument of open in loadSnapshot, and used as the cap in
     * readSnapshotsList, where entries from this index on are deleted.
     */
    private static final int MAX_ALLOWED_SNAPSHOTS_COUNT = 2;

    /**
     * Ids passed to cancelLoadSnapshot; every access goes through this set's own monitor.
     */
    private final Set<Integer> mCanceledLoadSnapshotRequests = new TreeSet<>();
    /**
     * Static, so the counter is shared by all instances; it is pre-incremented, so the first load
     * gets 1, above INVALID_REQUEST_ID.
     */
    private static int mLastLoadSnapshotRequestId = 0;
    private static final int INVALID_REQUEST_ID = 0;

    /**
     * A one-element array, so that the final field can serve as the lock for the flag it holds;
     * the flag is true while a list load is in flight.
     */
    private final boolean[] mIsLoadingSnapshotsList = {false};
    /**
     * Hash codes of snapshot names with a save in flight; a name is added before its open and
     * removed when the open fails or the commit ends.
     */
    private final Set<Integer> mLockedSnapshots = new TreeSet<>();

    /**
     * Arguments of a save that found its name locked; processSaveTask replays them through
     * saveSnapshot.
     */
    private class SaveSnapshotTask {
        SaveSnapshotTask(String name, String description, String data) {
            this.name = name;
            this.description = description;
            this.data = data;
        }

        String name;
        String description;
        String data;
    }

    /**
     * FIFO of postponed saves. With saves A1, A2 and A3 for one name, A2 and A3 wait in order, and
     * each finished save starts the next.
     */
    private final Queue<SaveSnapshotTask> mSaveSnapshotsTasks = new LinkedList<>();

    private ISaveGame.Listener mListener;
    private IActivityWithRenderThread mCallbackInterface;

    @Override
    public void init(FragmentActivity activity, IGoogleApiHelper googleApiHelper) {
        mActivity = activity;
        // The activity must implement IActivityWithRenderThread, or this cast throws
        // ClassCastException.
        mCallbackInterface = (IActivityWithRenderThread)activity;
        mPreferences = googleApiHelper.getPreferences();
        // Registers for sign-in events, which create or drop the snapshots client.
        googleApiHelper.addListener(this);
        PlayGamesSdk.initialize(mActivity.getApplicationContext());
    }

    @Override
    public void onGoogleApiConnected() {
        // Do nothing
    }

    @Override
    public void onGoogleApiDisconnected() {
        // Do nothing
    }

    @Override
    public void onSignInSuccess() {
        mClient = PlayGames.getSnapshotsClient(mActivity);
    }

    @Override
    public void onSignInCancelled() {
        mClient = null;
    }

    @Override
    public void onSignInFailure() {
        mClient = null;
    }

    @Override
    public void onSignInRequired() {
        mClient = null;
    }

    @Override
    public boolean isAvailable() {
        return (mClient != null);
    }

    @Override
    public boolean isEnabled() {
        // Saves default to on; before init, with no preferences yet, this reports false.
        return (mPreferences != null && mPreferences.getPreference("savesEnabled", true));
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Needs init to have run, because the preferences are used without a null check.
        mPreferences.setPreference("savesEnabled", enabled);
    }

    @Override
    public void setListener(ISaveGame.Listener listener) {
        mListener = listener;
    }

    /**
     * Carries one load result to NativeOnSnapshotLoadResult; it is posted through
     * runOnRenderThread, so native code gets it on the render thread.
     */
    private class NativeLoadSnapshotEvent implements Runnable {
        NativeLoadSnapshotEvent(String snapshotData) {
            mSnapshotData = snapshotData;
        }

        @Override
        public void run() {
            NativeOnSnapshotLoadResult(mSnapshotData);
        }

        private String mSnapshotData;
    }

    @Override
    public int loadSnapshot(final String snapshotName) {
        // When signed out or given an empty name, returns INVALID_REQUEST_ID without opening
        // anything; unlike saveSnapshot, the enabled preference is not checked.
        if (!isAvailable() || snapshotName.isEmpty()) {
            return INVALID_REQUEST_ID;
        }
        final int requestId = ++mLastLoadSnapshotRequestId;

        OnTaskComplete<SnapshotsClient.DataOrConflict<Snapshot>> onTaskComplete =
                new OnTaskComplete<SnapshotsClient.DataOrConflict<Snapshot>>("Open snapshot", true) {
            @Override
            public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshot) {
                // A cancel takes effect only if it lands before the open completes; the id is then
                // dropped from the set, and native code still gets an empty result.
                if (isCanceledLoadSnapshotRequest(requestId)) {
                    Log.i(TAG, "OpenSnapshot canceled: session_id = " + requestId);
                    removeCancelLoadSnapshot(requestId);
                    mCallbackInterface.runOnRenderThread(new NativeLoadSnapshotEvent(""));
                }
                else {
                    // getData() is null when the open returns a conflict; readFromSnapshot then
                    // throws NullPointerException, which OnTaskComplete turns into an empty
                    // result.
                    readFromSnapshot(snapshot.getData());
                }
            }
        };

        // false means a missing snapshot is not created.
        mClient.open(snapshotName, false, MAX_ALLOWED_SNAPSHOTS_COUNT).addOnCompleteListener(onTaskComplete);
        return requestId;
    }

    @Override
    public void cancelLoadSnapshot(int requestId) {
        // Only marks the id; the pending open still runs, and onSuccess throws its result away.
        synchronized (mCanceledLoadSnapshotRequests) {
            mCanceledLoadSnapshotRequests.add(requestId);
        }
    }

    private boolean isCanceledLoadSnapshotRequest(int requestId) {
        synchronized (mCanceledLoadSnapshotRequests) {
            return mCanceledLoadSnapshotRequests.contains(requestId);
        }
    }

    private void removeCancelLoadSnapshot(int requestId) {
        synchronized (mCanceledLoadSnapshotRequests) {
            mCanceledLoadSnapshotRequests.remove(requestId);
        }
    }

    private boolean isLockedSnapshot(String snapshotName) {
        // Names are tracked by hashCode, so lookups compare hashes, not strings.
        return mLockedSnapshots.contains(snapshotName.hashCode());
    }

    private void lockSnapshot(String snapshotName) {
        mLockedSnapshots.add(snapshotName.hashCode());
    }

    private void unlockSnapshot(String snapshotName) {
        // A null name is ignored rather than hashed.
        if (snapshotName == null) {
            return;
        }
        mLockedSnapshots.remove(snapshotName.hashCode());
    }

    /**
     * Runs at most one queued save. It is called after a save's commit ends or its open fails, so
     * queued saves drain one at a time as locks are released.
     */
    private void processSaveTask() {
        SaveSnapshotTask task;
        synchronized (mSaveSnapshotsTasks) {
            task = mSaveSnapshotsTasks.poll();
        }

        if (task != null) {
            // Re-enters saveSnapshot, which either locks and opens the task's name or, if that
            // name is still locked, pushes the task back onto the queue.
            saveSnapshot(task.name, task.description, task.data);
        }
    }

    private void pushSaveTask(SaveSnapshotTask task) {
        synchronized (mSaveSnapshotsTasks) {
            mSaveSnapshotsTasks.add(task);
        }
    }

    @Override
    public boolean saveSnapshot(String snapshotName, String description, String data) {
        if (!isAvailable() || !isEnabled()) {
            return false;
        }

        if (!isLockedSnapshot(snapshotName)) {
            // Locked before the asynchronous open, so a second save for this name that arrives
            // meanwhile is queued instead of opening the snapshot again.
            lockSnapshot(snapshotName);

            // Trying to open the snapshot
            final String snapshotNameCopy = snapshotName;
            OnTaskComplete<SnapshotsClient.DataOrConflict<Snapshot>> onOpenSuccess =
                    new OnTaskComplete<SnapshotsClient.DataOrConflict<Snapshot>>("Save snapshot", false) {
                        @Override
                        public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshot) {
                            // Save the data to snapshot
                            writeToSnapshot(snapshot.getData(), description, data);
                        }

                        // Runs for any ApiException and for a null snapshot. Releasing the lock and
                        // draining the queue keeps one failed open from blocking later saves.
                        @Override
                        void onFailure(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                            unlockSnapshot(snapshotNameCopy);
                            processSaveTask();
                        }
                    };

            // true creates the snapshot when it does not exist yet.
            mClient.open(snapshotName, true, 3).addOnCompleteListener(onOpenSuccess);
        }
        else {
            // Postpone saving for later time
            pushSaveTask(new SaveSnapshotTask(snapshotName, description, data));
        }

        // Considering save success that it will be saved later on
        return true;
    }

    /**
     * Runs after a successful open; it writes the data into the contents and the description into
     * the metadata, then commits asynchronously.
     */
    private void writeToSnapshot(Snapshot snapshot, String description, String data) {
        // The name locked in saveSnapshot, released whether or not the write gets through.
        final String snapshotName = snapshot.getMetadata().getUniqueName();
        // After a sign-out between open and write there is no client to commit with, so only the
        // lock is released; the queue is not drained on this path.
        if (!isAvailable()) {
            unlockSnapshot(snapshotName);
            return;
        }

        // Replaces the contents with the string's bytes in the platform default charset, which
        // readFromSnapshot decodes the same way.
        snapshot.getSnapshotContents().writeBytes(data.getBytes());
        // Built from the current metadata, so only the description changes.
        SnapshotMetadataChange change = new SnapshotMetadataChange.Builder()
                .fromMetadata(snapshot.getMetadata()).setDescription(description).build();

        Task<SnapshotMetadata> task = mClient.commitAndClose(snapshot, change);
        task.addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
            @Override
            public void onComplete(Task<SnapshotMetadata> task) {
                try {
                    task.getResult(ApiException.class);
                } catch (ApiException apiException) {
                    // A resolvable error starts the resolution activity; any other error goes to
                    // ErrorReporter.
                    if (apiException.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                        startResolution((ResolvableApiException) apiException);
                    }
                    else {
                        ErrorReporter.report(apiException);
                    }
                } catch (Throwable throwable) {
                    ErrorReporter.report(throwable);
                } finally {
                    // A failed commit releases the lock too, so queued saves for the name still run.
                    unlockSnapshot(snapshotName);
                    // Starts the next queued save, which may be for this same name now that its
                    // lock is released.
                    processSaveTask();
                }
            }
        });
    }

    /**
     * Status reported to the listener when the list load times out after 15 seconds.
     */
    private static final int CANCELED_SNAPSHOT_PROCESSING_REQUEST_STATUS_CODE = 15;

    @Override
    public boolean requestSnapshotsList() {
        if (!isAvailable()) {
            return false;
        }

        // A load already running absorbs this request; the caller gets true, and the listener gets
        // the running load's result.
        if (isLoadingSnapshotsList()) {
            return true;
        }

        if (mListener != null) {
            // The listener hears of the request before the flag is set and the load starts.
            mListener.onSnapshotsListRequested();
        }
        setLoadingSnapshotsList(true);

        // true forces a reload from the server rather than from the local cache.
        final Task<AnnotatedData<SnapshotMetadataBuffer>> task = mClient.load(true);

        Runnable scheduled = new Runnable() {
            @Override
            public void run() {
                int statusCodeToSend = CommonStatusCodes.SUCCESS;
                try {
                    // Blocks this background thread for up to 15 seconds.
                    AnnotatedData<SnapshotMetadataBuffer> annotatedData = Tasks.await(task, 15, TimeUnit.SECONDS);
                    // If cancelSnapshotsListRequest cleared the flag during the wait, the list is
                    // dropped, yet finally still reports SUCCESS to the listener.
                    if (isLoadingSnapshotsList()) {
                        setLoadingSnapshotsList(false);
                        // A null buffer makes readSnapshotsList throw InterruptedException, so the
                        // listener gets INTERRUPTED.
                        readSnapshotsList(annotatedData.get());
                    }
                } catch (InterruptedException ex) {
                    statusCodeToSend = CommonStatusCodes.INTERRUPTED;
                    Log.e(TAG, "Loading snapshots interrupted. Message: " + ex.getMessage());
                    Log.d(TAG, Log.getStackTraceString(ex));
                } catch (ExecutionException ex) {
                    // The cause is taken to be an ApiException, and its status code is what the
                    // listener receives.
                    ApiException apiException = (ApiException) ex.getCause();
                    statusCodeToSend = apiException.getStatusCode();
                    if (apiException.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                        startResolution((ResolvableApiException) apiException);
                    }
                    else {
                        Log.e(TAG, "Loading snapshots failed. Message: " + ex.getMessage());
                        Log.d(TAG, Log.getStackTraceString(ex));
                    }
                } catch (TimeoutException ex) {
                    statusCodeToSend = CANCELED_SNAPSHOT_PROCESSING_REQUEST_STATUS_CODE;
                    Log.i(TAG, "Loading snapshots timed out");
                } finally {
                    // The load is over in every case, so a later request starts a new one.
                    setLoadingSnapshotsList(false);
                    // The result is reported in every case, including unexpected failures
                    if (mListener != null) {
                        final int statusCodeToSendCopy = statusCodeToSend;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onSnapshotsListRequestResult(statusCodeToSendCopy);
                            }
                        });
                    }
                }
            }
        };

        // A new single-thread executor per request runs the blocking wait off the caller's thread.
        ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.submit(scheduled);
        // The thread ends once the load is done.
        executor.shutdown();

        return true;
    }

    /**
     * Reads and writes share the array's monitor, because the flag is touched both by callers and
     * by the background thread.
     */
    private boolean isLoadingSnapshotsList() {
        synchronized (mIsLoadingSnapshotsList) {
            return mIsLoadingSnapshotsList[0];
        }
    }

    private void setLoadingSnapshotsList(boolean isLoadingSnapshotsList) {
        synchronized (mIsLoadingSnapshotsList) {
            mIsLoadingSnapshotsList[0] = isLoadingSnapshotsList;
        }
    }

    @Override
    public void cancelSnapshotsListRequest() {
        // Only clears the flag; the running wait still finishes and reports its status, but its
        // list is not delivered.
        setLoadingSnapshotsList(false);
    }

    @Override
    public boolean restoreLastSnapshot() {
        if (!isAvailable()) {
            return false;
        }

        // Loads the list without touching the loading flag, so it runs independently of
        // requestSnapshotsList.
        Task<AnnotatedData<SnapshotMetadataBuffer>> task = mClient.load(true);
        OnTaskComplete<AnnotatedData<SnapshotMetadataBuffer>> onTaskComplete =
                new OnTaskComplete<AnnotatedData<SnapshotMetadataBuffer>>("Load snapshot", true) {
                    @Override
                    public void onSuccess(AnnotatedData<SnapshotMetadataBuffer> data) {
                        SnapshotMetadataBuffer snapshots = data.get();
                        if (snapshots == null) {
                            throw new NullPointerException("Null snapshots list received");
                        }

                        // Only a single existing snapshot is restored, through loadSnapshot; with
                        // zero snapshots, or with two such as A and B, native code gets an empty
                        // result.
                        if (snapshots.getCount() == 1) {
                            SnapshotMetadata lastSnapshot = snapshots.get(0);
                            loadSnapshot(lastSnapshot.getUniqueName());
                        } else {
                            mCallbackInterface.runOnRenderThread(new NativeLoadSnapshotEvent(""));
                        }
                        // Released after the one name has been read out.
                        snapshots.release();
                    }
                };

        task.addOnCompleteListener(onTaskComplete);
        return true;
    }

    private void readFromSnapshot(Snapshot snapshot) throws NullPointerException {
        if (snapshot == null) {
            throw new NullPointerException("Null snapshot received");
        }

        try {
            // Decoded with the platform default charset, as writeToSnapshot encodes it; an
            // IOException sends an empty result instead.
            byte[] saveData = snapshot.getSnapshotContents().readFully();
            mCallbackInterface.runOnRenderThread(new NativeLoadSnapshotEvent(new String(saveData)));
        } catch (IOException e) {
            Log.e(TAG, "Exception reading snapshot: " + e.getMessage());
            mCallbackInterface.runOnRenderThread(new NativeLoadSnapshotEvent(""));
        } finally {
            // The opened snapshot is given back, so later opens and saves of the name can go on.
            if (isAvailable()) {
                mClient.discardAndClose(snapshot);
            }
        }
    }

    /**
     * A null buffer is raised as InterruptedException, so requestSnapshotsList's handler maps it
     * to status INTERRUPTED.
     */
    private void readSnapshotsList(SnapshotMetadataBuffer snapshots) throws InterruptedException {
        if (snapshots == null) {
            throw new InterruptedException("Null snapshots received");
        }

        final ArrayList<ISaveGame.SnapshotInfo> snapshotsList = new ArrayList<>();

        final int count = snapshots.getCount();
        for (int i = 0; i < count; i++)
        {
            SnapshotMetadata metadata = snapshots.get(i);
            // Only the first MAX_ALLOWED_SNAPSHOTS_COUNT entries are listed; with 3 entries,
            // indices 0 and 1 are listed and index 2 is deleted.
            if (i >= MAX_ALLOWED_SNAPSHOTS_COUNT) {
                deleteSnapshot(metadata);
            } else {
                ISaveGame.SnapshotInfo info = new ISaveGame.SnapshotInfo();
                info.snapshotName = metadata.getUniqueName();
                info.description = metadata.getDescription();
                Date date = new Date(metadata.getLastModifiedTimestamp());
                // Formatted with the device's default locale and time zone.
                info.timestamp = DateFormat.getDateTimeInstance().format(date);
                snapshotsList.add(info);
            }
        }
        snapshots.release();

        if (mListener != null) {
            // The list is built on the background thread and delivered on the UI thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mListener.onSnapshotsListReceived(snapshotsList);
                }
            });
        }
    }

    private void deleteSnapshot(SnapshotMetadata metadata) {
        mClient.delete(metadata);
    }

    /**
     * Shared completion handling for snapshot tasks. A NullPointerException from onSuccess, or an
     * ApiException other than RESOLUTION_REQUIRED, sends an empty load result when
     * callbackOnFailure is set. RESOLUTION_REQUIRED starts the resolution UI and sends nothing.
     * onFailure runs for each of these.
     * IllegalStateException is only logged.
     */
    private abstract class OnTaskComplete<T> implements OnCompleteListener<T> {
        OnTaskComplete(String tag, boolean callbackOnFailure) {
            this.tag = tag;
            this.callbackOnFailure = callbackOnFailure;
        }

        @Override
        public void onComplete(Task<T> task) {
            try {
                // getResult rethrows a task failure as ApiException; a NullPointerException thrown
                // by onSuccess lands in the first catch.
                onSuccess(task.getResult(ApiException.class));
            } catch (NullPointerException e) {
                // onFailure runs before the empty result is posted.
                onFailure(task);
                if (callbackOnFailure) {
                    mCallbackInterface.runOnRenderThread(new NativeLoadSnapshotEvent(""));
                }
                Log.e(TAG, tag + " error occurred: " + e.getMessage());
                Log.d(TAG, Log.getStackTraceString(e));
            } catch (ApiException apiException) {
                onFailure(task);
                if (apiException.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                    startResolution((ResolvableApiException) apiException);
                } else {
                    if (callbackOnFailure) {
                        mCallbackInterface.runOnRenderThread(new NativeLoadSnapshotEvent(""));
                    }
                    Log.e(TAG, tag + " failed. Status code: " + " " + apiException.getStatusCode() + ". Message: " + apiException.getMessage());
                    Log.d(TAG, Log.getStackTraceString(apiException));
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, tag + " error occurred: " + e.getMessage());
                Log.d(TAG, Log.getStackTraceString(e));
            }
        }

        /**
         * Does nothing by default; saveSnapshot overrides it to release its lock and drain the
         * queue.
         */
        void onFailure(Task<T> task) {
        }

        /**
         * Declared to throw NullPointerException so that a subclass can send a null result down
         * the shared failure path.
         */
        abstract void onSuccess(T data) throws NullPointerException;

        String tag;
        boolean callbackOnFailure;
    }

    /**
     * Launches the resolution UI for result with RC_SNAPSHOTS; if the intent cannot be sent, the
     * error is only logged.
     */
    private void startResolution(ResolvableApiException resolvable) {
        try {
            resolvable.startResolutionForResult(mActivity, RC_SNAPSHOTS);
        }
        catch (IntentSender.SendIntentException ex) {
            Log.e(TAG, "Exception while starting resolution activity", ex);
        }
    }

    //
    // Native calls
    //
    public static native void NativeOnSnapshotLoadResult(String snapshotData);
}
