/*
 * Adapts the AppMetrica analytics library to the app's YandexAppMetricaInterface. init activates
 * the library with crash reporting and data sending turned off, and setStatisticsSending turns
 * sending on or off later. Custom events are built in three steps: createEvent starts a pending
 * event, addEventAttribute adds values to it, and reportEvent sends and clears it. Only one event
 * is pending at a time.
 */
package com.selvotro.yandex;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.selvotro.interfaces.YandexAppMetricaInterface;
import com.selvotro.utils.LogEx;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

import java.util.HashMap;
import java.util.Map;

public final class YandexAppMetrica implements YandexAppMetricaInterface {

    private static final String TAG = "YandexAppMetrica";

    // Consts
    // A placeholder of the key's form: a real build takes the key from the AppMetrica console.
    private static final String API_KEY = "00000000-0000-0000-0000-000000000000";

    /**
     * Calling createEvent again replaces this event, so an unsent one is dropped.
     */
    private Event event;

    @Override
    public boolean init(Context context) {
        try {
            LogEx.d(TAG, "init");
            // Session timeout is 30 seconds; nothing is sent until setStatisticsSending(…, true).
            AppMetricaConfig config = AppMetricaConfig.newConfigBuilder(API_KEY)
                    .withSessionTimeout(30)
                    .withCrashReporting(false)
                    .withNativeCrashReporting(false)
                    .withDataSendingEnabled(false)
                    .build();
            AppMetrica.activate(context, config);
            return true;
        } catch (Exception e) {
            LogEx.e(TAG, e, "init");
            return false;
        }
    }

    @Override
    public void onPause(FragmentActivity host) {
        AppMetrica.pauseSession(host);
    }

    @Override
    public void onResume(FragmentActivity host) {
        AppMetrica.resumeSession(host);
    }

    @Override
    public void createEvent(String eventName) {
        this.event = new Event(eventName);
    }

    @Override
    public void addEventAttribute(String key, Object value) {
        // Attributes added before createEvent, or after reportEvent, are silently ignored.
        if (null != this.event) {
            this.event.addAttribute(key, value);
        }
    }

    @Override
    public void reportEvent() {
        if (null != this.event) {
            this.event.report();
        }
        // Cleared even when nothing was pending, so each report needs a fresh createEvent.
        this.event = null;
    }

    @Override
    public void setStatisticsSending(Context context, boolean enabled) {
        // The context argument is not used.
        AppMetrica.setDataSendingEnabled(enabled);
    }

    @Override
    public void setAccountId(String id) {
        AppMetrica.setUserProfileID(id);
    }

    private class Event {

        private String name;
        /**
         * A HashMap, so adding the same key twice keeps only the last value.
         */
        private Map<String, Object> attributes;


        Event(String name) {
            this.name = name;
            this.attributes = new HashMap<>();
        }

        void addAttribute(String key, Object val) {
            this.attributes.put(key, val);
        }

        void report() {
            // Events with no attributes use the name-only overload.
            if (attributes.isEmpty()) {
                AppMetrica.reportEvent(this.name);
            } else{
                AppMetrica.reportEvent(this.name, this.attributes);
            }
        }
    }
}
