/*
 * Stand-in for the Facebook SDK's profile tracker. A tracker tracks from its creation until
 * stopTracking, and is told each change of the current profile.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker {
	private static final List<ProfileTracker> sTracking = new ArrayList<ProfileTracker>();

	public ProfileTracker() {
		sTracking.add(this);
	}

	protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

	public void stopTracking() {
		sTracking.remove(this);
	}

	static void currentProfileChanged(Profile oldProfile, Profile currentProfile) {
		for (ProfileTracker tracker : new ArrayList<ProfileTracker>(sTracking)) {
			tracker.onCurrentProfileChanged(oldProfile, currentProfile);
		}
	}
}
