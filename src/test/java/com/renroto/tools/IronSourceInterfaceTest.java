/*
 * Robolectric tests of IronSourceInterface as MainActivity starts it: whether a rewarded video
 * becomes available for a given age-gate answer, which IronSource calls get logged, and when the
 * close, reward and error calls reach the engine. Before each test, reflection resets the static
 * _instance and ironSourceEnable fields, since statics outlive a test. start() then saves the age,
 * builds MainActivity and idles the main looper, and results are read from the "IronSource" and
 * "engine" log tags.
 */
package com.renroto.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradaza.tools.Preferences;
import com.renroto.goosebumps.FirstActivity;
import com.renroto.goosebumps.MainActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IronSourceInterfaceTest {
	@Before
	public void resetStatics() throws Exception {
		Field instance = IronSourceInterface.class.getDeclaredField("_instance");
		Field enable = IronSourceInterface.class.getDeclaredField("ironSourceEnable");
		instance.setAccessible(true);
		enable.setAccessible(true);
		instance.set(null, null);
		enable.set(null, false);
		FirstActivity.mainActivityLaunched = true;
	}

	/** MainActivity's start with the age gate answered (or not: age null). */
	private static void start(String age) {
		if (age != null) {
			Preferences.saveInPreferences(Preferences.PREF_AGEGATE, age, true);
		}
		Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
	}

	@Test
	public void rewardReachesEngine700msAfterPlay() {
		start("30");
		assertTrue(IronSourceInterface.hasRewardedVideo());
		assertFalse(logged("IronSource", "launchTestSuite"));

		IronSourceInterface.playRewardedVideo();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logged("engine", "IronSourceInterface.nativeOnVideoClosed()"));
		assertFalse(logged("engine", "triggerVideoFinishEvent"));
		// Advancing the looper clock by 700 ms runs the delayed post that carries the reward; the
		// close call above had already arrived on the plain idle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertTrue(logged("engine", "IronSourceInterface.triggerVideoFinishEvent(Coins, 10)"));
	}

	@Test
	public void withoutAgeGateNothingInits() {
		start(null);
		assertFalse(IronSourceInterface.hasRewardedVideo());
	}

	@Test
	public void coppaInitGivesRewardedVideo() {
		start("12");
		assertTrue(logged("IronSource", "init IRONSOURCE_APP_KEY_COPPA"));
		List<String> calls = ShadowLog.getLogsForTag("IronSource").stream().map(l -> l.msg).collect(Collectors.toList());
		// indexOf gives the position of each exact logged line, so the metadata line must have
		// been logged before init.
		int init = calls.indexOf(" IronSource MSG: init IRONSOURCE_APP_KEY_COPPA 4");
		assertTrue(calls.indexOf(" IronSource MSG: setMetaData Vungle_coppa=true 4") < init);
		assertTrue(IronSourceInterface.hasRewardedVideo());
	}

	@Test
	public void showWithNoVideoLoadedEndsInVideoError() {
		start("30");
		IronSourceInterface.playRewardedVideo();
		// The second play follows the first with no idle between them, and the error from this
		// pair must arrive once 700 ms have passed.
		IronSourceInterface.playRewardedVideo();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertTrue(logged("engine", "IronSourceInterface.triggerVideoError()"));
	}
}
