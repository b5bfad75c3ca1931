/*
 * Receives location fixes for two sources chosen by mode and forwards them to Dart as "location"
 * events. The first GPS fix records the time, counts the fix, and shuts the passive fallback off.
 */
package app.bridge;

import android.location.Location;
import android.location.LocationListener;
import android.os.SystemClock;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Mode 1 listens to the GPS provider, mode 0 to the passive fallback. */
public final class GpsListener implements LocationListener {
    public final int mode;

    public GpsListener(final int mode) {
        this.mode = mode;
    }

    @Override
    public void onLocationChanged(final Location location) {
        switch (mode) {
            case 1 -> {
                // elapsedRealtime is monotonic and keeps counting in deep sleep, so the fix time
                // is unaffected by wall-clock changes.
                GpsTracker.fixTime = SystemClock.elapsedRealtime();
                GpsTracker.gpsFixCount++;
                // Set before the fallback stops, so any passive fix that arrives after this point
                // is dropped by the default branch.
                GpsTracker.fixReceived = true;
                // A real fix makes the fallback useless.
                GpsTracker.stopPassive();
                sendLocation(location);
            }

            // The passive fallback speaks only while the GPS has given no fix.
            default -> {
                if (!GpsTracker.fixReceived) sendLocation(location);
            }
        }
    }

    /**
     * Speed, bearing and accuracy are widened from float to double so every number reaches Dart as
     * a double. time is the fix's wall-clock time in milliseconds.
     */
    private static void sendLocation(final Location location) {
        EventEmitter.send(MapsKt.mapOf(
                new Pair<>("type", "location"),
                new Pair<>("lat", location.getLatitude()),
                new Pair<>("lon", location.getLongitude()),
                new Pair<>("alt", location.getAltitude()),
                new Pair<>("speed", (double) location.getSpeed()),
                new Pair<>("bearing", (double) location.getBearing()),
                new Pair<>("accuracy", (double) location.getAccuracy()),
                new Pair<>("time", location.getTime())));
    }
}
