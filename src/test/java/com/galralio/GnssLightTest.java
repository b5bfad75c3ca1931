/*
 * Checks the GNSS and light-sensor methods end to end under Robolectric, advancing the main
 * looper's clock to trigger timeouts and throttling. The GNSS tests cover start and stop,
 * forwarding of fixes and satellite status, and the passive fallback that starts 2000 ms after a
 * start that has had no GPS fix. The light test covers availability, a start that runs only once,
 * the 500 ms throttle and a stop that drops the pending reading.
 */
package com.galralio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import app.bridge.GpsTracker;
import app.bridge.LightSensorListener;

@RunWith(RobolectricTestRunner.class)
public class GnssLightTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private Dart dart;

    @Before
    public void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopAll() {
        // Each test builds its own Dart, so the teardown stops both features on that instance.
        dart.call("stopGnss", null);
        dart.call("lightStop", null);
    }

    /**
     * Every field gets a distinct value, so the test can tell whether each one reaches the event.
     */
    private static Location fix(String provider, double lat) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(2.5);
        location.setAltitude(120);
        location.setSpeed(3f);
        location.setBearing(90f);
        location.setAccuracy(4f);
        location.setTime(1234L);
        return location;
    }

    private static void idle(long millis) {
        // Advances the looper's clock and runs everything that became due, including delayed posts
        // such as the fallback timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Map<?, ?> lastEvent() {
        return dart.events.get(dart.events.size() - 1);
    }

    private static GnssStatus satellites() {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 1; i <= 3; i++) {
            // The eighth argument is usedInFix, true for satellites 1 and 2 only, so the status
            // reports 3 in view and 2 used.
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 10f, 20f, true, true, i != 3, false, 0f, false, 0f);
        }
        return builder.build();
    }

    @Test
    public void gpsEnabledStartOnceAndStopRemovesEverything() {
        dart = new Dart();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(false, dart.value("gpsEnabled", null));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(true, dart.value("gpsEnabled", null));

        assertEquals(true, dart.value("startGnss", null));
        // A second start also answers true, but it registers no second GPS listener.
        assertEquals(true, dart.value("startGnss", null));
        assertEquals(Collections.singletonList(GpsTracker.locationListener), shadowOf(lm).getLocationUpdateListeners("gps"));
        dart.call("stopGnss", null);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        int before = dart.events.size();
        // After the stop, neither a status update nor the passing of the 2000 ms timeout sends an
        // event or registers a listener.
        shadowOf(lm).simulateGnssStatus(satellites());
        idle(3000);
        assertEquals(before, dart.events.size());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        dart.call("startGnss", null);
        // No fix arrived within 2000 ms, so the timeout registers the passive listener.
        idle(2000);
        assertFalse(shadowOf(lm).getLocationUpdateListeners("passive").isEmpty());
        dart.call("stopGnss", null);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        GpsTracker.locationManager = null;
        // Without a LocationManager, startGnss answers false.
        assertEquals(false, dart.value("startGnss", null));
    }

    @Test
    public void eachFixAndSatelliteStatusReachDart() {
        dart = new Dart();
        dart.call("startGnss", null);
        shadowOf(lm).simulateLocation(fix("gps", 48.5));
        idle(10);
        Map<?, ?> event = lastEvent();
        assertEquals("location", event.get("type"));
        // Speed, bearing and accuracy come back as doubles, and time stays a long.
        assertEquals(Arrays.asList(48.5, 2.5, 120.0, 3.0, 90.0, 4.0, 1234L), Arrays.asList(
                event.get("lat"), event.get("lon"), event.get("alt"), event.get("speed"),
                event.get("bearing"), event.get("accuracy"), event.get("time")));
        assertEquals(1, GpsTracker.gpsFixCount);
        assertTrue(GpsTracker.fixReceived);

        shadowOf(lm).simulateGnssStatus(satellites());
        idle(10);
        assertEquals("satellites", lastEvent().get("type"));
        assertEquals(3, lastEvent().get("inView"));
        assertEquals(2, lastEvent().get("used"));

        // With a fix in time, no fallback starts.
        idle(3000);
        assertTrue(shadowOf(lm).getLocationUpdateListeners("passive").isEmpty());
    }

    @Test
    public void withoutAFixThePassiveFallbackRunsUntilTheFirstGpsFix() {
        dart = new Dart();
        dart.call("startGnss", null);
        // At 1999 ms the timeout is still pending. One more millisecond reaches 2000 ms and runs
        // it.
        idle(1999);
        assertTrue(shadowOf(lm).getLocationUpdateListeners("passive").isEmpty());
        idle(1);
        assertEquals(Collections.singletonList(GpsTracker.passiveListener), shadowOf(lm).getLocationUpdateListeners("passive"));
        // No GPS fix has arrived yet, so the passive fix reaches Dart.
        GpsTracker.passiveListener.onLocationChanged(fix("network", 10.0));
        assertEquals(10.0, lastEvent().get("lat"));

        GpsTracker.locationListener.onLocationChanged(fix("gps", 20.0));
        assertEquals(20.0, lastEvent().get("lat"));
        // The GPS fix both reaches Dart and unregisters the passive listener.
        assertTrue(shadowOf(lm).getLocationUpdateListeners("passive").isEmpty());
        GpsTracker.passiveListener.onLocationChanged(fix("network", 30.0));
        // After a GPS fix, a passive fix is dropped, so the last latitude stays 20.0.
        assertEquals(20.0, lastEvent().get("lat"));
    }

    @Test
    public void lightSensorStartsOnceThrottlesReadingsAndStopsClean() {
        dart = new Dart();
        // With no light sensor, lightAvailable and lightStart both answer false.
        assertEquals(false, dart.value("lightAvailable", null));
        assertEquals(false, dart.value("lightStart", null));

        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sm).addSensor(light);
        // A fresh Dart is built after the sensor is added.
        dart = new Dart();
        assertEquals(true, dart.value("lightAvailable", null));
        shadowOf(sm).setForceListenersToFail(true);
        // When registering the listener fails, lightStart answers false.
        assertEquals(false, dart.value("lightStart", null));
        shadowOf(sm).setForceListenersToFail(false);
        assertEquals(true, dart.value("lightStart", null));
        assertEquals(true, dart.value("lightStart", null));
        // Starting twice leaves exactly one listener registered.
        assertEquals(1, shadowOf(sm).getListeners().size());

        // A full second passes first, so the first reading is far from any earlier send and goes
        // out at once.
        idle(1000);
        int before = dart.events.size();
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {10f}).build());
        assertEquals(10.0, lastEvent().get("lux"));
        // Within 500 ms of a sent value only the latest reading goes out, when the 500 ms are up.
        idle(100);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {20f}).build());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {30f}).build());
        // The two readings arrive 100 ms after the first send. At 100 + 399 = 499 ms nothing more
        // has gone out. At 500 ms the latest reading, 30, goes out and 20 is never sent.
        idle(399);
        assertEquals(before + 1, dart.events.size());
        idle(1);
        assertEquals(before + 2, dart.events.size());
        assertEquals("light", lastEvent().get("type"));
        assertEquals(30.0, lastEvent().get("lux"));

        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {40f}).build());
        // Reading 40 arrives just after a send, so it is held back. The stop discards it, and the
        // event count stays at before + 2.
        dart.call("lightStop", null);
        idle(1000);
        assertEquals(before + 2, dart.events.size());
        assertFalse(shadowOf(sm).hasListener(LightSensorListener.INSTANCE));
    }
}
