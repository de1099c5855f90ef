// Stand-in for the store's in-app review service: the request succeeds with a ReviewInfo and the
// launch completes at once, showing nothing.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.Task;

public class ReviewManagerFactory
{
    /**
     * The context is ignored here, where the library's factory builds its manager from it.
     */
    public static ReviewManager create(Context context)
    {
        return new ReviewManager()
        {
            @Override
            public Task<ReviewInfo> requestReviewFlow()
            {
                return new Task<>(new ReviewInfo(), null);
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo)
            {
                return new Task<>(null, null);
            }
        };
    }
}
