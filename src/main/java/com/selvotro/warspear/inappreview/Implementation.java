/*
 * Shows the store's in-app review prompt through the Play review manager. init is meant to be
 * called once: it keeps the activity and, because isReviewAvailable reports true, creates the
 * review manager from the application context. showReview does nothing until that has happened.
 * Then, on the UI thread, it requests review info and launches the review flow with it. A failed
 * request is only logged.
 */
package com.selvotro.warspear.inappreview;

import androidx.fragment.app.FragmentActivity;

import com.selvotro.interfaces.IActivityWithRenderThread;
import com.selvotro.interfaces.IInAppReview;
import com.selvotro.utils.LogEx;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class Implementation implements IInAppReview {
    private static final String TAG = "inappreview.Impl";

    private FragmentActivity        mActivity          = null;
    private IActivityWithRenderThread mCallbackInterface = null;
    private boolean                 mIsInitialized     = false;
    private ReviewManager           mReviewManager     = null;


    @Override
    public boolean init(FragmentActivity activity) {
        // A second call is refused and returns false, so the first activity and manager stay in
        // place.
        if (!mIsInitialized) {
            mActivity          = activity;
            // The cast throws ClassCastException if the activity does not implement
            // IActivityWithRenderThread.
            mCallbackInterface = (IActivityWithRenderThread)activity;

            // isReviewAvailable returns a constant true, so the first init creates the manager.
            if (isReviewAvailable()) {
                mReviewManager = ReviewManagerFactory.create(mActivity.getApplicationContext());
            }

            mIsInitialized      = true;

            return true;
        } else {
            LogEx.e(TAG, "init() call on already initialized instance!");

            return false;
        }
    }


    @Override
    public void showReview() {
        // Calls before init are silently ignored, as are calls when no manager was created.
        if (mIsInitialized && mReviewManager!=null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Task<ReviewInfo> request = mReviewManager.requestReviewFlow();

                    // Launching needs the ReviewInfo from this request, so the launch is chained
                    // inside the request's completion listener.
                    request.addOnCompleteListener((Task<ReviewInfo> task)->{
                        if (task.isSuccessful()) {
                            ReviewInfo reviewInfo = task.getResult();
                            Task<Void> flow = mReviewManager.launchReviewFlow(mActivity, reviewInfo);
                            flow.addOnCompleteListener(task2 -> {
                                // The flow has finished.
                            });
                        } else {
                            LogEx.e(TAG, "Request review info failed: "+task.getException());
                        }
                    });
                }
            });
        }
    }


    @Override
    public boolean isReviewAvailable() {
        return true;
    }
}
