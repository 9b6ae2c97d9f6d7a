// Stand-in for Play Games v2 (not served): one achievement of the player.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int TYPE_INCREMENTAL = 1;

    private final String id;
    private final int state;
    private final int currentSteps;

    public Achievement(String id, int state, int currentSteps) {
        this.id = id;
        this.state = state;
        this.currentSteps = currentSteps;
    }

    public String getAchievementId() { return id; }
    public int getState() { return state; }
    /**
     * Always incremental in this stub; Play Games also has standard achievements.
     */
    public int getType() { return TYPE_INCREMENTAL; }
    public int getCurrentSteps() { return currentSteps; }
}
