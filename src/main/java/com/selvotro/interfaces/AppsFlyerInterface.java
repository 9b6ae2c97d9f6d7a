/*
 * Declares the analytics hooks the game calls with its account and channel ids and with gameplay
 * milestones (guild join, hero creation, first location entry, registration, level up), plus init
 * against the hosting activity and a getter for a UID string.
 */
package com.selvotro.interfaces;

import androidx.fragment.app.FragmentActivity;

public interface AppsFlyerInterface {
    String REMOTE_MESSAGE_UNINSTALL_TRACKING_KEY = "af-uninstall-tracking";

    void init(FragmentActivity parent);

    void setAccountId(int uid);

    void setChannelId(int uid);

    void sendJoinGuild(int guildId, int guildLvl, int rank);

    void sendCreateHero(int heroClass, int level);

    void sendEnterLocationFirst(int locationId, int lvl);

    void sendRegistration(int method);

    void sendLevelUp(int newLvl, int level, int heroLevel);

    String getUID();

}
