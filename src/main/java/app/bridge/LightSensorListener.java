/*
 * Receives light sensor readings and forwards them as "light" events through EventEmitter, at most
 * one send per 500 ms. Only the newest reading is kept in pendingLux, and a delayed flushTask
 * sends it once that window has passed.
 */
package app.bridge;

public final class LightSensorListener implements android.hardware.SensorEventListener {
    public static final LightSensorListener INSTANCE = new LightSensorListener();
    public static android.hardware.SensorManager sensorManager;
    public static android.hardware.Sensor lightSensor;
    public static boolean listening;
    public static Double pendingLux;

    public static final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    public static long lastFlushTime;
    public static final ActionRunnable flushTask = new ActionRunnable(0);

    public static void flushPendingLux() {
        final Double value = pendingLux;
        if (value == null) return;

        // Clearing before sending means a later flush with no new reading sends nothing.
        pendingLux = null;
        lastFlushTime = android.os.SystemClock.elapsedRealtime();
        EventEmitter.send(
                kotlin.collections.MapsKt.mapOf(
                        new kotlin.Pair<>("type", "light"),
                        new kotlin.Pair<>("lux", value)));
    }

    @Override
    public void onSensorChanged(final android.hardware.SensorEvent event) {
        pendingLux = (double) event.values[0];
        // Keep only the latest value and send at most ~2 updates per second.
        final long now = android.os.SystemClock.elapsedRealtime();
        // Example: last flush at 1000 ms and a reading at 1200 give a delay of 300, so the flush
        // runs at 1500; a reading at 1600 gives -100 and is sent at once.
        final long delay = 500L - (now - lastFlushTime);
        handler.removeCallbacks(flushTask);
        if (delay <= 0) {
            flushPendingLux();
        } else {
            handler.postDelayed(flushTask, delay);
        }
    }

    @Override
    public void onAccuracyChanged(final android.hardware.Sensor sensor, final int accuracy) {
        // Intentionally empty
    }

}
