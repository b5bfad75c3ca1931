/*
 * Checks the floating overlay panel that OverlayManager keeps in static fields. The tests cover
 * where it is placed and saved, how each overlayUpdate field is drawn, the alarm blink, dragging
 * with edge snapping, taps and double taps, and the three ways to remove it. The panel's position
 * is stored under "x" and "y" in the "overlay" preferences. Each test removes the panel
 * afterwards, so no views or animator carry into the next test.
 */
package com.galralio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.HashMap;
import java.util.Map;

import app.bridge.OverlayExitClickListener;
import app.bridge.OverlayManager;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void closeOverlay() {
        OverlayManager.remove();
    }

    private SharedPreferences saved() {
        return app.getSharedPreferences("overlay", Context.MODE_PRIVATE);
    }

    private static int colorOf(View view) {
        // Reads the solid colour that the view's GradientDrawable background was given.
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    private static void touch(View view, int action, long time, float x, float y) {
        // Down time is 0 and only the event time varies, which is enough for the panel's tap
        // timing.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void showAddsThePanelAtTheSavedPlaceOnceAndIsOpenTellsIt() {
        Dart dart = new Dart();
        assertEquals(false, dart.value("overlayIsOpen", null));
        // Only x is saved, so x comes from the preferences and y falls back to 12 dp.
        saved().edit().putInt("x", 40).apply();
        assertEquals(true, dart.value("overlayShow", null));
        WindowManager.LayoutParams params = OverlayManager.overlayParams;
        assertEquals(40, params.x);
        assertEquals(OverlayManager.dpToPx(app, 12), params.y);
        View panel = OverlayManager.overlayView;
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(panel));

        panel.setVisibility(View.INVISIBLE);
        // Showing again reuses the same view, makes it visible again and keeps it in the window
        // manager.
        assertEquals(true, dart.value("overlayShow", null));
        assertSame(panel, OverlayManager.overlayView);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(panel));
        assertEquals(true, dart.value("overlayIsOpen", null));
    }

    @Test
    public void updateWritesEveryFieldAndBlinksOnlyWhenTheAlarmChanges() {
        Dart dart = new Dart();
        Map<String, Object> state = new HashMap<>();
        state.put("name", "");
        state.put("l1", "Speed");
        state.put("v1", "12.3");
        state.put("u1", "km/h");
        state.put("l2", "Range");
        state.put("fuel", "Fuel 50%");
        state.put("pct", 50);
        state.put("fuelLow", true);
        state.put("alpha", 10);
        state.put("alarm", true);
        // With no panel, the update still answers exactly once, with null.
        Dart.Reply idle = dart.call("overlayUpdate", state);
        assertEquals(1, idle.answers);
        assertNull(idle.value);

        dart.call("overlayShow", null);
        ViewGroup panel = OverlayManager.overlayView;
        // The panel is measured at a 600 px width and laid out, which gives the fuel track a real
        // width for the bar to be sized against.
        panel.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        panel.layout(0, 0, panel.getMeasuredWidth(), panel.getMeasuredHeight());
        dart.call("overlayUpdate", state);
        // Runs whatever the update posted to the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals("Trailgauge", OverlayManager.titleText.getText().toString());
        assertEquals("Speed", OverlayManager.label1Text.getText().toString());
        assertEquals("12.3 km/h", OverlayManager.value1Text.getText().toString());
        assertEquals("Range", OverlayManager.label2Text.getText().toString());
        // v2 is missing, so the second value shows "-.-".
        assertEquals("-.-", OverlayManager.value2Text.getText().toString());
        assertEquals("Fuel 50%", OverlayManager.fuelText.getText().toString());
        assertEquals(View.VISIBLE, OverlayManager.fuelTrack.getVisibility());
        // pct 50 makes the bar half the track's width.
        assertEquals(OverlayManager.fuelTrack.getWidth() / 2, OverlayManager.fuelBar.getLayoutParams().width);
        assertTrue(OverlayManager.fuelTrack.getWidth() > 0);
        assertEquals(Color.rgb(251, 191, 36), colorOf(OverlayManager.fuelBar));
        // alpha 10 gives a background alpha of 40. Further down, 999 gives 255, the most a colour
        // channel holds.
        assertEquals(Color.argb(40, 18, 20, 24), OverlayManager.background.getColor().getDefaultColor());
        assertEquals(OverlayManager.COLOR_RED, colorOf(OverlayManager.statusDot));
        // alarm true starts the blink animator.
        Object blinking = OverlayManager.animator;
        assertNotNull(OverlayManager.animator);

        state.put("name", "Bike");
        state.put("fuelAlarm", true);
        state.put("showFuel", false);
        state.put("connected", true);
        state.put("alpha", 999);
        dart.call("overlayUpdate", state);
        ShadowLooper.idleMainLooper();
        assertEquals("Bike", OverlayManager.titleText.getText().toString());
        assertEquals(View.GONE, OverlayManager.fuelText.getVisibility());
        assertEquals(View.GONE, OverlayManager.fuelTrack.getVisibility());
        // fuelAlarm turns the bar red even though fuelLow is still set.
        assertEquals(Color.rgb(248, 113, 113), colorOf(OverlayManager.fuelBar));
        assertEquals(Color.argb(255, 18, 20, 24), OverlayManager.background.getColor().getDefaultColor());
        assertEquals(OverlayManager.COLOR_GREEN, colorOf(OverlayManager.statusDot));
        // The alarm is still on, so the running animator is kept and not replaced.
        assertSame(blinking, OverlayManager.animator);

        state.put("alarm", false);
        state.remove("fuelAlarm");
        state.remove("fuelLow");
        dart.call("overlayUpdate", state);
        ShadowLooper.idleMainLooper();
        // With the alarm off, the animator is cleared. With neither fuel flag set, the bar is
        // emerald.
        assertNull(OverlayManager.animator);
        assertEquals(OverlayManager.COLOR_EMERALD, colorOf(OverlayManager.fuelBar));
    }

    @Test
    public void dragSnapsToAnEdgeAndSavesATapSavesNothingADoubleTapGoesBack() {
        Dart dart = new Dart();
        // Both saved coordinates lie beyond the screen, to show the clamp.
        saved().edit().putInt("x", 5000).putInt("y", 5000).apply();
        dart.call("overlayShow", null);
        View panel = OverlayManager.overlayView;
        WindowManager.LayoutParams params = OverlayManager.overlayParams;
        int width = app.getResources().getDisplayMetrics().widthPixels;
        int height = app.getResources().getDisplayMetrics().heightPixels;
        // After layout the panel is clamped into the screen, without saving.
        ShadowLooper.idleMainLooper();
        // The largest position that still keeps the whole panel on screen.
        int maxX = width - panel.getWidth();
        int maxY = height - panel.getHeight();
        assertEquals(maxX, params.x);
        assertEquals(maxY, params.y);
        // Cleared so that the saves checked below come only from the drag.
        saved().edit().clear().apply();

        long t = SystemClock.uptimeMillis();
        int slop = ViewConfiguration.get(app).getScaledTouchSlop();
        touch(panel, MotionEvent.ACTION_DOWN, t, 200, 200);
        // The move goes left by slop + 1 px, one pixel past the touch slop, and up by maxY - 20
        // px. The panel lands at x = maxX - slop - 1 and y = 20.
        touch(panel, MotionEvent.ACTION_MOVE, t + 10, 200 - slop - 1, 200 - (maxY - 20));
        // Past the slop the panel follows the finger; within 24 dp of an edge it snaps onto it.
        assertEquals(maxX - slop - 1, params.x);
        assertEquals(20, params.y);
        // On release, the panel settles at maxX and 0, and that position is saved.
        touch(panel, MotionEvent.ACTION_UP, t + 30, 200 - slop - 1, 200 - (maxY - 20));
        assertEquals(maxX, params.x);
        assertEquals(0, params.y);
        assertEquals(params.x, saved().getInt("x", -1));
        assertEquals(0, saved().getInt("y", -1));

        saved().edit().clear().apply();
        t += 1000;
        touch(panel, MotionEvent.ACTION_DOWN, t, 100, 100);
        // A single tap moves nothing, saves nothing and sends nothing.
        touch(panel, MotionEvent.ACTION_UP, t + 50, 100, 100);
        assertFalse(saved().contains("x"));
        assertFalse(dart.types().contains("overlay_back"));
        touch(panel, MotionEvent.ACTION_DOWN, t + 150, 100, 100);
        // The second tap comes 100 ms after the first one's release. Together they count as a
        // double tap, which sends "overlay_back" and starts MainActivity.
        touch(panel, MotionEvent.ACTION_UP, t + 200, 100, 100);
        assertFalse(saved().contains("x"));
        assertTrue(dart.types().contains("overlay_back"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressOnTheCrossOrExitOrCloseRemovesItAndANewOneBlinksAgain() {
        Dart dart = new Dart();
        dart.call("overlayShow", null);
        View panel = OverlayManager.overlayView;
        // The header is the first child of the panel's first child. Its child at index 2 is the
        // control whose long press removes the panel.
        ViewGroup header = (ViewGroup) ((ViewGroup) OverlayManager.overlayView.getChildAt(0)).getChildAt(0);
        assertTrue(header.getChildAt(2).performLongClick());
        assertEquals(false, dart.value("overlayIsOpen", null));
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(panel));

        dart.call("overlayShow", null);
        // The exit listener's long press removes the panel and also sends "overlay_exit" to Dart.
        assertTrue(new OverlayExitClickListener().onLongClick(OverlayManager.overlayView));
        assertEquals(false, dart.value("overlayIsOpen", null));
        assertTrue(dart.types().contains("overlay_exit"));

        dart.call("overlayShow", null);
        panel = OverlayManager.overlayView;
        dart.call("overlayUpdate", java.util.Collections.singletonMap("alarm", true));
        assertNotNull(OverlayManager.animator);
        // Closing stops the blink, clears the view fields and detaches the panel from the window
        // manager.
        dart.call("overlayClose", null);
        assertEquals(false, dart.value("overlayIsOpen", null));
        assertNull(OverlayManager.animator);
        assertNull(OverlayManager.titleText);
        assertNull(OverlayManager.fuelBar);
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(panel));

        dart.call("overlayShow", null);
        assertNotNull(OverlayManager.titleText);
        dart.call("overlayUpdate", java.util.Collections.singletonMap("alarm", true));
        // The next show rebuilds the views, and an alarm starts a new animator.
        assertNotNull(OverlayManager.animator);
    }
}
