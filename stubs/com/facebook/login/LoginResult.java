/*
 * Stand-in for the Facebook SDK's result of a successful sign-in. Its caller reads the new token
 * and profile from AccessToken and Profile, so it carries nothing.
 */
package com.facebook.login;

public final class LoginResult {
	LoginResult() {
	}
}
