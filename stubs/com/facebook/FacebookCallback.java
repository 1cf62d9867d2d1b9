/*
 * Stand-in for the Facebook SDK's callback for the outcome of an operation such as sign-in.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
