/*
 * Declares crash reporting with an on/off switch, an account id and milestone events keyed by
 * account and character ids, plus recording of throwables, log lines and key-value pairs;
 * testCrash and testEvent exercise the reporting path.
 */
package com.selvotro.interfaces;

import android.content.Context;

public interface ICrashlytics {
    boolean isEnabled();
    void setEnabled(boolean enabled);

    void setAccountId(int accountId);

    void sendJoinGuild(int accountId, int characterId, int guildLevel);

    void sendCreateHero(int accountId, int characterId);

    void sendRegistration(int accountId);

    void sendLevelUp(int accountId, int characterId, int heroLevel);

    void init(Context context);

    void trackErrorMessage(Throwable throwable);

    void trackLogMessage(String message);

    void setKeyValue(String key, String value);

    void testCrash();

    void testEvent();
}
