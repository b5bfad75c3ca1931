/*
 * Chains the steps that write an app profile: mode 1 waits on the main looper, mode 2 moves work
 * to a background thread, and the last mode calls ProfileInstaller.writeProfile. Mode 0 instead
 * snaps the overlay without saving.
 */
package app.bridge;

import android.content.Context;
import android.os.Build;

import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;

import java.util.concurrent.TimeUnit;

public final class StartupTask implements Runnable {
    public final int mode;
    public final Context context;

    public StartupTask(final Context context, final int mode) {
        this.mode = mode;
        this.context = context;
    }

    /**
     * The initializer is not used; this constructor only starts the chain at mode 1.
     */
    public StartupTask(final ProfileInstallerInitializer initializer,
            final Context ctx) {
        this.mode = 1;
        this.context = ctx;
    }

    @Override
    public void run() {
        final Context ctx = context;
        switch (mode) {
            case 0 -> OverlayManager.snapToEdge(ctx, false);
            case 1 -> {
                // Schedule the next step after a random delay of 5 to 6 seconds
                final android.os.Handler handler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? android.os.Handler.createAsync(android.os.Looper.getMainLooper())
                        : new android.os.Handler(android.os.Looper.getMainLooper());
                // nextInt(1000) yields 0 to 999, so the delay is 5000 to 5999 ms.
                final int jitter = new java.util.Random().nextInt(1000);
                handler.postDelayed(new StartupTask(ctx, 2), 5000 + jitter);
            }

            // A core size of 0 with a keep-alive of 0 gives one worker thread that ends once its
            // task finishes.
            case 2 -> new java.util.concurrent.ThreadPoolExecutor(
                    0,
                    1,
                    0L,
                    TimeUnit.MILLISECONDS,
                    new java.util.concurrent.LinkedBlockingQueue())
                    .execute(new StartupTask(ctx, 3));
            // FallbackTask(1) is passed as the executor, LOG_DIAGNOSTICS logs the outcome, and
            // false leaves the write unforced.
            default -> ProfileInstaller.writeProfile(
                    ctx,
                    new FallbackTask(1),
                    ProfileInstaller.LOG_DIAGNOSTICS,
                    false);
        }
    }
}
