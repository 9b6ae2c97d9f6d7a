package com.selvotro.support.app;

/**
 * Placeholder for the FragmentActivity.
 */
public class FragmentActivity extends androidx.fragment.app.FragmentActivity {
}
