/*
 * Stand-in for the game engine's (cocos2d-x) UI handler: only the activity reference the game sets.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHandler {
	public static Activity ACTIVITY_CONTEXT;
}
