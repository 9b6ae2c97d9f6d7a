// Stand-in for Play Games v2 (not served): the player's achievements kept in memory for this run,
// answered through the Tasks API. The game's achievement definitions are not here: every id is
// taken as an incremental achievement of TOTAL_STEPS steps.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class AchievementsClient {
    public static final int TOTAL_STEPS = 100;

    private final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();

    AchievementsClient() {}

    /**
     * Any id is accepted and added in this stub; Play Games fails the task for an id the game does
     * not define.
     */
    public synchronized Task<Void> unlockImmediate(String id) {
        achievements.put(id, new Achievement(id, Achievement.STATE_UNLOCKED, TOTAL_STEPS));
        return Tasks.forResult(null);
    }

    /** Answers whether the achievement is unlocked once it has these steps. */
    public synchronized Task<Boolean> setStepsImmediate(String id, int steps) {
        Achievement old = achievements.get(id);
        int current = Math.min(Math.max(steps, old == null ? 0 : old.getCurrentSteps()), TOTAL_STEPS);
        boolean unlocked = current == TOTAL_STEPS;
        achievements.put(id, new Achievement(id, unlocked ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED, current));
        return Tasks.forResult(unlocked);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    /**
     * Lists only achievements set during this run, unlike Play Games, which lists every
     * achievement the game defines.
     */
    public synchronized Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<AchievementBuffer>(
                new AchievementBuffer(new ArrayList<Achievement>(achievements.values())), false));
    }
}
