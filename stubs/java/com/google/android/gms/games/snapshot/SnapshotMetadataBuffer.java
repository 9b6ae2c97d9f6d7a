// Stand-in for Play Games v2 (not served): a list of saved games.
package com.google.android.gms.games.snapshot;

import java.util.List;

public class SnapshotMetadataBuffer {
    private final List<SnapshotMetadata> items;

    public SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
        this.items = items;
    }

    public int getCount() { return items.size(); }
    public SnapshotMetadata get(int index) { return items.get(index); }
    /**
     * Empty in this stub; the library frees the buffer's data.
     */
    public void release() {}
}
