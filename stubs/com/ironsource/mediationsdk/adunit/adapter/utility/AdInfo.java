/*
 * Stand-in for the IronSource SDK's AdInfo: the ad a rewarded video callback is about. The
 * stand-in's ads carry nothing the callers read.
 */
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
}
