/*
 * Follows the start-up chain one activity at a time: each intent is built and set up, 3 s of
 * looper time passes, and the next activity the app started becomes the next intent, until none is
 * started. A proxy for the lifecycle callbacks prints new engine lines before each event, so the
 * output interleaves engine calls with activity events.
 */
package com.renroto.goosebumps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (see README): Robolectric boots the manifest's Application; this starts the LAUNCHER
 * activity and each activity the app starts, and prints them and the calls that reach the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	/**
	 * Index of the first engine line not yet printed, so each line is printed once.
	 */
	private int printed;

	private void printEngine() {
		List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("engine");
		for (; printed < lines.size(); printed++)
			System.out.println("engine: " + lines.get(printed).msg);
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		printEngine();
		// One lambda handles every ActivityLifecycleCallbacks method through a dynamic proxy;
		// returning null works because each of them returns void.
		app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
				(proxy, method, args) -> {
					printEngine();
					if (method.getName().equals("onActivityCreated"))
						System.out.println("activity up: " + args[0].getClass().getSimpleName());
					else if (method.getName().equals("onActivityResumed"))
						System.out.println("activity resumed: " + args[0].getClass().getSimpleName());
					return null;
				}));
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (intent != null) {
			Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup();
			// Three seconds of looper time lets delayed starts, such as the splash screen's,
			// happen before the next started activity is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			intent = shadowOf(app).getNextStartedActivity();
		}
		printEngine();
	}
}
