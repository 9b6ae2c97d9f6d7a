/*
 * Declares a single init hook taking the hosting activity, with no result.
 */
package com.selvotro.interfaces;

import androidx.fragment.app.FragmentActivity;

public interface SamsungMultiWindowInterface {
    void init(FragmentActivity parent);
}
