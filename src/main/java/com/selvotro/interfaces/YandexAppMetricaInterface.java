/*
 * Declares AppMetrica analytics: init with a context, a switch for sending statistics, an account
 * id, resume and pause hooks, and events built by createEvent and addEventAttribute with Object
 * values, then sent by reportEvent.
 */
package com.selvotro.interfaces;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

public interface YandexAppMetricaInterface {
    boolean init(Context context);
    void setStatisticsSending(Context context, boolean enabled);

    void setAccountId(String accountId);

    void onResume(FragmentActivity parent);
    void onPause(FragmentActivity parent);

    void createEvent(String name);
    void addEventAttribute(String key, Object value);
    void reportEvent();
}
