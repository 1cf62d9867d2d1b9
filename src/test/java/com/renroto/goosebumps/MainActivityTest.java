/*
 * Covers MainActivity's hand-off with FirstActivity and the intro video. The hand-off tests change
 * FirstActivity's static flag and activity, and tearDown puts them back to the state after set-up
 * with nothing waiting, so later tests aren't routed through FirstActivity.
 */
package com.renroto.goosebumps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.bradaza.tools.Misc;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void tearDown() {
        // These statics outlive each test, so they are reset here along with the video flag.
        FirstActivity.activity = null;
        FirstActivity.mainActivityLaunched = true;
        MainActivity.sVideoRunning = false;
    }

    @Test
    public void mainActivityCreatedTooSoonRunsThroughFirstActivity() {
        // With set-up not done, MainActivity finishes at once and starts FirstActivity instead.
        FirstActivity.mainActivityLaunched = false;
        MainActivity early = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(early.isFinishing());
        // Android throws SuperNotCalledException unless Activity.onCreate ran
        assertTrue((Boolean) ReflectionHelpers.getField(early, "mCalled"));
        Intent first = shadowOf(early).getNextStartedActivity();
        assertEquals(FirstActivity.class.getName(), first.getComponent().getClassName());

        FirstActivity waiting = Robolectric.buildActivity(FirstActivity.class, first).create().get();
        // While set-up is not done, FirstActivity only waits and starts nothing.
        assertNull(shadowOf(waiting).getNextStartedActivity());
        // GameApplication's call at the end of its set-up
        FirstActivity.launchMainActivity();
        // The waiting FirstActivity starts MainActivity and finishes itself.
        assertTrue(waiting.isFinishing());
        Intent main = shadowOf(waiting).getNextStartedActivity();
        MainActivity running = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertFalse(running.isFinishing());
        // The MainActivity that keeps running becomes Misc.ACTIVITY_CONTEXT.
        assertSame(running, Misc.ACTIVITY_CONTEXT);
    }

    @Test
    public void firstActivityAfterSetUpStartsMainActivityAndCloses() {
        // mainActivityLaunched is already true, so onCreate calls launchMainActivity at once;
        // safeFinish then finishes this activity and clears the static reference.
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).create().get();
        assertTrue(first.isFinishing());
        assertNull(FirstActivity.activity);
        assertEquals(MainActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void introVideoPlaysToItsEndAndTellsTheEngine() {
        // The host's part: the player knows the intro's media, and the surface becomes available
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Every player created reports a 320x180 video.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 320);
            ReflectionHelpers.setField(shadow, "videoHeight", 180);
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup layout = activity.findViewById(R.id.videoLayout);
        TextureView video = (TextureView) layout.getChildAt(0);
        // Calling the listener directly hands the activity its surface, 320x470, taller than the
        // video's proportions.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 470);

        activity.playVideo();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After one second of play the view's X scale is above 1 for the 320x180 video in that
        // surface.
        assertTrue(video.getScaleX() > 1f);
        assertEquals(View.VISIBLE, layout.getVisibility());
        ShadowLog.clear();
        // Another 3 s passes the 2000 ms media end; the layout and view are then hidden, and the
        // finish call is the first engine line after the clear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(View.GONE, layout.getVisibility());
        assertEquals(View.GONE, video.getVisibility());
        assertEquals("Misc.nativeOnVideoFinished()", ShadowLog.getLogsForTag("engine").get(0).msg);
    }
}
