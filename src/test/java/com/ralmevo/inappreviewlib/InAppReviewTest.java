/*
 * Calls InAppReview.RequestReview, idles the main looper and checks that the four steps of the
 * review flow are logged under its tag in order.
 */
package com.ralmevo.inappreviewlib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppReviewTest
{
    @Test
    public void requestReviewLaunchesTheFlowOnTheMainThread()
    {
        new InAppReview().RequestReview(Robolectric.buildActivity(Activity.class).get());
        // The launch is posted to the main thread, so idling runs it before the log is read.
        ShadowLooper.idleMainLooper();

        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RalmevoInAppReview")) messages.add(item.msg);
        assertEquals(List.of("Will attempt to request in-app review.", "Switched to Android main thread.",
                "Will launch review flow.", "Review Completed."), messages);
    }
}
