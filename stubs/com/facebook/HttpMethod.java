/*
 * Stand-in for the Facebook SDK's Graph request method. The in-memory graph only answers reads.
 */
package com.facebook;

public enum HttpMethod {
	GET
}
