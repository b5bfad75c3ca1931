/*
 * Checks MainActivity's start-up and lifecycle events to Dart, its immersive mode, the handler's
 * activity reference across two instances, and how unknown or failing method calls are answered.
 */
package com.galralio;

import static org.junit.Assert.*;

import android.view.WindowInsets;
import android.view.WindowInsetsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import app.bridge.NativeCallHandler;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Hidden means neither system bar is requested visible and the bars may show only transiently
     * when swiped in.
     */
    static boolean barsHidden(MainActivity activity) {
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        return (bars.getRequestedVisibleTypes() & WindowInsets.Type.systemBars()) == 0
                && bars.getSystemBarsBehavior() == WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;
    }

    static void showBars(MainActivity activity) {
        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
    }

    @Test
    public void startAndLifecycleReachDartAndKeepImmersiveMode() {
        Dart dart = new Dart();
        // Building the activity produces exactly these two events, in this order.
        assertEquals(Arrays.asList("activity_created", "activity_resume"), dart.types());
        assertSame(dart.activity, NativeCallHandler.activity);
        assertTrue(barsHidden(dart.activity));

        showBars(dart.activity);
        // Showing the bars and then pausing and resuming must hide them again, because resume
        // reapplies immersive mode.
        dart.controller.pause().resume();
        assertEquals(Arrays.asList("activity_pause", "activity_resume"), dart.types().subList(2, 4));
        assertTrue(barsHidden(dart.activity));

        showBars(dart.activity);
        dart.controller.windowFocusChanged(false);
        // Losing focus leaves the shown bars alone. Regaining focus hides them again.
        assertFalse(barsHidden(dart.activity));
        dart.controller.windowFocusChanged(true);
        assertTrue(barsHidden(dart.activity));

        // A newer instance keeps its reference when the older one is destroyed.
        Dart newer = new Dart();
        // Destroying the older activity must not clear a reference that now points to the newer
        // one. Only the newer one's destroy sets it to null.
        dart.controller.pause().stop().destroy();
        assertSame(newer.activity, NativeCallHandler.activity);
        newer.controller.pause().stop().destroy();
        assertNull(NativeCallHandler.activity);
    }

    @Test
    public void unknownMethodIsNotImplementedAndAThrowingOneAnswersNativeError() {
        Dart dart = new Dart();
        assertTrue(dart.call("noSuchMethod", null).notImplemented);

        // An Integer is passed where the handler expects a String permission. The exception comes
        // back as a single "NATIVE" error whose message names String.
        Dart.Reply reply = dart.call("hasPermission", Collections.singletonMap("permission", 5));
        assertTrue(reply.error, reply.error.startsWith("NATIVE: ") && reply.error.contains("String"));
        assertEquals(1, reply.answers);
    }
}
