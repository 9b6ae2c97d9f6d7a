/*
 * Declares in-app review: init against an activity with a boolean result, an availability check,
 * and showing the review.
 */
package com.selvotro.interfaces;

import androidx.fragment.app.FragmentActivity;

public interface IInAppReview {
    boolean init(FragmentActivity parent);
    boolean isReviewAvailable();
    void showReview();
}
