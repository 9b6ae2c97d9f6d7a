package com.selvotro.support.annotations;

/**
 * Placeholder for the NonNull annotation.
 */
public @interface NonNull {
}
