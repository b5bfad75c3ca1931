/*
 * Keeps GPS tracking state in static fields used on the main thread. start registers GPS location
 * updates and a GNSS status callback on the main looper, resets the fix counters and arms a
 * timeout task 2 seconds later. stop cancels that task, ends passive tracking and unregisters
 * both. locationManager must be assigned before start, otherwise start returns false. The
 * gpsActive and passiveActive flags make repeated start or stop calls return without doing
 * anything.
 */
package app.bridge;

public abstract class GpsTracker {
    public static android.location.LocationManager locationManager;
    public static boolean gpsActive;
    public static final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    public static boolean passiveActive;
    public static long fixTime;

    public static long gpsFixCount;

    public static boolean fixReceived;

    public static final FallbackTask fallbackTask = new FallbackTask(0);
    public static final GpsListener locationListener = new GpsListener(1);

    public static final GpsListener passiveListener = new GpsListener(0);
    public static final GnssStatusCallback gnssCallback = new GnssStatusCallback();
    public static final GpsTimeoutTask timeoutTask = new GpsTimeoutTask();

    public static boolean start() {
        if (gpsActive) return true;
        if (locationManager == null)
            return false;
        try {
            // A minimum time of 0 and a minimum distance of 0 ask for every fix the gps provider
            // produces.
            locationManager.requestLocationUpdates(
                    "gps",
                    0,
                    0f, locationListener,
                    android.os.Looper.getMainLooper());

            locationManager.registerGnssStatusCallback(
                    gnssCallback, new android.os.Handler(android.os.Looper.getMainLooper()));
            gpsActive = true;
            // The start time and counters are reset on each fresh start, so values from an earlier
            // session do not carry over.
            fixTime = android.os.SystemClock.elapsedRealtime();
            gpsFixCount = 0;

            fixReceived = false;
            // Removing first keeps at most one timeout pending on the handler.
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(
                    timeoutTask,
                    2000L);
            return true;
        } catch (final Exception ignored) {
        }
        // Reached only when a registration throws; gpsActive stays false in that case.
        return false;
    }

    public static void stop() {
        if (!gpsActive) return;
        handler.removeCallbacks(timeoutTask);
        stopPassive();
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(locationListener);
            }
            if (locationManager != null) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            }
        } catch (final Exception ignored) {
        }
        gpsActive = false;
    }

    // Stop passive tracking
    public static void stopPassive() {
        if (!passiveActive) return;
        passiveActive = false;
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(passiveListener);
            }
        } catch (final Exception ignored) {
        }
    }

}
