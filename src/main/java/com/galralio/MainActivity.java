/*
 * Hosts the Flutter UI and connects it to native code. configureFlutterEngine stores the
 * application context and the location, light-sensor and Bluetooth services in static fields of
 * the bridge classes, then registers a method channel handled by NativeCallHandler and an event
 * channel. Lifecycle callbacks keep NativeCallHandler.activity pointing at the live activity and
 * reapply immersive full-screen mode. They also report lifecycle events through EventEmitter.
 * Activity results either forward the Bluetooth enable outcome as an event or resume a pending
 * permission call after a short delay.
 */
package com.galralio;

import app.bridge.BluetoothBridge;
import app.bridge.EventEmitter;
import app.bridge.GpsTracker;
import app.bridge.LightSensorListener;
import app.bridge.NativeCallHandler;
import app.bridge.PermissionCheckTask;

import kotlin.Pair;

import kotlin.collections.MapsKt;

import a.PlatformCompat;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.InsetsControllerApi30;
import androidx.core.view.LegacyInsetsController;
import androidx.core.view.SoftwareKeyboardControllerCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

public final class MainActivity extends FlutterActivity {
    /**
     * Hides the system bars and lets content draw edge to edge. An Exception thrown here is
     * swallowed, so it does not propagate into the lifecycle callback that called this method.
     */
    public final void applyImmersiveMode() {
        PlatformCompat controller;
        try {
            Window window = getWindow();
            int sdkInt = Build.VERSION.SDK_INT;
            // On API 30 and later the window itself stops fitting system windows; older versions
            // get the same layout through the View flags instead.
            if (sdkInt >= 30) {
                window.setDecorFitsSystemWindows(false);
            } else {
                View decorView = window.getDecorView();
                // Adds the layout flags while keeping flags already set.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            // The same decor-view keyboard controller is passed to whichever inset controller the
            // API 30 check selects.
            SoftwareKeyboardControllerCompat keyboardController =
                    new SoftwareKeyboardControllerCompat(window.getDecorView());
            if (Build.VERSION.SDK_INT >= 30) {
                controller = new InsetsControllerApi30(window, keyboardController);
            } else {
                controller = new LegacyInsetsController(window, keyboardController);
            }
            controller.hideBars();
            controller.applyBarsBehavior();
            // Cutout handling starts at API 28; SHORT_EDGES lets content extend into cutouts on
            // the short edges. The attributes are read, changed and written back because
            // setAttributes takes the whole LayoutParams.
            if (sdkInt >= 28) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(attributes);
            }
        } catch (Exception unused) {
        }
    }

    /** Called from onCreate: the bridge gets its system services, then Dart's two channels. */
    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        Context app = getApplicationContext();
        // The services are stored before either channel is registered below, so they are in place
        // before Dart can send the first call.
        NativeCallHandler.appContext = app;
        GpsTracker.locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        LightSensorListener.sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on a device without a light sensor; lightSensor then holds
        // null.
        LightSensorListener.lightSensor = LightSensorListener.sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // A device without Bluetooth has no manager; the adapter then stays null.
        BluetoothManager bluetooth = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothBridge.adapter = bluetooth != null ? bluetooth.getAdapter() : null;
        // Both channel names must match the names the Dart side uses.
        new MethodChannel(flutterEngine, "com.galralio/native").setMethodCallHandler(NativeCallHandler.INSTANCE);
        // Each listen from Dart replaces EventEmitter.sink with the newest event sink.
        new EventChannel(flutterEngine, "com.galralio/events").setStreamHandler((arguments, events) -> EventEmitter.sink = events);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4101: Bluetooth enable request, 4102: permission request
        if (requestCode == 4101) {
            // The raw result code is forwarded, for example RESULT_OK (-1) when the user turned
            // Bluetooth on or RESULT_CANCELED (0) when not.
            EventEmitter.send(MapsKt.mapOf(new Pair("type", "bt_enable_result"), new Pair("code", resultCode)));
            return;
        }
        // Any other request code is ignored once the superclass has handled it.
        if (requestCode != 4102) {
            return;
        }
        // The pending result is taken and cleared before posting. A later 4102 result therefore
        // passes null rather than answering the same call again. PermissionCheckTask runs on
        // NativeCallHandler.handler after 300 ms.
        MethodChannel.Result pending = NativeCallHandler.pendingResult;
        NativeCallHandler.pendingResult = null;
        NativeCallHandler.handler.postDelayed(new PermissionCheckTask(pending, this, 0), 300L);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here and again in onResume, so the bridge refers to the activity currently in front.
        NativeCallHandler.activity = this;
        applyImmersiveMode();
        EventEmitter.send(MapsKt.mapOf(new Pair("type", "activity_created")));
    }

    @Override
    public final void onDestroy() {
        // Cleared only if it still points at this instance, so a newer activity that registered
        // itself is left in place.
        if (NativeCallHandler.activity == this) {
            NativeCallHandler.activity = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        EventEmitter.send(MapsKt.mapOf(new Pair("type", "activity_pause")));
    }

    @Override
    public final void onResume() {
        super.onResume();
        NativeCallHandler.activity = this;
        applyImmersiveMode();
        EventEmitter.send(MapsKt.mapOf(new Pair("type", "activity_resume")));
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is reapplied each time the window regains focus.
        if (hasFocus) {
            applyImmersiveMode();
        }
    }
}
