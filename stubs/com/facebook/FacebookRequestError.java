/*
 * Stand-in for the Facebook SDK's error of a Graph request that the graph could not answer.
 */
package com.facebook;

public final class FacebookRequestError {
	private final String mMessage;

	FacebookRequestError(String message) {
		mMessage = message;
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + mMessage;
	}
}
