/*
 * Stand-in for the IronSource SDK's log listener, the interface IronSource.setLogListener takes:
 * the SDK hands it each log line.
 */
package com.ironsource.mediationsdk.logger;

public interface LogListener {
	void onLog(String tag, String message, int logLevel);
}
