/*
 * Starts the passive location fallback if no GPS fix has arrived by the time this runs.
 */
package app.bridge;

/** Posted by GpsTracker.start(): with no GPS fix by then, the passive fallback takes over. */
public final class GpsTimeoutTask implements Runnable {
    @Override
    public void run() {
        // A fix that arrives before the delay runs makes this a no-op.
        if (!GpsTracker.fixReceived) GpsTracker.fallbackTask.run();
    }
}
