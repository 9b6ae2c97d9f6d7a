// Stand-in for Play Games v2 (not served): saved games kept in memory for this run, answered
// through the Tasks API.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SnapshotsClient {
    /** A snapshot opened without conflict: the stand-in never has conflicting versions. */
    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }

        public boolean isConflict() {
            return false;
        }
    }

    private final Map<String, SnapshotMetadata> saved = new LinkedHashMap<String, SnapshotMetadata>();
    private final Map<String, byte[]> contents = new LinkedHashMap<String, byte[]>();

    SnapshotsClient() {}

    /**
     * conflictPolicy is ignored in this stub, since no two versions of a save ever exist here.
     */
    public synchronized Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        SnapshotMetadata metadata = saved.get(name);
        if (metadata == null && !createIfNotFound)
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "Snapshot not found: " + name)));
        if (metadata == null)
            metadata = new SnapshotMetadata(name, "", 0);
        byte[] data = contents.get(name);
        return Tasks.forResult(new DataOrConflict<Snapshot>(new Snapshot(metadata, data == null ? new byte[0] : data)));
    }

    public synchronized Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        String name = snapshot.getMetadata().getUniqueName();
        String description = change.getDescription() != null ? change.getDescription() : snapshot.getMetadata().getDescription();
        // Only the description and this device's clock time are kept in this stub; Play Games also
        // stores the change's cover image, played time and progress.
        SnapshotMetadata metadata = new SnapshotMetadata(name, description, System.currentTimeMillis());
        // Kept oldest first: load() lists the newest first.
        saved.remove(name);
        saved.put(name, metadata);
        try {
            contents.put(name, snapshot.getSnapshotContents().readFully());
        } catch (java.io.IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(metadata);
    }

    /** Gives back an opened snapshot unchanged: its saved contents stay as they were. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return Tasks.forResult(null);
    }

    public synchronized Task<AnnotatedData<SnapshotMetadataBuffer>> load(boolean forceReload) {
        List<SnapshotMetadata> list = new ArrayList<SnapshotMetadata>(saved.values());
        Collections.reverse(list);
        return Tasks.forResult(new AnnotatedData<SnapshotMetadataBuffer>(new SnapshotMetadataBuffer(list), false));
    }

    public synchronized Task<String> delete(SnapshotMetadata metadata) {
        saved.remove(metadata.getUniqueName());
        contents.remove(metadata.getUniqueName());
        return Tasks.forResult(metadata.getUniqueName());
    }
}
