/*
 * Runnable that answers a Flutter method call: mode 0 reports whether the activity in payload may
 * draw overlays, and any other mode returns payload itself as the result.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

public final class PermissionCheckTask implements Runnable {

    public final int mode;

    public final MethodChannel.Result callback;

    public final Object payload;

    public PermissionCheckTask(final MethodChannel.Result callback, final Object payload, final int mode) {
        this.mode = mode;
        this.callback = callback;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                // payload must be the main activity here, or the cast throws.
                final com.galralio.MainActivity activity = (com.galralio.MainActivity) payload;
                if (callback != null) {
                    callback.success(android.provider.Settings.canDrawOverlays(activity));
                }
            }

            default -> {
                callback.success(payload);
            }
        }
    }
}
