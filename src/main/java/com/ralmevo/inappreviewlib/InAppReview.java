/*
 * Asks Google Play for an in-app review and, when granted, shows the review flow over the caller's
 * activity. RequestReview stores the activity and a fresh ReviewManager in fields, then posts work
 * to the main thread, where requestReviewFlow yields a ReviewInfo that is handed to
 * launchReviewFlow. Every outcome is only logged under one tag; nothing is returned to the caller.
 */
package com.ralmevo.inappreviewlib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.Task;

public class InAppReview {

    /**
     * Overwritten on every call and read later by the posted Runnable, so a second call before it
     * runs changes which activity and manager that Runnable uses.
     */
    private Activity activity;
    private ReviewManager manager;
    private ReviewInfo reviewInfo;

    public void RequestReview(Activity currentActivity) {
        Log.i("RalmevoInAppReview", "Will attempt to request in-app review.");

        this.activity = currentActivity;

        // Created on the calling thread, before the switch, so the field is set before the posted
        // Runnable reads it.
        manager = ReviewManagerFactory.create(activity);

        // The review flow is requested from the Android main thread
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Log.i("RalmevoInAppReview", "Switched to Android main thread.");

                manager.requestReviewFlow()
                        .addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                            @Override
                            public void onComplete(Task<ReviewInfo> task) {
                                // An unsuccessful request reaches this branch and also the failure
                                // listener below, so one failure writes both sets of log lines.
                                if (task.isSuccessful()) {
                                    Log.i("RalmevoInAppReview", "Will launch review flow.");
                                    reviewInfo = task.getResult();
                                    manager.launchReviewFlow(activity, reviewInfo).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception exception) {
                                            Log.i("RalmevoInAppReview", "Rating failed.");
                                            Log.i("RalmevoInAppReview",  "Exception=" + exception);
                                        }
                                    })
                                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                                @Override
                                                public void onComplete(Task<Void> completeTask) {
                                                    Log.i("RalmevoInAppReview", "Review Completed.");
                                                }
                                            });
                                } else {
                                    Log.i("RalmevoInAppReview", " There was some problem when requesting review flow.");
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                Log.i("RalmevoInAppReview", "In-App Request Failed.");
                                Log.i("RalmevoInAppReview", "Exception=" + exception);
                            }
                        });
            }
        });
    }


}
