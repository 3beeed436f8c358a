package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

/**
 * Two steps in order: the ReviewInfo from a completed requestReviewFlow task is the input
 * launchReviewFlow takes.
 */
public interface ReviewManager {
    /**
     * Requests the {@link ReviewInfo} that is passed to
     * {@link #launchReviewFlow(Activity, ReviewInfo)}.
     */
    Task<ReviewInfo> requestReviewFlow();

    /**
     * Launches the in-app review flow.
     *
     * @param activity the activity that will launch the review flow
     * @param reviewInfo the review info to launch the flow with
     * @return a {@link Task} for the review flow
     */
    Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);

}
