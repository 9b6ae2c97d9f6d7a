/*
 * Declares achievement unlocking and percentage-progress calls that report success as a boolean,
 * initialized with the hosting activity and a Google API helper, plus showing the achievement
 * list.
 */
package com.selvotro.interfaces;

import androidx.fragment.app.FragmentActivity;

public interface IAchievements {
    void init(FragmentActivity parent, IGoogleApiHelper api);

    boolean unlockAchievement(String id);

    boolean setAchievementProgress(String id, int percentage);

    boolean isAchievementsProgressEmpty();

    void showAchievementsList();
}
