/*
 * Stand-in for the Facebook SDK's callback manager, the one LoginManager registers its callback
 * with. On a device the login activity's result reaches that callback through onActivityResult;
 * here no login activity runs, so LoginManager delivers the outcome itself and onActivityResult has
 * nothing to route.
 */
package com.facebook;

import android.content.Intent;

public final class CallbackManager {
	private CallbackManager() {
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}
}
