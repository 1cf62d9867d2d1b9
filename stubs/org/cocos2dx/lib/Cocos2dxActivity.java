/*
 * Stand-in for the game engine's (cocos2d-x) activity. The engine is not built here: the content
 * view holds a plain focusable view in place of the engine's GL view, and as there is no GL thread,
 * runOnGLThread posts to the main looper. As the engine does when it starts, onCreate makes the
 * engine's Resources folder in the app's files folder.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;

public class Cocos2dxActivity extends Activity {
	protected View mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout frameLayout = new FrameLayout(this);
		mGLSurfaceView = new View(this);
		mGLSurfaceView.setFocusable(true);
		mGLSurfaceView.setFocusableInTouchMode(true);
		frameLayout.addView(mGLSurfaceView);
		setContentView(frameLayout);

		new File(getFilesDir(), "Resources").mkdirs();
	}

	public void runOnGLThread(final Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
