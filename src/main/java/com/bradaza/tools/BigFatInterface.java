package com.bradaza.tools;

import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.helpshift.All;
import com.helpshift.Core;
import com.helpshift.InstallConfig;
import com.helpshift.exceptions.InstallException;
import com.renroto.goosebumps.BuildConfig;
import com.renroto.goosebumps.GameApplication;
import com.renroto.tools.LeanplumWrapper;

/**
 * The crash log and support bridge that every part calls. Crash-log lines always reach the Android
 * log, and Firebase Crashlytics as well once Firebase is set up.
 */
public class BigFatInterface {
    private static final String TAG = "BigFatInterface";

    private static final String helpshiftApiKey = "YOUR_HELPSHIFT_API_KEY";
    private static final String helpshiftDomain = "YOUR_HELPSHIFT_DOMAIN";
    private static final String helpshiftAppId = "YOUR_HELPSHIFT_APP_ID";

    public static boolean isCrashlyticsReady() {
        return GameApplication.APP_CONTEXT != null
                && !FirebaseApp.getApps(GameApplication.APP_CONTEXT).isEmpty();
    }

    public static void crashlyticsLog(String message) {
        Log.d(TAG, message);
        if (isCrashlyticsReady())
            FirebaseCrashlytics.getInstance().log(message);
    }

    public static void crashlyticsLogException(String message) {
        crashlyticsLogException(new Exception(message));
    }

    public static void crashlyticsLogException(Exception e) {
        Log.e(TAG, e.getMessage(), e);
        if (isCrashlyticsReady())
            FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * Tags the crash reports with the version and store that GameApplication worked out.
     */
    public static void onCreate() {
        crashlyticsLog("[BigFatInterface] version " + Misc.appVersion + " (" + Misc.buildVersion
                + ") on " + Misc.androidStore);
        if (isCrashlyticsReady()) {
            FirebaseCrashlytics.getInstance().setCustomKey("appVersion", Misc.appVersion);
            FirebaseCrashlytics.getInstance().setCustomKey("androidStore", Misc.androidStore);
        }
    }

    public static void init() {
        crashlyticsLog("[BigFatInterface] init " + Misc.ACTIVITY_CONTEXT.getLocalClassName());
    }

    public static void initHelpShift() {
        Core.init(All.getInstance());
        try {
            Core.install(GameApplication.APP_INSTANCE, helpshiftApiKey, helpshiftDomain,
                    helpshiftAppId, new InstallConfig.Builder().build());
        } catch (InstallException e) {
            crashlyticsLogException(e);
        }
    }

    public static void onStart() {
        LeanplumWrapper.onStart();
        crashlyticsLog("[BigFatInterface] onStart");
    }

    public static void onResume() {
        crashlyticsLog("[BigFatInterface] onResume");
    }

    public static void onPause() {
        crashlyticsLog("[BigFatInterface] onPause");
    }

    public static void onStop() {
        crashlyticsLog("[BigFatInterface] onStop");
    }

    /**
     * Purchases are tracked in release builds only.
     */
    public static boolean willTrackPurchases() {
        return !BuildConfig.DEBUG;
    }

    /**
     * A build for a store other than Google Play, whose purchases Google Play tracking can't take.
     */
    public static boolean isThirdkind() {
        return !"googleplay".equals(BuildConfig.FLAVOR_marketplace);
    }

    /**
     * The engine's price table entry for the product: {name, price}, or fewer entries when the
     * engine has none.
     */
    public static native String[] nativeGetInAppPurchase(String productId);
}
