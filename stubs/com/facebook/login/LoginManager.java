/*
 * Stand-in for the Facebook SDK's login manager. Sign-in takes the account set with setAccount
 * (test-only; none set means the user cancels): it makes that account's token, granting the asked
 * permissions, and profile current, which tells the trackers, and then reports the outcome on the
 * main looper to the callback registered with a CallbackManager, as no login activity runs here.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public final class LoginManager {
	private static final LoginManager sInstance = new LoginManager();
	private static String sAccountUserId;
	private static String sAccountName;

	private FacebookCallback<LoginResult> mCallback;

	private LoginManager() {
	}

	public static LoginManager getInstance() {
		return sInstance;
	}

	/**
	 * Test-only: the account the next sign-in takes; a null userId means no account.
	 */
	public static void setAccount(String userId, String name) {
		sAccountUserId = userId;
		sAccountName = name;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		mCallback = callback;
	}

	public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
		final String userId = sAccountUserId;
		final String name = sAccountName;

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (userId != null) {
					AccessToken.setCurrentAccessToken(new AccessToken(userId, permissions));
					Profile.setCurrentProfile(new Profile(name));
				}

				if (mCallback == null) {
					return;
				}

				if (userId != null) {
					mCallback.onSuccess(new LoginResult());
				} else {
					mCallback.onCancel();
				}
			}
		});
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);
	}
}
