/*
 * Stand-in for the Facebook SDK's profile of the signed-in user. Setting the current profile tells
 * the tracking ProfileTrackers.
 */
package com.facebook;

public final class Profile {
	private static Profile sCurrent;

	private final String mName;

	public Profile(String name) {
		mName = name;
	}

	public static Profile getCurrentProfile() {
		return sCurrent;
	}

	public static void setCurrentProfile(Profile profile) {
		Profile oldProfile = sCurrent;
		sCurrent = profile;

		if (oldProfile != profile) {
			ProfileTracker.currentProfileChanged(oldProfile, profile);
		}
	}

	public String getName() {
		return mName;
	}
}
