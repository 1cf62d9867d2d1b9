/*
 * Stand-in for the game engine's (cocos2d-x) helper: the audio calls the game makes. There is no
 * audio engine here, so they only log.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxHelper {
	private static final String TAG = "Cocos2dxHelper";

	public static void resumeBackgroundMusic() {
		Log.d(TAG, "resumeBackgroundMusic");
	}

	public static void resumeAllEffects() {
		Log.d(TAG, "resumeAllEffects");
	}
}
