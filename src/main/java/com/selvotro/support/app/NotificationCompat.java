package com.selvotro.support.app;

/**
 * Placeholder for the NotificationCompat.
 */
@SuppressWarnings("unused")
public class NotificationCompat extends androidx.core.app.NotificationCompat {

    /**
     * Marked deprecated like the base constructor; use the static members instead.
     */
    @Deprecated
    public NotificationCompat(){}
}
