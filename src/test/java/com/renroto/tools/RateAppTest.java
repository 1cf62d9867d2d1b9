/*
 * Checks that when rateApp's review request fails after MainActivity is set up, the message logged
 * under the "BigFatInterface" tag equals the localized message of a ReviewException with
 * PLAY_STORE_NOT_FOUND.
 */
package com.renroto.tools;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.model.ReviewErrorCode;
import com.renroto.goosebumps.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RateAppTest {
    @Test
    public void reviewFailureWithoutPlayStoreReachesTheCrashLog() {
        Robolectric.buildActivity(MainActivity.class).setup();
        String expected = new ReviewException(ReviewErrorCode.PLAY_STORE_NOT_FOUND).getLocalizedMessage();

        RateApp.rateApp();
        // idle() runs what rateApp posted to the main looper before the log is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowLog.getLogsForTag("BigFatInterface").stream()
                .anyMatch(log -> expected.equals(log.msg)));
    }
}
