/*
 * Stand-in for the Facebook SDK's exception, handed to a callback's onError.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
