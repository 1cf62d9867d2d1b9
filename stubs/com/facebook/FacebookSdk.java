/*
 * Stand-in for the Facebook SDK's entry point. There is no Facebook service here: starting the SDK
 * needs nothing.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	public static void sdkInitialize(Context context) {
	}
}
