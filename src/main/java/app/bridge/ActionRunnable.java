/*
 * Runnable whose mode 0 flushes the pending light reading through LightSensorListener; any other
 * mode kills the app's own process.
 */
package app.bridge;

public final class ActionRunnable implements Runnable {
    public ActionRunnable(final int mode) {
        this.mode = mode;
    }

    public final int mode;

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                LightSensorListener.flushPendingLux();
            }

            default -> android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
