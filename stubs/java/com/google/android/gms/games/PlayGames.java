// Stand-in for Play Games v2 (not served): the clients of the signed-in player. Snapshots and
// achievements are kept in memory for this run of the program.
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    private static final SnapshotsClient snapshots = new SnapshotsClient();
    private static final AchievementsClient achievements = new AchievementsClient();

    /**
     * The activity is ignored in this stub; every caller gets this one client.
     */
    public static SnapshotsClient getSnapshotsClient(Activity activity) {
        return snapshots;
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return achievements;
    }

    private PlayGames() {}
}
