package com.selvotro.support.annotations;

/**
 * Placeholder for the Nullable annotation.
 */
public @interface Nullable {
}
