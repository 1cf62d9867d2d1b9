/*
 * Connects the AdinCube rewarded-video SDK to native game code through one shared instance that
 * onCreate creates. Unless COPPA mode is on, construction sets the app key and registers the
 * instance as the rewarded listener. It then asks for user consent once and starts the first
 * fetch. SDK callbacks either update the availability flag or forward to the native methods. Each
 * close, error or reward starts a new fetch. The static hasRewardedVideo and playRewardedVideo
 * read the shared instance, so onCreate must run first.
 */
package com.renroto.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.bradaza.tools.Misc;
import com.bradaza.tools.Preferences;
import com.adincube.sdk.AdinCube;
import com.adincube.sdk.AdinCubeRewardedEventListener;
import com.adincube.sdk.AdinCubeUserConsentEventListener;
import com.renroto.goosebumps.MainActivity;
import com.renroto.goosebumps.R;

import java.util.Arrays;
import java.util.List;

public class AdinCubeInterface extends AdinCubeRewardedEventListener {

    private static final String BIG_FAT_INTERFACE_SHARED_PREFS = "BIG_FAT_INTERFACE_SHARED_PREFS";
    private static final String KEY_GDPR_VIEWED = "KEY_GDPR_VIEWED";

    private static final String TAG = "AdinCube";

    /**
     * Only onCreate sets this. The static accessors dereference it directly, so calling them
     * before onCreate throws a NullPointerException.
     */
    private static AdinCubeInterface _instance;

    private MainActivity _parent;
    /**
     * Becomes true on onAdFetched and false on onFetchError. Showing a video does not clear it, so
     * it stays true until a later fetch fails.
     */
    private boolean _hasRewardedVideo;

    private AdinCubeInterface(MainActivity activity) {
        _parent = activity;
        _hasRewardedVideo = false;

        // With COPPA enabled, nothing is registered or fetched, so the flag stays false and no
        // callbacks arrive.
        if (!Preferences.isCoppaEnabled()) {
            AdinCube.setAppKey(Misc.ACTIVITY_CONTEXT.getResources().getString(R.string.adincube_key));
            AdinCube.Rewarded.setEventListener(this);
            adinCubeAskGDPR();
            AdinCube.Rewarded.fetch(_parent);
        }
    }

    public static void onCreate(MainActivity activity) {
        // Later calls keep the first activity and ignore the one passed in.
        if (_instance == null) {
            _instance = new AdinCubeInterface(activity);
        }
    }

    public static AdinCubeInterface getInstance() {
        return _instance;
    }

    public static boolean hasRewardedVideo() {
        return _instance._hasRewardedVideo;
    }

    /**
     * The result arrives later through the listener callbacks below, not as a return value.
     */
    public static void playRewardedVideo() {
        AdinCube.Rewarded.show(_instance._parent);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void setVideoAvailability(boolean availability) {
        _hasRewardedVideo = availability;
    }

    public void onVideoError() {
        AdinCube.Rewarded.fetch(_parent);
        triggerVideoError();
    }

    public void onVideoStarted() {
        nativeOnVideoStarted();
    }

    public void onVideoFinished() {
    }

    public void onVideoClosed() {
        AdinCube.Rewarded.fetch(_parent);
        nativeOnVideoClosed();
    }

    public void onRewardVideoRewarded() {
        AdinCube.Rewarded.fetch(_parent);
        // Every completed ad sends the same fixed reward, one "gold", to native code.
        triggerVideoFinishEvent("gold", 1);
    }

    @Override
    public void onAdShown() {
        Log.d(TAG, "onAdShown");
    }

    @Override
    public void onAdHidden() {
        Log.d(TAG, "onAdHidden");
        // Hiding the ad counts as the close event, which refetches and notifies native code.
        onVideoClosed();
    }

    @Override
    public void onError(String s) {
        Log.d(TAG, "onError " + s);
        onVideoError();
    }

    @Override
    public void onAdFetched() {
        Log.d(TAG, "onAdFetched");
        setVideoAvailability(true);
    }

    @Override
    public void onFetchError(String s) {
        Log.d(TAG, "onFetchError " + s);
        setVideoAvailability(false);
    }

    @Override
    public void onAdCompleted() {
        Log.d(TAG, "onAdCompleted");
        onRewardVideoRewarded();
    }

    public static native void triggerVideoError();

    public static native void nativeOnVideoStarted();

    public static native void nativeOnVideoClosed();

    public static native void triggerVideoFinishEvent(String reward, int value);

    private static boolean isOnEurope() {
        Resources resources = Misc.ACTIVITY_CONTEXT.getResources();
        Configuration config = resources.getConfiguration();
        // Uses the locale's country code, not the device's location. An empty country matches
        // nothing and gives false.
        String country = config.locale.getCountry();

        List<String> europeCountryCodes = Arrays.asList(
                "BE",
                "BG",
                "CZ",
                "DK",
                "DE",
                "EE",
                "IE",
                "EL",
                "ES",
                "FR",
                "HR",
                "IT",
                "CY",
                "LV",
                "LT",
                "LU",
                "HU",
                "MT",
                "NL",
                "AT",
                "PL",
                "PT",
                "RO",
                "SI",
                "SK",
                "FI",
                "SE",
                "UK");

        return europeCountryCodes.contains(country);
    }

    private static void adinCubeAskGDPR() {
        SharedPreferences prefs = Misc.ACTIVITY_CONTEXT.getSharedPreferences(BIG_FAT_INTERFACE_SHARED_PREFS, Context.MODE_PRIVATE);

        // The key defaults to false, so the consent request is shown until an accept or decline
        // stores true.
        if (!prefs.getBoolean(KEY_GDPR_VIEWED, false)) {
            AdinCube.UserConsent.ask(Misc.ACTIVITY_CONTEXT);
            AdinCube.UserConsent.setEventListener(new AdinCubeUserConsentEventListener() {

                @Override
                public void onAccepted() {
                    markAsViewed(true);
                }

                @Override
                public void onDeclined() {
                    markAsViewed(true);
                }

                @Override
                public void onError(String s) {
                    // Storing false on error means consent is asked again the next time the
                    // interface is constructed.
                    markAsViewed(false);
                }

                private void markAsViewed(boolean viewedValue) {
                    SharedPreferences prefs = Misc.ACTIVITY_CONTEXT.getSharedPreferences(BIG_FAT_INTERFACE_SHARED_PREFS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(KEY_GDPR_VIEWED, viewedValue);
                    // commit writes synchronously, so the flag is saved before the callback
                    // returns.
                    editor.commit();
                }

            });
        }
    }
}
