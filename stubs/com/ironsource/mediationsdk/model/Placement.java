/*
 * Stand-in for the IronSource SDK's Placement: a named rewarded video placement and the reward
 * (name and amount) it grants.
 */
package com.ironsource.mediationsdk.model;

public class Placement {
	private final String placementName;
	private final String rewardName;
	private final int rewardAmount;

	public Placement(String placementName, String rewardName, int rewardAmount) {
		this.placementName = placementName;
		this.rewardName = rewardName;
		this.rewardAmount = rewardAmount;
	}

	public String getRewardName() {
		return rewardName;
	}

	public int getRewardAmount() {
		return rewardAmount;
	}

	@Override
	public String toString() {
		return placementName + " " + rewardName + " " + rewardAmount;
	}
}
