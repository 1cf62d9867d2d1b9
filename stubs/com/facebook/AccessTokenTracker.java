/*
 * Stand-in for the Facebook SDK's access token tracker. A tracker tracks from its creation until
 * stopTracking, and is told each change of the current token.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {
	private static final List<AccessTokenTracker> sTracking = new ArrayList<AccessTokenTracker>();

	public AccessTokenTracker() {
		sTracking.add(this);
	}

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

	public void stopTracking() {
		sTracking.remove(this);
	}

	static void currentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
		for (AccessTokenTracker tracker : new ArrayList<AccessTokenTracker>(sTracking)) {
			tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
		}
	}
}
