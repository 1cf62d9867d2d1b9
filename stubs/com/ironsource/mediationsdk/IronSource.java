/*
 * Stand-in for the IronSource mediation SDK (com.ironsource.mediationsdk.IronSource): a plain ad
 * network with no network access and no UI. Once init has run, one rewarded video is loaded and
 * reported available. Showing it plays nothing: it reports opened, rewarded with the default
 * placement's reward, and closed, then the next video loads. A show with no video loaded reports a
 * show failure. Every callback comes on the main looper.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

public class IronSource {
	private static final Placement DEFAULT_PLACEMENT = new Placement("DefaultRewardedVideo", "Coins", 10);

	private static LogListener logListener;
	private static LevelPlayRewardedVideoListener rewardedVideoListener;
	private static boolean videoLoaded;

	public static void init(Activity activity, String appKey) {
		init(activity, appKey, null);
	}

	public static void init(Activity activity, String appKey, InitializationListener listener) {
		log("init " + appKey);
		post(() -> {
			if (listener != null) {
				listener.onInitializationComplete();
			}
			loadRewardedVideo();
		});
	}

	public static void setMetaData(String key, String value) {
		log("setMetaData " + key + "=" + value);
	}

	public static void launchTestSuite(Context context) {
		log("launchTestSuite: no test suite UI here");
	}

	public static void setLogListener(LogListener listener) {
		logListener = listener;
	}

	public static void removeRewardedVideoListener() {
		rewardedVideoListener = null;
	}

	public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
		rewardedVideoListener = listener;
	}

	/**
	 * No placement is capped here.
	 */
	public static boolean isRewardedVideoPlacementCapped(String placementName) {
		return false;
	}

	public static void showRewardedVideo() {
		if (!videoLoaded) {
			post(() -> {
				if (rewardedVideoListener != null) {
					rewardedVideoListener.onAdShowFailed(new IronSourceError("no rewarded video loaded"), new AdInfo());
				}
			});
			return;
		}
		videoLoaded = false;
		post(() -> {
			if (rewardedVideoListener != null) {
				AdInfo adInfo = new AdInfo();
				rewardedVideoListener.onAdOpened(adInfo);
				rewardedVideoListener.onAdRewarded(DEFAULT_PLACEMENT, adInfo);
				rewardedVideoListener.onAdClosed(adInfo);
			}
			loadRewardedVideo();
		});
	}

	public static void onPause(Activity activity) {
		log("onPause");
	}

	public static void onResume(Activity activity) {
		log("onResume");
	}

	private static void loadRewardedVideo() {
		videoLoaded = true;
		if (rewardedVideoListener != null) {
			rewardedVideoListener.onAdAvailable(new AdInfo());
		}
	}

	private static void log(String message) {
		if (logListener != null) {
			logListener.onLog("API", message, Log.INFO);
		}
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
