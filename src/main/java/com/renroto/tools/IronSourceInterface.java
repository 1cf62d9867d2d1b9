/*
 * Wraps the IronSource rewarded-video SDK for MainActivity as a singleton created by onCreate. The
 * constructor adds a log listener and runs init only if the age-gate preference is already stored.
 * init chooses child-directed or normal setup from the COPPA flag, then registers the
 * rewarded-video listener. Listener callbacks update the availability flag or call into native
 * code; reward and error results go to the GL thread after 700 ms. The static methods read
 * _instance, so onCreate must come first.
 */
package com.renroto.tools;

import android.os.Handler;
import android.util.Log;

import com.bradaza.tools.Misc;
import com.bradaza.tools.Preferences;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.renroto.goosebumps.BuildConfig;
import com.renroto.goosebumps.MainActivity;

public class IronSourceInterface {
	private static final String TAG = "IronSource";
	/**
	 * Also assigned inside the constructor, so getInstance works even while the constructor is
	 * still running init.
	 */
	private static IronSourceInterface _instance = null;
	private static final String placementName = "DefaultRewardedVideo";
	/**
	 * Static and set by both init paths; until then hasRewardedVideo returns false without calling
	 * the SDK.
	 */
	private static boolean ironSourceEnable = false;
	private final MainActivity _parent;
	/**
	 * Set only through setVideoAvailability, from onAdAvailable (true) and onAdUnavailable
	 * (false).
	 */
	private boolean _hasRewardedVideo;

	private IronSourceInterface(MainActivity context) {
		_instance = this;
		_parent = context;
		_hasRewardedVideo = false;

		IronSource.setLogListener((tag, msg, level) -> {
			Log.d(TAG, " IronSource MSG: " + msg + " " + level);
		});
		// Without a stored age-gate answer the SDK is not initialized here, and init must be
		// called later through getInstance().
		if (Preferences.inPreferences(Preferences.PREF_AGEGATE)) {
			init();
		}
	}

	public void init() {
		if (Preferences.isCoppaEnabled()) {
			initCoppa();
		} else {
			initNormal();
		}
		setRewardedVideoListener();
	}

	/**
	 * Age-restriction flags are set before IronSource.init, and no initialization listener is
	 * passed, so the test suite never opens on this path.
	 */
	private void initCoppa() {
		IronSource.setMetaData("AppLovin_AgeRestrictedUser", "true");
		IronSource.setMetaData("Chartboost_Coppa", "true");
		IronSource.setMetaData("AdColony_COPPA", "true");
		IronSource.setMetaData("AdColony_APP_Child_Directed", "true");
		IronSource.setMetaData("HyprMX_ageRestricted", "true");
		IronSource.setMetaData("UnityAds_COPPA", "true");
		IronSource.setMetaData("Vungle_coppa", "true");

		// The age-restriction metadata must be set before init, so the mediated networks get it
		IronSource.init(_parent, "IRONSOURCE_APP_KEY_COPPA");

		ironSourceEnable = true;
	}

	private void initNormal() {
		IronSource.init(_parent, "IRONSOURCE_APP_KEY", new InitializationListener() {
			@Override
			public void onInitializationComplete() {
				// Only debug builds open the test suite, and only after initialization completes.
				if (BuildConfig.DEBUG)
					IronSource.launchTestSuite(_parent);
			}
		});
		IronSource.setMetaData("AppLovin_AgeRestrictedUser", "false");
		IronSource.setMetaData("Chartboost_Coppa", "false");
		IronSource.setMetaData("AdColony_COPPA", "false");
		IronSource.setMetaData("AdColony_APP_Child_Directed", "false");
		IronSource.setMetaData("HyprMX_ageRestricted", "false");
		IronSource.setMetaData("UnityAds_COPPA", "false");
		IronSource.setMetaData("Vungle_coppa", "false");

		ironSourceEnable = true;
	}

	public static void onCreate(MainActivity context) {
		if (_instance == null) {
			_instance = new IronSourceInterface(context);
		}
	}

