package com.renroto.tools;

import android.util.Log;

import com.bradaza.tools.BigFatInterface;
import com.bradaza.tools.Misc;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class RateApp {
    /**
     * The Play review flow first requests ReviewInfo, then launches the flow. Completion does not
     * reveal whether a dialog was shown.
     */
    public static void rateApp() {
        ReviewManager manager = ReviewManagerFactory.create(Misc.ACTIVITY_CONTEXT);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(Misc.ACTIVITY_CONTEXT, reviewInfo);
                flow.addOnCompleteListener(flowTask -> {
                    // The flow has finished; no matter the result, we continue our app flow.
                    Log.d("RateApp", "Review done");
                    BigFatInterface.crashlyticsLog("In-app review done");
                });
            } else {
                // There was some problem, log the error.
                Exception e = task.getException();
                // A failed task may still return a null exception, so logging only happens when
                // there is one.
                if (e != null) {
                    BigFatInterface.crashlyticsLog(e.getLocalizedMessage());
                }
            }
        });
    }
}
