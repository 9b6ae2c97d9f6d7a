package com.selvotro.interfaces;

import android.content.Context;

/**
 * Reporting can be switched at runtime through setEnabled.
 */
public interface ICrashlytics {
    boolean isEnabled();
    void setEnabled(boolean enabled);

    void setAccountId(int uid);

    void sendJoinGuild(int guildId, int guildLvl, int rank);

    void sendCreateHero(int heroClass, int level);

    void sendRegistration(int method);

    void sendLevelUp(int newLvl, int level, int heroLevel);

    /**
     * Takes a plain Context, not a FragmentActivity.
     */
    void init(Context context);

    /**
     * Takes a Throwable despite the name, so the stack trace travels along.
     */
    void trackErrorMessage(Throwable message);

    void trackLogMessage(String message);

    void setKeyValue(String key, String value);

    void testCrash();

    void testEvent();
}
