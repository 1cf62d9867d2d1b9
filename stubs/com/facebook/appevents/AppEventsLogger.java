/*
 * Stand-in for the Facebook SDK's app events logger. There is no Facebook service to report the
 * app's activation to.
 */
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {
	public static void activateApp(Application application) {
	}
}
