package com.selvotro.support.content;

/**
 * Placeholder for the ContextCompat.
 */
public class ContextCompat extends androidx.core.content.ContextCompat {
}
