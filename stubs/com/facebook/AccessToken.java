/*
 * Stand-in for the Facebook SDK's access token: the signed-in user's id and the permissions granted
 * at sign-in. Setting the current token tells the tracking AccessTokenTrackers.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
	private static AccessToken sCurrent;

	private final String mUserId;
	private final Set<String> mPermissions;

	public AccessToken(String userId, Collection<String> permissions) {
		mUserId = userId;
		mPermissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
	}

	public static AccessToken getCurrentAccessToken() {
		return sCurrent;
	}

	public static void setCurrentAccessToken(AccessToken accessToken) {
		AccessToken oldAccessToken = sCurrent;
		sCurrent = accessToken;

		if (oldAccessToken != accessToken) {
			AccessTokenTracker.currentAccessTokenChanged(oldAccessToken, accessToken);
		}
	}

	public String getUserId() {
		return mUserId;
	}

	public Set<String> getPermissions() {
		return mPermissions;
	}
}
