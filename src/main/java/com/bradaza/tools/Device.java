package com.bradaza.tools;

import com.renroto.goosebumps.GameApplication;

/**
 * Device calls between the Java layer and the engine.
 */
public class Device {
    public static native void onMemoryWarning();
    public static native void onCriticalLowMemory();
    public static native void sendAppClassLoaderToC(ClassLoader loader);

    /**
     * The app's writable files folder, the one the engine keeps its files in.
     */
    public static String getStoragePath() {
        return GameApplication.APP_CONTEXT.getFilesDir().getAbsolutePath();
    }
}
