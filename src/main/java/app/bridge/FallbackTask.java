/*
 * Runs as one of two behaviours chosen by mode: starting passive location updates, or running
 * submitted commands inline.
 */
package app.bridge;

import java.util.concurrent.Executor;

/**
 * Mode 0 starts the passive location fallback. Mode 1 is the direct executor that StartupTask
 * hands to the profile writer: it runs each command at once on the calling thread.
 */
public final class FallbackTask implements Runnable, Executor {
    public final int mode;

    public FallbackTask(final int mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        // Any mode other than 0 does nothing when run.
        switch (mode) {
            case 0 -> {
                // Same looper and no minimum time or distance, as the GPS listener gets.
                try {
                    GpsTracker.locationManager.requestLocationUpdates(
                            "passive", 0, 0f, GpsTracker.passiveListener, android.os.Looper.getMainLooper());
                    // Set only after the request returns, so a thrown exception leaves
                    // passiveActive false and the fallback counted as off.
                    GpsTracker.passiveActive = true;
                } catch (final Exception ignored) {
                }
            }

            default -> {
            }
        }
    }

    @Override
    public void execute(final Runnable command) {
        // Runs the command synchronously, so it has finished when execute returns.
        command.run();
    }
}
