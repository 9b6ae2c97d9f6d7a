package com.selvotro.interfaces;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

public interface ISaveGame {
    /**
     * Plain data holder. All fields are public Strings, including the timestamp.
     */
    class SnapshotInfo {

        public String timestamp;
        public String snapshotName;
        public String description;
    }

    interface Listener {

        // Called when we got the snapshots list.
        void onSnapshotsListReceived(ArrayList<SnapshotInfo> snapshots);

        //Called when requesting saved games list.
        void onSnapshotsListRequested();

        //Called when requesting saved games list request complete.
        void onSnapshotsListRequestResult(int status);
    }

    /**
     * Only one listener is set, not added.
     */
    void setListener(Listener listener);

    void setEnabled(boolean enabled);
    boolean isEnabled();

    void init(FragmentActivity parent, IGoogleApiHelper api);

    boolean isAvailable();

    /**
     * The snapshot data is passed as a String.
     */
    boolean saveSnapshot(String name, String desc, String data);

    /**
     * Returns an int id. Pass the same id to cancelLoadSnapshot to abort that load.
     */
    int loadSnapshot(String name);

    boolean restoreLastSnapshot();

    /**
     * The boolean reports whether the request started. cancelSnapshotsListRequest aborts it.
     */
    boolean requestSnapshotsList();

    void cancelSnapshotsListRequest();

    void cancelLoadSnapshot(int id);
}
