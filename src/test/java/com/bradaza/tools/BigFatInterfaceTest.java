/*
 * Checks that trim-memory levels reach the engine only once an activity is set, and that crash-log
 * calls land in the Android log when no Firebase app exists.
 */
package com.bradaza.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.util.Log;

import com.renroto.goosebumps.GameApplication;
import com.renroto.goosebumps.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BigFatInterfaceTest {
    private static List<String> engineLines() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
            lines.add(item.msg);
        return lines;
    }

    @Test
    public void trimMemoryLevelsReachTheEngine() {
        GameApplication app = (GameApplication) GameApplication.APP_INSTANCE;
        // With no activity context even the critical level sends nothing to the engine.
        Misc.ACTIVITY_CONTEXT = null;
        ShadowLog.clear();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertTrue(engineLines().isEmpty());

        // Building MainActivity sets Misc.ACTIVITY_CONTEXT, after which levels are passed on.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLog.clear();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        // Of the five levels, RUNNING_CRITICAL gives the critical call, RUNNING_LOW and
        // RUNNING_MODERATE give a warning each, and UI_HIDDEN and COMPLETE give nothing.
        assertEquals(List.of("Device.onCriticalLowMemory()", "Device.onMemoryWarning()",
                "Device.onMemoryWarning()"), engineLines());
    }

    @Test
    public void crashLogFallsBackToTheAndroidLog() {
        // No Firebase app is set up under the runner, so both lines go only to the Android log,
        // the exception one at ERROR with the message it was built from.
        assertFalse(BigFatInterface.isCrashlyticsReady());
        ShadowLog.clear();
        BigFatInterface.crashlyticsLog("a line");
        BigFatInterface.crashlyticsLogException("a fault");
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("BigFatInterface");
        assertEquals(2, items.size());
        assertEquals("a line", items.get(0).msg);
        assertEquals(Log.ERROR, items.get(1).type);
        assertEquals("a fault", items.get(1).msg);
    }
}
