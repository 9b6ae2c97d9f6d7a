// Stand-in for Play Games v2 (not served): the bytes of an opened saved game.
package com.google.android.gms.games.snapshot;

public class SnapshotContents {
    private byte[] data;

    SnapshotContents(byte[] data) {
        this.data = data.clone();
    }

    /**
     * Always answers true in this stub; the library answers false when the write fails.
     */
    public synchronized boolean writeBytes(byte[] content) {
        data = content.clone();
        return true;
    }

    public synchronized byte[] readFully() throws java.io.IOException {
        return data.clone();
    }
}
