/*
 * Declares step-wise event logging: CreateAppEvent, AddAppEventParam with string values and
 * FlushAppEvent, with an enable switch and Init taking the Application.
 */
package com.selvotro.interfaces;

import android.app.Application;

public interface IEventsLogger {
    void Init(Application app);

    void CreateAppEvent(String name);

    void AddAppEventParam(String name, String value);

    void FlushAppEvent();

    void SetEnabled(boolean enable);
}
