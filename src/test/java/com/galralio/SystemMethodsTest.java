/*
 * Robolectric tests for the system methods the native channel exposes to Dart: permissions,
 * toasts, activity launches, app listing, file sharing, window and brightness settings, the
 * overlay permission flow, device info, the wake lock and shutdown. Each test calls a method by
 * name through a fresh Dart helper, with a map of arguments. It then checks the answer or what the
 * shadows recorded. Some tests change process-wide state such as SDK_INT or the bridge classes'
 * static fields. release() turns the wake lock off after every test, so no test leaves it held.
 */
package com.galralio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.bridge.BluetoothBridge;
import app.bridge.GpsTracker;
import app.bridge.LightSensorListener;
import app.bridge.OverlayManager;

@RunWith(RobolectricTestRunner.class)
public class SystemMethodsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Dart dart;

    @Before
    public void start() {
        dart = new Dart();
    }

    @After
    public void release() {
        // Runs even when a test fails; turning the lock off when none is held must therefore be
        // harmless.
        dart.call("partialWakeLock", Collections.singletonMap("on", false));
    }

    /**
     * Pairs alternate key then value; an odd count throws on the last key, and a non-String key
     * throws ClassCastException. Example: args("on", true) gives {on=true}.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /**
     * Intents started from the helper's activity; each read consumes one, so null means none is
     * left.
     */
    private Intent nextStarted() {
        return shadowOf(dart.activity).getNextStartedActivity();
    }

    /**
     * Moves the main looper's clock forward, running every task due by then.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private boolean has(String permission) {
        return (Boolean) dart.value("hasPermission", args("permission", permission));
    }

    @Test
    public void hasPermissionFollowsTheRulesOfEachApiLevel() {
        // An empty name is never granted.
        assertFalse(has(""));
        assertFalse(has(Manifest.permission.BLUETOOTH_CONNECT));
        // Background location stays false even once fine location is granted, so on this SDK it
        // needs its own grant.
        assertFalse(has(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(has(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertTrue(has(Manifest.permission.BLUETOOTH_SCAN));
        int sdk = Build.VERSION.SDK_INT;
        try {
            // At SDK 28, with fine location already granted, both background location and
            // Bluetooth connect answer true; the finally restores SDK_INT because it is static for
            // the whole JVM.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
            assertTrue(has(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
            assertTrue(has(Manifest.permission.BLUETOOTH_CONNECT));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void toastShowsTheTextLongOrShort() {
        // long=true picks LENGTH_LONG; leaving the key out gives LENGTH_SHORT.
        dart.call("toast", args("text", "Saved", "long", true));
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        dart.call("toast", args("text", "Hi"));
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void settingsMapAndAppLaunchStartTheirActivities() {
        dart.call("openLocationSettings", null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());

        // The latLon text goes into the geo URI twice, as position and as query: 48.5,2.5 gives
        // geo:48.5,2.5?q=48.5,2.5.
        assertEquals(true, dart.value("openMap", args("latLon", "48.5,2.5")));
        assertEquals(Uri.parse("geo:48.5,2.5?q=48.5,2.5"), nextStarted().getData());

        // A package with a launch intent answers true and starts it; an unknown package answers
        // false and starts nothing.
        assertEquals(true, dart.value("launchApp", args("package", "com.galralio")));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(false, dart.value("launchApp", args("package", "com.nowhere")));
        assertNull(nextStarted());
    }

    @Test
    public void listAppsAnswersLaunchableAppsFromTheExecutor() throws Exception {
        // listApps answers later from an executor, so the loop sleeps and drains the main looper
        // until an answer arrives or about 5 s pass.
        Dart.Reply reply = dart.call("listApps", null);
        for (int i = 0; i < 500 && reply.answers == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Only this app is launchable here, so the list holds one map of package and label.
        Map<String, String> self = new HashMap<>();
        self.put("package", "com.galralio");
        self.put("label", "Galralio");
        assertEquals(Collections.singletonList(self), reply.value);
    }

    @Test
    public void shareFileAndOpenPdfGoThroughAChooserWithAReadableUri() throws Exception {
        // With no file in filesDir/shared yet, shareFile answers false; the next started intent
        // being the chooser shows nothing was started.
        assertEquals(false, dart.value("shareFile", args("name", "trip.gpx")));
        File shared = new File(app.getFilesDir(), "shared");
        shared.mkdirs();
        Files.write(new File(shared, "trip.gpx").toPath(), new byte[] {1});
        // The chooser and the inner ACTION_SEND both carry FLAG_GRANT_READ_URI_PERMISSION, and the
        // stream URI maps filesDir/shared/trip.gpx under the com.galralio.provider authority.
        assertEquals(true, dart.value("shareFile", args("name", "trip.gpx", "mime", "application/gpx+xml", "chooser", "Share")));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/gpx+xml", send.getType());
        assertEquals(Uri.parse("content://com.galralio.provider/shared/trip.gpx"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A missing asset answers false and starts no activity.
        assertEquals(false, dart.value("openPdf", args("asset", "missing.pdf")));
        assertNull(nextStarted());
        assertEquals(true, dart.value("openPdf", args("asset", "guide.pdf", "chooser", "Open")));
        Intent view = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Uri.parse("content://com.galralio.provider/shared/guide.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
        // openPdf copies the asset into filesDir/shared; the copy must begin with the PDF header.
        assertTrue(new String(Files.readAllBytes(new File(shared, "guide.pdf").toPath())).startsWith("%PDF"));
    }

    @Test
    public void screenFlagsBrightnessAndImmersive() {
        dart.call("keepScreenOn", args("on", true));
        assertTrue((dart.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        dart.call("keepScreenOn", args("on", false));
        assertEquals(0, dart.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A brightness setting that is not a number falls back to 128; a stored integer comes back
        // as is.
        Settings.System.putString(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, "bright");
        assertEquals(128, dart.value("systemBrightness", null));
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 77);
        assertEquals(77, dart.value("systemBrightness", null));

        // 0.25 is set as given; null arguments reset it to -1, which leaves the system brightness
        // in effect.
        dart.call("windowBrightness", args("value", 0.25));
        assertEquals(0.25f, dart.activity.getWindow().getAttributes().screenBrightness, 0f);
        dart.call("windowBrightness", null);
        assertEquals(-1f, dart.activity.getWindow().getAttributes().screenBrightness, 0f);

        // Bars are shown first so that immersive has something to hide.
        MainActivityTest.showBars(dart.activity);
        dart.call("immersive", null);
        assertTrue(MainActivityTest.barsHidden(dart.activity));
    }

    @Test
    public void overlayPermissionIsAskedOnceAndAnswered300msAfterTheResult() {
        ShadowSettings.setCanDrawOverlays(true);
        // When overlays are already allowed, the request answers true at once.
        assertEquals(true, dart.value("canDrawOverlays", null));
        assertEquals(true, dart.value("requestOverlayPermission", null));
        ShadowSettings.setCanDrawOverlays(false);
        assertEquals(false, dart.value("canDrawOverlays", null));

        // With overlays off, the first request answers false right away while the second stays
        // unanswered; the settings screen starts for result with code 4102.
        Dart.Reply first = dart.call("requestOverlayPermission", null);
        Dart.Reply second = dart.call("requestOverlayPermission", null);
        assertEquals(false, first.value);
        assertEquals(0, second.answers);
        ShadowActivity.IntentForResult request = shadowOf(dart.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals(4102, request.requestCode);

        // The result code is ignored: the answer rechecks canDrawOverlays, so a cancelled screen
        // still yields true once the permission is on.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(dart.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // The answer is posted 300 ms after the result: none at 299 ms, exactly one at 300.
        idle(299);
        assertEquals(0, second.answers);
        idle(1);
        assertEquals(true, second.value);
        assertEquals(1, second.answers);

        ShadowSettings.setCanDrawOverlays(false);
        // After the activity is destroyed, a request with overlays off answers false at once.
        dart.controller.pause().stop().destroy();
        assertEquals(false, dart.value("requestOverlayPermission", null));
    }

    @Test
    public void infoMethods() {
        // These values match this test environment: SDK 35, English and version 1.0.0.
        assertEquals(35, dart.value("sdkInt", null));
        assertEquals("en", dart.value("deviceLanguage", null));
        assertEquals(app.getFilesDir().getAbsolutePath(), dart.value("filesDir", null));
        assertEquals("1.0.0", dart.value("versionName", null));
        // A null versionName answers an empty string, not null.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.galralio").versionName = null;
        assertEquals("", dart.value("versionName", null));
    }

    @Test
    public void partialWakeLockHoldsOneUncountedLockUntilOff() {
        // A second on reuses the same lock rather than acquiring another; because it is not
        // reference-counted, one off releases it.
        dart.call("partialWakeLock", args("on", true));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertFalse(shadowOf(lock).isReferenceCounted());
        dart.call("partialWakeLock", args("on", true));
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
        dart.call("partialWakeLock", args("on", false));
        assertFalse(lock.isHeld());
    }

    @Test
    public void finishAndExitTearEverythingDown() {
        dart.call("finishActivity", null);
        assertTrue(dart.activity.isFinishing());

        // The first helper's activity is finishing, so a new one drives the rest. Every subsystem
        // exitApplication must undo is turned on, with fine location granted first so that
        // startGnss can start.
        dart = new Dart();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LightSensorListener.listening = true;
        dart.call("overlayShow", null);
        dart.call("startGnss", null);
        dart.call("partialWakeLock", args("on", true));
        dart.call("startService", args("title", "T", "text", "x"));
        int connection = BluetoothBridge.INSTANCE.getConnectionId();
        dart.call("exitApplication", null);
        // The Bluetooth connection id must rise by exactly one, which shows the connection was
        // torn down.
        assertEquals(connection + 1, BluetoothBridge.INSTANCE.getConnectionId());
        assertFalse(LightSensorListener.listening);
        assertNull(OverlayManager.overlayView);
        assertFalse(GpsTracker.gpsActive);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The monitor service must be stopped through the application, and the activity finished.
        assertEquals(new ComponentName(app, MonitorService.class), shadowOf(app).getNextStoppedService().getComponent());
        assertTrue(dart.activity.isFinishing());
    }
}
