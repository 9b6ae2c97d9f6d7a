package com.selvotro.support.app;

/**
 * Placeholder for the ActivityCompat.
 */
public class ActivityCompat extends androidx.core.app.ActivityCompat {
}
