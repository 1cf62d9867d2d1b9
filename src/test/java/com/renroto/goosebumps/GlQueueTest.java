/*
 * Checks that work handed to runOnGLThread while MainActivity is paused waits, then runs in the
 * order given once the activity resumes and the main looper is drained.
 */
package com.renroto.goosebumps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GlQueueTest {
    @Test
    public void glTasksQueuedWhilePausedRunOnResumeInOrder() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup().pause();
        List<String> ran = new ArrayList<>();

        controller.get().runOnGLThread(() -> ran.add("first"));
        controller.get().runOnGLThread(() -> ran.add("second"));
        // Even with the looper drained, nothing runs while the activity is paused.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<String>(), ran);

        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("first", "second"), ran);
    }
}
