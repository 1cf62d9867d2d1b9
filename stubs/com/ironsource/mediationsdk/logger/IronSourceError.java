/*
 * Stand-in for the IronSource SDK's IronSourceError: why a rewarded video could not be shown.
 */
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
	private final String message;

	public IronSourceError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "IronSourceError: " + message;
	}
}
