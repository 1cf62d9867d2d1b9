/*
 * Checks the values GameApplication puts in Misc when it is created and the launch from splash
 * screen to game. The version and store tests change the package info, the installer or
 * Build.MANUFACTURER, then call onCreate again so Misc is worked out anew.
 */
package com.renroto.goosebumps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.bradaza.tools.Misc;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameApplicationTest {
	private final GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();

	@Test
	public void startsTheAppThenSplashThenGame() {
		// Robolectric created the application before the test, so these are already set.
		assertEquals("1.12", Misc.appVersion);
		assertEquals(444f, Misc.buildVersion, 0f);
		assertEquals("com.renroto.goosebumps", Misc.bundleId);
		assertEquals("GooglePlay", Misc.androidStore);
		assertTrue(ShadowLog.getLogsForTag("engine").stream()
				.anyMatch(line -> line.msg.startsWith("GameApplication.SetAssetManager(")));

		long created = SystemClock.uptimeMillis();
		Robolectric.buildActivity(SplashScreenActivity.class).setup();
		// Idling to 1 ms short of 3 s after the splash was created starts nothing; one more
		// millisecond starts MainActivity, so the delay is 3000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 2999 - SystemClock.uptimeMillis()));
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		Intent game = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());

		// Reset first, so the assert proves this MainActivity set the flag.
		MainActivity.sRunning = false;
		MainActivity main = Robolectric.buildActivity(MainActivity.class, game).setup().get();
		assertTrue(MainActivity.sRunning);
		int fullScreen = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		// Both the fullscreen and hide-navigation bits must be set; other visibility bits are
		// masked off.
		assertEquals(fullScreen, main.getWindow().getDecorView().getSystemUiVisibility() & fullScreen);
	}

	@Test
	public void dropsAZeroMinorFromTheVersion() {
		// Version 1.0.5 gives 1.5: the zero middle part is dropped.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.5";
		app.onCreate();
		assertEquals("1.5", Misc.appVersion);
	}

	@Test
	public void detectsTheAmazonStore() {
		// Either the Amazon installer or, with Google Play as installer, an Amazon manufacturer
		// makes the store Amazon.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
		app.onCreate();
		assertEquals("Amazon", Misc.androidStore);

		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
		String manufacturer = Build.MANUFACTURER;
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		try {
			app.onCreate();
			assertEquals("Amazon", Misc.androidStore);
		} finally {
			// Restores the static field so later tests see the real manufacturer.
			ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
		}
	}
}