	public static IronSourceInterface getInstance() {
		return _instance;
	}

	public static boolean hasRewardedVideo() {
		if (ironSourceEnable) {
			// Capping is checked on each call. For example, an available but capped placement
			// gives true && !true, which is false.
			boolean isPlacementCapped = IronSource.isRewardedVideoPlacementCapped(placementName);
			return _instance._hasRewardedVideo && !isPlacementCapped;
		}
		return false;
	}

	public static void playRewardedVideo() {
		// Shows without checking availability; hasRewardedVideo is the check callers have.
		IronSource.showRewardedVideo();
	}

	public static void onPause() {
		// Reads _instance._parent, so this throws a NullPointerException if onCreate never ran.
		IronSource.onPause(_instance._parent);
	}

	public static void onResume() {
		IronSource.onResume(_instance._parent);
	}

	/**
	 * Implemented in native code. Started and closed are called directly from listener callbacks,
	 * while finish and error are sent to the GL thread.
	 */
	static public native void nativeOnVideoStarted();
	static public native void nativeOnVideoClosed();
	static public native void triggerVideoFinishEvent(String name, int amount);
	static public native void triggerVideoError();

	public void setVideoAvailability(boolean isAvailable) {
		_hasRewardedVideo = isAvailable;
	}

	public void onVideoError() {
		// new Handler() binds to the calling thread's Looper. After 700 ms the error is passed to
		// the GL thread through the global activity context.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				(( MainActivity ) Misc.ACTIVITY_CONTEXT).runOnGLThread(IronSourceInterface::triggerVideoError);
			}
		}, 700);
	}

	public void onVideoStarted() {
		nativeOnVideoStarted();
	}

	public void onVideoClosed() {
		nativeOnVideoClosed();
	}

	/**
	 * No listener callback calls this; rewards arrive through onRewardVideoRewarded.
	 */
	public void onVideoFinished() {
	}

	public void onRewardVideoRewarded(Placement placement) {
		// Reward name and amount are read now and captured for the delayed GL-thread call. A null
		// placement is reported as an error instead.
		if (placement != null) {
			String name = placement.getRewardName();
			int amount = placement.getRewardAmount();
			new Handler().postDelayed(new Runnable() {
				public void run() {
					(( MainActivity ) Misc.ACTIVITY_CONTEXT)
							.runOnGLThread(() -> triggerVideoFinishEvent(name, amount));
				}
			}, 700);
		} else {
			onVideoError();
		}
	}

	private void setRewardedVideoListener() {
		// Removing the old listener first keeps repeated init calls from stacking listeners.
		IronSource.removeRewardedVideoListener();
		IronSource.setLevelPlayRewardedVideoListener(new LevelPlayRewardedVideoListener() {
			@Override
			public void onAdAvailable(AdInfo adInfo) {
				Log.d(TAG, "onAdAvailable");
				IronSourceInterface.getInstance().setVideoAvailability(true);
			}

			@Override
			public void onAdUnavailable() {
				Log.d(TAG, "onAdUnavailable");
				IronSourceInterface.getInstance().setVideoAvailability(false);
			}

			@Override
			public void onAdOpened(AdInfo adInfo) {
				Log.d(TAG, "onAdOpened");
				IronSourceInterface.getInstance().onVideoStarted();
			}

			@Override
			public void onAdClosed(AdInfo adInfo) {
				Log.d(TAG, "onAdClosed");
				IronSourceInterface.getInstance().onVideoClosed();
			}

			@Override
			public void onAdRewarded(Placement p, AdInfo info) {
				Log.d(TAG, "onAdRewarded " + p);
				IronSourceInterface.getInstance().onRewardVideoRewarded(p);
			}

			@Override
			public void onAdShowFailed(IronSourceError e, AdInfo adInfo) {
				Log.d(TAG, "onAdShowFailed " + e);
				IronSourceInterface.getInstance().onVideoError();
			}

			@Override
			public void onAdClicked(Placement p, AdInfo info) {
				Log.d(TAG, "onAdClicked");
			}
		});
	}
}
